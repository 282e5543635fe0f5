/*
 * Stand-in for the graph database core's factory: opens the in-memory store that a conf file names.
 */
package com.baidu.hugegraph;

import com.baidu.hugegraph.backend.store.GraphStore;
import com.baidu.hugegraph.dist.RegisterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class HugeFactory {

    /**
     * Reads the properties file at url: its backend must be registered, its store names the graph
     */
    public static HugeGraph open(URL url) {
        Properties conf = new Properties();
        try (InputStream in = url.openStream()) {
            conf.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read the conf at " + url, e);
        }
        String backend = conf.getProperty("backend");
        if (!RegisterUtil.registered(backend)) {
            throw new IllegalArgumentException("Backend '" + backend + "' is not registered");
        }
        return new HugeGraph(GraphStore.open(conf.getProperty("store")));
    }
}
