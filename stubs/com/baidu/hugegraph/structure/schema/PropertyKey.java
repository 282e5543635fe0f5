/*
 * Stand-in for the graph database client's property key: a name and its data type.
 */
package com.baidu.hugegraph.structure.schema;

import com.baidu.hugegraph.backend.store.GraphStore;

public class PropertyKey {

    private final String name;
    /**
     * The client's default data type is TEXT, not this OBJECT, and it is an enum, not a string.
     */
    private String dataType = "OBJECT";

    public PropertyKey(String name) {
        this.name = name;
    }

    public static class Builder {

        private final PropertyKey propertyKey;
        private final GraphStore store;
        private boolean ifNotExist = false;

        public Builder(String name, GraphStore store) {
            this.propertyKey = new PropertyKey(name);
            this.store = store;
        }

        public Builder asText() {
            this.propertyKey.dataType = "TEXT";
            return this;
        }

        public Builder ifNotExist() {
            this.ifNotExist = true;
            return this;
        }

        public PropertyKey create() {
            return this.store.create(this.store.propertyKeys, this.propertyKey.name,
                                     this.propertyKey, this.ifNotExist);
        }
    }
}
