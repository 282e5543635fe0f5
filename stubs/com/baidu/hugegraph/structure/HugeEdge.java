/*
 * Stand-in for the graph database core's edge: a TinkerPop edge seen from one of its ends.
 */
package com.baidu.hugegraph.structure;

import com.baidu.hugegraph.structure.schema.EdgeLabel;

import java.util.Collections;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.util.detached.DetachedEdge;

public class HugeEdge extends DetachedEdge {

    private final EdgeLabel schemaLabel;
    private final Direction direction;
    private final HugeVertex sourceVertex;
    private final HugeVertex targetVertex;

    public HugeEdge(String id, EdgeLabel schemaLabel, Direction direction,
                    HugeVertex sourceVertex, HugeVertex targetVertex) {
        // Unlike the core's edge, this one carries no properties, whatever its label lists, and
        // its id is a plain string.
        super(id, schemaLabel.name(), Collections.emptyMap(),
              sourceVertex.id(), sourceVertex.label(), targetVertex.id(), targetVertex.label());
        this.schemaLabel = schemaLabel;
        this.direction = direction;
        this.sourceVertex = sourceVertex;
        this.targetVertex = targetVertex;
    }

    public EdgeLabel schemaLabel() {
        return this.schemaLabel;
    }

    public Direction direction() {
        return this.direction;
    }

    public HugeVertex sourceVertex() {
        return this.sourceVertex;
    }

    public HugeVertex targetVertex() {
        return this.targetVertex;
    }
}
