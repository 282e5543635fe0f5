/*
 * Stand-in for the graph database core's shard: the first and the last row id of a split.
 */
package com.baidu.hugegraph.type;

public class Shard {

    private final String start;
    private final String end;

    public Shard(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String start() {
        return this.start;
    }

    public String end() {
        return this.end;
    }
}
