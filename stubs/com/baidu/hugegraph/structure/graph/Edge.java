/*
 * Stand-in for the graph database client's edge: a label between the ids of two vertices.
 */
package com.baidu.hugegraph.structure.graph;

public class Edge {

    private final String label;
    private Object sourceId;
    private Object targetId;

    public Edge(String label) {
        this.label = label;
    }

    public String label() {
        return this.label;
    }

    public Object sourceId() {
        return this.sourceId;
    }

    public Object targetId() {
        return this.targetId;
    }

    public Edge source(Vertex source) {
        // Takes only the id, null unless set; the client also takes the label.
        this.sourceId = source.id();
        return this;
    }

    public Edge target(Vertex target) {
        this.targetId = target.id();
        return this;
    }

    @Override
    public String toString() {
        return String.format("{label=%s, source=%s, target=%s}",
                             this.label, this.sourceId, this.targetId);
    }
}
