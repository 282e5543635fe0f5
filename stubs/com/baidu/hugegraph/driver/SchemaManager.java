/*
 * Stand-in for the graph database client's schema manager, on the in-memory store.
 */
package com.baidu.hugegraph.driver;

import com.baidu.hugegraph.backend.store.GraphStore;
import com.baidu.hugegraph.structure.schema.EdgeLabel;
import com.baidu.hugegraph.structure.schema.PropertyKey;
import com.baidu.hugegraph.structure.schema.VertexLabel;

public class SchemaManager {

    private final GraphStore store;

    public SchemaManager(GraphStore store) {
        this.store = store;
    }

    public PropertyKey.Builder propertyKey(String name) {
        return new PropertyKey.Builder(name, this.store);
    }

    public VertexLabel.Builder vertexLabel(String name) {
        return new VertexLabel.Builder(name, this.store);
    }

    public EdgeLabel.Builder edgeLabel(String name) {
        return new EdgeLabel.Builder(name, this.store);
    }

    public VertexLabel getVertexLabel(String name) {
        // An undefined name throws IllegalArgumentException here, while the client gets its error
        // back from the server.
        return this.store.schema(this.store.vertexLabels, name);
    }

    public EdgeLabel getEdgeLabel(String name) {
        return this.store.schema(this.store.edgeLabels, name);
    }
}
