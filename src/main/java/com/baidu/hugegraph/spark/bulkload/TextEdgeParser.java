/*
 * Parses lines of the form "a,b" into edges of a fixed label between two vertices of a fixed
 * label. The vertex ids are built on the client rather than looked up. They follow the pattern
 * label, then ":", then the primary key values. Configuration values are hard-coded, and the
 * Hadoop Configuration passed in is not read.
 */
package com.baidu.hugegraph.spark.bulkload;

import com.baidu.hugegraph.structure.constant.Frequency;
import com.baidu.hugegraph.structure.graph.Edge;
import com.baidu.hugegraph.structure.graph.Vertex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;

public class TextEdgeParser extends EdgeParser{

    @Override
    public void setConfigure(Configuration conf) {
        // With no sort keys and no properties, each edge carries only its label and its two
        // endpoint ids.
        this.edgeLabel = "relation";
        this.frequency = Frequency.SINGLE;
        this.sourceLabel = "person";//可根据配置获取
        this.targetLabel = "person";
        this.sortKeysSet = new HashSet<>();
        //可根据配置获取，下面为先写定测试数据
        this.propertiesSet = new HashSet<>();

    }



    @Override
    public Edge getEdge(String text) {
        if (text == null || "".equals(text)) {
            return null;
        }
        // String.split drops trailing empty fields, so "123," yields one element and is filtered
        // out below, as is any line with three or more fields.
        String[] array = text.split(",");

        //如果不是两个元素，返回null，代表过滤数据
        if(array.length!=2) return null;

        Edge edge = new Edge(edgeLabel);
        //根据配置写定获取方式，目前只支持一个source，一个target
         Map sourceKeys = new HashMap();
         sourceKeys.put("aid",array[0]);
         Map targetKeys = new HashMap();
        targetKeys.put("bid",array[1]);
        edge.source(generateVertex(sourceLabel,sourceKeys ));
        edge.target(generateVertex(targetLabel,targetKeys ));
        return edge;

    }

    /**
     * Only the id is set; the vertex carries no properties, which is enough for the edge to
     * reference it.
     */
    private Vertex generateVertex(String label, Map<String, Object> keys) {
        Vertex vertex = new Vertex(label);
        // generate id with primary key values
        vertex.id(generateVertexId(label,keys));
        return vertex;
    }
    /**
     * Keys are sorted by name and their values joined with "!", with ":" in a value escaped as
     * "`:". For example, {aid=999507974} with label person gives "person:999507974".
     */
    private String generateVertexId(String label, Map<String, Object> keys) {

        StringBuilder vertexId = new StringBuilder();
        StringBuilder vertexKeysId = new StringBuilder();
        TreeSet<String> orderKeys = new TreeSet<>(keys.keySet());
        // join all primary key values
        orderKeys.stream().forEach(key -> {
            vertexKeysId.append(keys.get(key).toString().replace(":","`:") + "!");
        });
        // concat label and joined primary key values with :
        vertexId.append(label).append(":").append(vertexKeysId).deleteCharAt(vertexId.length() - 1);
        return vertexId.toString();
    }
    public static void main(String[] args) {
        TextEdgeParser parser =new TextEdgeParser();
        parser.setConfigure(new Configuration());
        Edge edge = parser.getEdge("999507974,467216174");
        System.out.println(edge);
    }

}
