/*
 * Stand-in for the graph database client's edge label: the labels it links, its frequency, sort
 * keys and properties. Every label links a source label to a target label, so it is directed.
 */
package com.baidu.hugegraph.structure.schema;

import com.baidu.hugegraph.backend.store.GraphStore;
import com.baidu.hugegraph.structure.constant.Frequency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EdgeLabel {

    private final String name;
    private String sourceLabel;
    private String targetLabel;
    private Frequency frequency = Frequency.SINGLE;
    private final List<String> sortKeys = new ArrayList<>();
    private final Set<String> properties = new LinkedHashSet<>();

    public EdgeLabel(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }

    public String sourceLabel() {
        return this.sourceLabel;
    }

    public String targetLabel() {
        return this.targetLabel;
    }

    public Frequency frequency() {
        return this.frequency;
    }

    public List<String> sortKeys() {
        return this.sortKeys;
    }

    public Set<String> properties() {
        return this.properties;
    }

    public boolean directed() {
        return true;
    }

    public static class Builder {

        private final EdgeLabel label;
        private final GraphStore store;
        private boolean ifNotExist = false;

        public Builder(String name, GraphStore store) {
            this.label = new EdgeLabel(name);
            this.store = store;
        }

        public Builder link(String sourceLabel, String targetLabel) {
            this.label.sourceLabel = sourceLabel;
            this.label.targetLabel = targetLabel;
            return this;
        }

        public Builder properties(String... keys) {
            this.label.properties.addAll(Arrays.asList(keys));
            return this;
        }

        public Builder singleTime() {
            this.label.frequency = Frequency.SINGLE;
            return this;
        }

        public Builder multiTimes() {
            this.label.frequency = Frequency.MULTIPLE;
            return this;
        }

        public Builder sortKeys(String... keys) {
            this.label.sortKeys.addAll(Arrays.asList(keys));
            return this;
        }

        public Builder ifNotExist() {
            this.ifNotExist = true;
            return this;
        }

        /**
         * Checks only that sort and property keys exist; unlike the server, it accepts unlinked or
         * undefined source and target labels and sort keys outside the properties.
         */
        public EdgeLabel create() {
            return this.store.create(this.store.edgeLabels, this.label.name, this.label,
                                     this.ifNotExist, this.label.sortKeys,
                                     this.label.properties);
        }

        public EdgeLabel append() {
            return this.store.append(this.store.edgeLabels, this.label.name, EdgeLabel::properties,
                                     this.label.properties);
        }
    }
}
