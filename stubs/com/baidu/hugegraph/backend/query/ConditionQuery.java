/*
 * Stand-in for the graph database core's query: the rows of one type between two ids.
 */
package com.baidu.hugegraph.backend.query;

import com.baidu.hugegraph.type.HugeType;

public class ConditionQuery {

    private final HugeType resultType;
    private String start;
    private String end;

    public ConditionQuery(HugeType resultType) {
        this.resultType = resultType;
    }

    public void scan(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public HugeType resultType() {
        return this.resultType;
    }

    public String start() {
        return this.start;
    }

    public String end() {
        return this.end;
    }
}
