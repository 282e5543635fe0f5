/*
 * Stand-in for the graph database core's backend registry: only names are registered, and every
 * backend is served by the in-memory store.
 */
package com.baidu.hugegraph.dist;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RegisterUtil {

    private static final Set<String> BACKENDS = ConcurrentHashMap.newKeySet();

    public static void registerCassandra() {
        BACKENDS.add("cassandra");
    }

    public static boolean registered(String backend) {
        return BACKENDS.contains(backend);
    }
}
