/*
 * Stand-in for the graph database core's element id: an id string.
 */
package com.baidu.hugegraph.backend.id;

import java.io.Serializable;

public final class Id implements Serializable {

    private final String id;

    public Id(String id) {
        this.id = id;
    }

    public String asString() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
