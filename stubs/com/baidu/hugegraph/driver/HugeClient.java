/*
 * Stand-in for the graph database client: works on the in-memory store of the graph's name,
 * with no server behind the url.
 */
package com.baidu.hugegraph.driver;

import com.baidu.hugegraph.backend.store.GraphStore;

public class HugeClient {

    private final GraphStore store;
    private boolean closed = false;

    public HugeClient(String url, String graph) {
        this.store = GraphStore.open(graph);
        this.store.clients.incrementAndGet();
    }

    /**
     * Ends this client's connection to the store, which keeps its data
     */
    public synchronized void close() {
        if (!this.closed) {
            this.closed = true;
            this.store.clients.decrementAndGet();
        }
    }

    public SchemaManager schema() {
        return new SchemaManager(this.store);
    }

    public GraphStore graph() {
        return this.store;
    }
}
