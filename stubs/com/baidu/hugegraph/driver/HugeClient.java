/*
 * Stand-in for the graph database client: works on the in-memory store of the graph's name,
 * with no server behind the url.
 */
package com.baidu.hugegraph.driver;

import com.baidu.hugegraph.backend.store.GraphStore;

public class HugeClient {

    private final GraphStore store;

    public HugeClient(String url, String graph) {
        this.store = GraphStore.open(graph);
    }

    public SchemaManager schema() {
        return new SchemaManager(this.store);
    }

    public GraphStore graph() {
        return this.store;
    }
}
