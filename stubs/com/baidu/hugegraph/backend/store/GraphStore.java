/*
 * Stand-in for the graph database and its storage: one in-memory graph per store name, shared by
 * every client and every opened graph in the JVM. Its rows are kept in id order, each edge twice,
 * as OUT under its source and as IN under its target.
 */
package com.baidu.hugegraph.backend.store;

import com.baidu.hugegraph.backend.id.Id;
import com.baidu.hugegraph.structure.HugeEdge;
import com.baidu.hugegraph.structure.HugeVertex;
import com.baidu.hugegraph.structure.constant.Frequency;
import com.baidu.hugegraph.structure.graph.Edge;
import com.baidu.hugegraph.structure.graph.Vertex;
import com.baidu.hugegraph.structure.schema.EdgeLabel;
import com.baidu.hugegraph.structure.schema.PropertyKey;
import com.baidu.hugegraph.structure.schema.VertexLabel;
import com.baidu.hugegraph.type.HugeType;
import com.baidu.hugegraph.type.Shard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;

public final class GraphStore {

    private static final Map<String, GraphStore> STORES = new ConcurrentHashMap<>();

    public final Map<String, PropertyKey> propertyKeys = new HashMap<>();
    public final Map<String, VertexLabel> vertexLabels = new HashMap<>();
    public final Map<String, EdgeLabel> edgeLabels = new HashMap<>();
    private final TreeMap<String, HugeVertex> vertexRows = new TreeMap<>();
    private final TreeMap<String, HugeEdge> edgeRows = new TreeMap<>();
    private long edgeSequence = 0L;
    /**
     * The clients connected to this store and not closed
     */
    public final AtomicInteger clients = new AtomicInteger();

    public static GraphStore open(String name) {
        return STORES.computeIfAbsent(name, key -> new GraphStore());
    }

    /**
     * Stores a schema element under its name; an existing one is kept with ifNotExist and refused
     * without it. Every property key that the element names must exist.
     */
    @SafeVarargs
    public final synchronized <T> T create(Map<String, T> schemas, String name, T element,
                                           boolean ifNotExist, Collection<String>... keys) {
        T stored = schemas.get(name);
        if (stored != null) {
            if (ifNotExist) {
                return stored;
            }
            throw new IllegalArgumentException("Schema element '" + name + "' exists");
        }
        for (Collection<String> names : keys) {
            this.checkPropertyKeys(names);
        }
        schemas.put(name, element);
        return element;
    }

    public synchronized <T> T schema(Map<String, T> schemas, String name) {
        T stored = schemas.get(name);
        if (stored == null) {
            throw new IllegalArgumentException("Undefined schema element '" + name + "'");
        }
        return stored;
    }

    /**
     * Adds property keys, which must exist, to the properties of a stored label
     */
    public synchronized <T> T append(Map<String, T> schemas, String name,
                                     Function<T, Set<String>> properties, Set<String> added) {
        T stored = this.schema(schemas, name);
        this.checkPropertyKeys(added);
        properties.apply(stored).addAll(added);
        return stored;
    }

    private void checkPropertyKeys(Collection<String> names) {
        for (String name : names) {
            this.schema(this.propertyKeys, name);
        }
    }

    public synchronized void addVertices(List<Vertex> vertices) {
        for (Vertex vertex : vertices) {
            VertexLabel label = this.schema(this.vertexLabels, vertex.label());
            String id = primaryKeyId(label, vertex.properties());
            this.vertexRows.put(id, new HugeVertex(new Id(id), label.name(), vertex.properties()));
        }
    }

    public synchronized void addEdges(List<Edge> edges) {
        for (Edge edge : edges) {
            EdgeLabel label = this.schema(this.edgeLabels, edge.label());
            String source = edge.sourceId().toString();
            String target = edge.targetId().toString();
            // A SINGLE label keeps one edge per source, label and target; MULTIPLE keeps each one
            String suffix = label.frequency() == Frequency.SINGLE ? "" : "#" + (++this.edgeSequence);
            String id = source + ">" + label.name() + ">" + target + suffix;
            HugeVertex sourceVertex = new HugeVertex(new Id(source), label.sourceLabel(),
                                                     Collections.emptyMap());
            HugeVertex targetVertex = new HugeVertex(new Id(target), label.targetLabel(),
                                                     Collections.emptyMap());
            this.edgeRows.put(id, new HugeEdge(id, label, Direction.OUT, sourceVertex, targetVertex));
            this.edgeRows.put(target + "<" + label.name() + "<" + source + suffix,
                              new HugeEdge(id, label, Direction.IN, sourceVertex, targetVertex));
        }
    }

    /**
     * Cuts the rows of a type, in id order, into consecutive shards of at most splitSize
     * estimated bytes: the id's length and the lengths of the property values.
     */
    public synchronized List<Shard> splits(HugeType type, long splitSize) {
        List<Shard> shards = new ArrayList<>();
        String start = null;
        String end = null;
        long size = 0L;
        for (Map.Entry<String, ? extends Element> row : this.rows(type).entrySet()) {
            long rowSize = row.getKey().length();
            Iterator<? extends Property<Object>> properties = row.getValue().properties();
            while (properties.hasNext()) {
                rowSize += String.valueOf(properties.next().value()).length();
            }
            if (start != null && size + rowSize > splitSize) {
                shards.add(new Shard(start, end));
                start = null;
                size = 0L;
            }
            if (start == null) {
                start = row.getKey();
            }
            end = row.getKey();
            size += rowSize;
        }
        if (start != null) {
            shards.add(new Shard(start, end));
        }
        return shards;
    }

    /**
     * The rows of a type whose ids lie between start and end, both included
     */
    public synchronized List<Element> scan(HugeType type, String start, String end) {
        return new ArrayList<>(this.rows(type).subMap(start, true, end, true).values());
    }

    private NavigableMap<String, ? extends Element> rows(HugeType type) {
        return type == HugeType.VERTEX ? this.vertexRows : this.edgeRows;
    }

    /**
     * The label, ':' and the primary-key values in the order of their sorted names, each ended
     * by '!' but the last, a ':' in a value escaped as "`:"
     */
    private static String primaryKeyId(VertexLabel label, Map<String, Object> properties) {
        StringBuilder id = new StringBuilder(label.name()).append(':');
        for (String key : new TreeSet<>(label.primaryKeys())) {
            Object value = properties.get(key);
            if (value == null) {
                throw new IllegalArgumentException("Missing primary key '" + key + "'");
            }
            id.append(value.toString().replace(":", "`:")).append('!');
        }
        return id.deleteCharAt(id.length() - 1).toString();
    }
}
