/*
 * Stand-in for the graph database core's element types.
 */
package com.baidu.hugegraph.type;

public enum HugeType {
    VERTEX,
    EDGE
}
