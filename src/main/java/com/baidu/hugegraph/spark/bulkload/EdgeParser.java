/*
 * Defines how a configured edge definition is registered in a HugeGraph schema, leaving subclasses
 * to fill the fields in setConfigure and to turn an input string into an Edge in getEdge.
 * createOrUpdateSchema uses those fields, so setConfigure must run first. A missing edge label is
 * built from scratch. An existing one is checked against the configuration and only gains the
 * properties it lacks.
 */
package com.baidu.hugegraph.spark.bulkload;

import com.baidu.hugegraph.driver.SchemaManager;
import com.baidu.hugegraph.structure.constant.Frequency;
import com.baidu.hugegraph.structure.graph.Edge;
import com.baidu.hugegraph.structure.schema.EdgeLabel;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

public abstract class EdgeParser implements Serializable{

    protected String edgeLabel;
    protected String sourceLabel;
    protected String targetLabel;
    protected Frequency frequency;
    protected Set<String> sortKeysSet;
    protected Set<String> propertiesSet;

    public abstract void setConfigure(Configuration conf);

    public abstract Edge getEdge(String str);

    public void createOrUpdateSchema(SchemaManager schemaManager) {


            // Every property is registered as a text key, and ifNotExist lets reruns skip keys
            // already present, so the label below can refer to them.
            for (String key: propertiesSet){
                schemaManager.propertyKey(key).asText().ifNotExist().create();
            }

            EdgeLabel existLabel = null;
            // Any failure of the lookup is treated the same as an absent label, which sends
            // control to the creation branch.
            try {
                existLabel = schemaManager.getEdgeLabel(edgeLabel);
            }catch (Exception e){}

            if (existLabel == null){
                EdgeLabel.Builder builder = schemaManager.edgeLabel(edgeLabel);
                        builder.link(sourceLabel,targetLabel);
                        if (propertiesSet!=null) {
                            builder.properties(propertiesSet.toArray(new String[0]));
                        }
                        // Only Frequency.SINGLE gives singleTime; any other value, null included,
                        // gives multiTimes.
                        if (Frequency.SINGLE == frequency) {
                            builder.singleTime();
                        } else {
                            builder.multiTimes();
                        }

                        // Iteration order of a HashSet is unspecified, so with several sort keys
                        // their order on the new label is not fixed.
                        builder.sortKeys(sortKeysSet.toArray(new String[0]));
                        builder.ifNotExist().create();

            }else{
                getUpdateSchema(schemaManager,existLabel);
            }

    }
    /**
     * Frequency, sort keys, source label and target label must all match the stored label, or a
     * RuntimeException stops the load before anything is appended.
     */
    public void getUpdateSchema(SchemaManager schemaManager, EdgeLabel existSchema) {
        if (existSchema.frequency()!=this.frequency){
            throw new RuntimeException("The frequency is different from database which is "+existSchema.frequency());
        }
        // Containment in both directions is set equality, so the same sort keys in a different
        // order still pass.
        if (!(existSchema.sortKeys().containsAll(sortKeysSet) && sortKeysSet.containsAll(existSchema.sortKeys()))) {
            throw new RuntimeException("The sortKeys are different from database which are "+existSchema.sortKeys());
        }
        if(!(existSchema.sourceLabel().equals(sourceLabel))){
            throw new RuntimeException("existSchema.sourceLabel():"+existSchema.sourceLabel()+ "!= this.sourceLabel: "+sourceLabel);
        }
        if(!(existSchema.targetLabel().equals(targetLabel))){
            throw new RuntimeException("existSchema.targetLabel():"+existSchema.targetLabel()+ "!= targetLabel: "+targetLabel);
        }
        // Works on a copy so that propertiesSet itself is left intact; only properties unknown to
        // the stored label are appended.
        Set<String> tempPropertiesSet = new HashSet<>(propertiesSet);
        tempPropertiesSet.removeAll(existSchema.properties());
        if (tempPropertiesSet.size()>0) {
            EdgeLabel.Builder builder = schemaManager.edgeLabel(edgeLabel);
                    builder.properties(tempPropertiesSet.toArray(new String[0]));

            builder.append();
        }
    }
}
