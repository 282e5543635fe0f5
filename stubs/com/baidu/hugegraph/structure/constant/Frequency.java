/*
 * Stand-in for the graph database client's edge frequency: one edge or many between two vertices.
 */
package com.baidu.hugegraph.structure.constant;

public enum Frequency {
    SINGLE,
    MULTIPLE
}
