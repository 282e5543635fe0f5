/*
 * Stand-in for the graph database core's graph transaction: gives the splits of the in-memory
 * store's rows.
 */
package com.baidu.hugegraph.backend.tx;

import com.baidu.hugegraph.backend.store.GraphStore;
import com.baidu.hugegraph.type.HugeType;

public class GraphTransaction {

    private final GraphStore store;

    public GraphTransaction(GraphStore store) {
        this.store = store;
    }

    /**
     * "splits" with a split size in bytes gives a List of Shard
     */
    public Object metadata(HugeType type, String meta, long splitSize) {
        if (!"splits".equals(meta)) {
            throw new IllegalArgumentException("Invalid metadata '" + meta + "'");
        }
        return this.store.splits(type, splitSize);
    }
}
