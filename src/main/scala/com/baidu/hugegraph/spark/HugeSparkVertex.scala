/*
 * Wraps a graph vertex as a serializable record holding a numeric GraphX id, the string form of
 * the original id, a label and a property map. The companion's fromHugeVertex builds one from a
 * HugeVertex and pairs it with its id string. writeObject and readObject encode the fields in one
 * fixed order, so a change to either must be mirrored in the other.
 */
package com.baidu.hugegraph.spark

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.apache.spark.graphx.VertexId
import com.baidu.hugegraph.structure.HugeVertex
import org.apache.tinkerpop.gremlin.structure.VertexProperty
import scala.collection.JavaConverters._

class HugeSparkVertex(var vertexId: VertexId, var vertexIdString: String, var label: String, var properties: java.util.Map[String, Object]) extends Serializable {

  override def toString(): String = {
    "vertexId:" + vertexId + ",vertexIdString:" + vertexIdString + ",label:" + label + ",properties:" + properties
  }

  def writeObject(out: ObjectOutputStream): Unit =
  {
    out.writeLong(vertexId)
    out.writeUTF(vertexIdString);
    out.writeUTF(label);

    // write properties, format:
    // key1,isNull(value1),value1[,key2,isNull(value2),value2...]
    val propertySize = properties.size()
    // The count goes first so readObject knows how many key, flag and value groups follow; an
    // empty map writes only 0.
    out.writeInt(propertySize)
    properties.keySet().asScala.foreach(key => {
      out.writeUTF(key)
      val value = properties.get(key)
      val notNull = value != null
      // The flag lets null values be skipped here and restored as null on read.
      out.writeBoolean(notNull)
      if (notNull) {
        out.writeObject(value)
      }
    })
  }

  def readObject(in: ObjectInputStream): Unit =
  {
    this.vertexId = in.readLong()
    this.vertexIdString = in.readUTF()
    this.label = in.readUTF()
    val propertySize = in.readInt()
    // Reading replaces the map with a fresh HashMap instead of adding to the existing one.
    properties = new java.util.HashMap[String, Object]()
    for (i <- 0 until propertySize) {
      val key = in.readUTF()
      val notNull = in.readBoolean()
      var value: Object = null
      if (notNull) {
        value = in.readObject()

      }
      properties.put(key, value)
    }
  }
}

object HugeSparkVertex extends Serializable {
  def fromHugeVertex(vertex: HugeVertex, vertexId: Long): (String, HugeSparkVertex) = {
    val propertyMap: java.util.Map[String, Object] = new java.util.HashMap[String, Object]()
    val vertexPropertyIter = vertex.properties()
    while (vertexPropertyIter.hasNext()) {
      val property: VertexProperty[Object] = vertexPropertyIter.next()
      // If a key repeats, the later put overwrites the earlier value, so only the last value per
      // key is kept.
      propertyMap.put(property.key(), property.value())
    }
    (vertex.id().toString(), new HugeSparkVertex(vertexId, vertex.id().toString(), vertex.label(), propertyMap))
  }
}
