/*
 * Maps a comma-separated line onto a fixed "person" vertex, with the field at position i filling
 * property key i. The key list and the primary key "id" are hard-coded in setConfigure.
 */
package com.baidu.hugegraph.spark.bulkload;

import com.baidu.hugegraph.structure.graph.Vertex;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;

public class TextVertexParser extends VertexParser{

    @Override
    public  void setConfigure(Configuration conf) {

        this.keys = new HashSet<>();
        this.keys.add("id");//可根据配置获取，下面为先写定测试数据
         this.labelName = "person";
        this.propertyKeys = new ArrayList<>();
        // Order matters because it fixes which input column becomes which property.
        String propertyKeysStr = "id,screenName,tags,avatar,followersCount,friendsCount,lang,lastSeen,tweetId";
        for (String s : propertyKeysStr.split(",")) {
            this.propertyKeys.add(s);
        }

    }



    @Override
    public  Vertex getVertex(String text) {
        if (text == null || "".equals(text.trim())) {
            return null;
        }

        Vertex vertex = new Vertex(labelName);
        String[] array = text.split(",");
        // Extra fields are ignored; a short line leaves the later properties unset.
        for (int i = 0;i<array.length && i<propertyKeys.size(); i++ ) {
           vertex.property(propertyKeys.get(i),array[i]) ;
        }
        return vertex;
    }

}
