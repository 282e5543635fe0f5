/*
 * Stand-in for the graph database client's vertex: a label and properties; the store gives the id.
 */
package com.baidu.hugegraph.structure.graph;

import java.util.LinkedHashMap;
import java.util.Map;

public class Vertex {

    private final String label;
    private Object id;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Vertex(String label) {
        this.label = label;
    }

    public String label() {
        return this.label;
    }

    public Object id() {
        return this.id;
    }

    /**
     * The stub store never sets this, unlike the server, which gives each created vertex its id.
     */
    public void id(Object id) {
        this.id = id;
    }

    public Vertex property(String key, Object value) {
        this.properties.put(key, value);
        return this;
    }

    public Map<String, Object> properties() {
        return this.properties;
    }

    @Override
    public String toString() {
        return String.format("{id=%s, label=%s, properties=%s}",
                             this.id, this.label, this.properties);
    }
}
