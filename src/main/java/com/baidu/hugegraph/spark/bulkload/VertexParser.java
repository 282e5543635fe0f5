/*
 * Vertex counterpart of the edge schema logic. setConfigure must fill keys, labelName and
 * propertyKeys before createOrUpdateSchema, which registers text property keys and then creates
 * the vertex label. If the label already exists, it only appends the properties it lacks, provided
 * the primary keys match.
 */
package com.baidu.hugegraph.spark.bulkload;

import com.baidu.hugegraph.driver.SchemaManager;
import com.baidu.hugegraph.structure.graph.Vertex;
import com.baidu.hugegraph.structure.schema.VertexLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

public abstract class VertexParser implements Serializable {



    protected Set<String> keys;

    protected String labelName;
    protected List<String> propertyKeys;

    public abstract void setConfigure(Configuration conf);

    public abstract Vertex getVertex(String str);

    public void createOrUpdateSchema(SchemaManager schemaManager) {


        // 动态注册元数据
        for (String key: propertyKeys){
            schemaManager.propertyKey(key).asText().ifNotExist().create();
        }

        VertexLabel existLabel = null;
        // Any exception from the lookup counts as "label absent" and leads to creation.
        try {
            existLabel= schemaManager.getVertexLabel(labelName);
        }catch (Exception e){}

        if (existLabel == null){

            // The primary keys are presumably among propertyKeys, since each was registered as a
            // property key above.
            schemaManager.vertexLabel(labelName).primaryKeys(keys.toArray(new String[0]))
                            .properties(propertyKeys.toArray(new String[1])).ifNotExist().create();

        }else{
            getUpdateSchema(schemaManager,existLabel);
        }

    }
    /**
     * Primary keys must equal the stored ones as sets, regardless of order, otherwise a
     * RuntimeException is thrown.
     */
    public  void getUpdateSchema(SchemaManager schemaManager,VertexLabel existSchema){
        Set<String> primaryKeysSet = new HashSet<>(keys);

        if (!(primaryKeysSet.containsAll(existSchema.primaryKeys()) && existSchema.primaryKeys().containsAll(primaryKeysSet))) {
            throw new RuntimeException("The keys are different from database which are "+existSchema.primaryKeys().toString());
        }

        primaryKeysSet.removeAll(existSchema.properties());

        List<String> propertiesSet =new ArrayList<>(propertyKeys);

        // A List's removeAll drops every occurrence, so only names absent from the stored label
        // remain to be appended.
        propertiesSet.removeAll(existSchema.properties());
        if(propertiesSet.size()>0){

                    schemaManager.vertexLabel(labelName).properties(
                            propertiesSet.toArray(new String[1])).append();

        }
    }
}
