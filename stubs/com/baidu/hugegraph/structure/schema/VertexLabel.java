/*
 * Stand-in for the graph database client's vertex label: its primary keys and properties.
 */
package com.baidu.hugegraph.structure.schema;

import com.baidu.hugegraph.backend.store.GraphStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VertexLabel {

    private final String name;
    private final List<String> primaryKeys = new ArrayList<>();
    private final Set<String> properties = new LinkedHashSet<>();

    public VertexLabel(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }

    public List<String> primaryKeys() {
        return this.primaryKeys;
    }

    public Set<String> properties() {
        return this.properties;
    }

    public static class Builder {

        private final VertexLabel label;
        private final GraphStore store;
        private boolean ifNotExist = false;

        public Builder(String name, GraphStore store) {
            this.label = new VertexLabel(name);
            this.store = store;
        }

        public Builder primaryKeys(String... keys) {
            this.label.primaryKeys.addAll(Arrays.asList(keys));
            return this;
        }

        public Builder properties(String... keys) {
            this.label.properties.addAll(Arrays.asList(keys));
            return this;
        }

        public Builder ifNotExist() {
            this.ifNotExist = true;
            return this;
        }

        /**
         * Unlike the server, this accepts primary keys missing from the properties; with no
         * primary keys every vertex id is just the label name, so each new vertex replaces the
         * last.
         */
        public VertexLabel create() {
            return this.store.create(this.store.vertexLabels, this.label.name, this.label,
                                     this.ifNotExist, this.label.primaryKeys,
                                     this.label.properties);
        }

        public VertexLabel append() {
            return this.store.append(this.store.vertexLabels, this.label.name, VertexLabel::properties,
                                     this.label.properties);
        }
    }
}
