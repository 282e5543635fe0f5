/*
 * Stand-in for the graph database core's graph, reading the in-memory store.
 */
package com.baidu.hugegraph;

import com.baidu.hugegraph.backend.query.ConditionQuery;
import com.baidu.hugegraph.backend.store.GraphStore;
import com.baidu.hugegraph.backend.tx.GraphTransaction;

import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class HugeGraph {

    private final GraphStore store;
    private boolean closed = false;

    public HugeGraph(GraphStore store) {
        this.store = store;
    }

    public GraphTransaction graphTransaction() {
        return new GraphTransaction(this.store);
    }

    @SuppressWarnings("unchecked")
    public Iterator<Vertex> vertices(ConditionQuery query) {
        return ((List<Vertex>) (List<?>) this.scan(query)).iterator();
    }

    @SuppressWarnings("unchecked")
    public Iterator<Edge> edges(ConditionQuery query) {
        return ((List<Edge>) (List<?>) this.scan(query)).iterator();
    }

    /**
     * The store keeps its data: only this graph can't be read any more
     */
    public void close() {
        // Unlike the core's graph, whose close also closes its backend store, this only sets a
        // flag.
        this.closed = true;
    }

    private List<?> scan(ConditionQuery query) {
        if (this.closed) {
            throw new IllegalStateException("Graph is closed");
        }
        return this.store.scan(query.resultType(), query.start(), query.end());
    }
}
