/*
 * Stand-in for the graph database core's vertex: a TinkerPop vertex with its id, label and
 * properties.
 */
package com.baidu.hugegraph.structure;

import com.baidu.hugegraph.backend.id.Id;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.detached.DetachedVertex;
import org.apache.tinkerpop.gremlin.structure.util.detached.DetachedVertexProperty;

public class HugeVertex extends DetachedVertex {

    public HugeVertex(Id id, String label, Map<String, Object> properties) {
        // Unlike the core's vertex, this one is detached: it belongs to no graph, and each key
        // holds a single value.
        super(id, label, vertexProperties(properties));
    }

    private static Map<String, Object> vertexProperties(Map<String, Object> values) {
        Map<String, Object> properties = new HashMap<>();
        values.forEach((key, value) -> properties.put(key, Collections.singletonList(
                new DetachedVertexProperty<>(key, key, value, Collections.emptyMap()))));
        return properties;
    }

    @Override
    public Id id() {
        return (Id) super.id();
    }

    public Iterator<VertexProperty<Object>> properties() {
        return super.properties();
    }
}
