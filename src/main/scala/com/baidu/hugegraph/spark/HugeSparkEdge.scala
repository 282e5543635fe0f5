/*
 * Carries a HugeGraph edge into Spark as a serializable record with numeric GraphX vertex ids,
 * string vertex ids, a label and a Java property map. fromHugeEdge fills it from a HugeEdge.
 * writeObject and readObject share one stream layout that must be read in the order it is written.
 */
package com.baidu.hugegraph.spark

import java.io.{IOException, ObjectInputStream, ObjectOutputStream}

import com.baidu.hugegraph.structure.HugeEdge
import org.apache.spark.graphx.VertexId

class HugeSparkEdge(
	var fromVertex: VertexId,
	var toVertex: VertexId,
	var fromVertexString: String,
	var toVertexString: String,
	var label: String,
	var properties: java.util.Map[String, Object])
	extends Serializable {

	override def toString(): String = {
		s"fromVertex:$fromVertex," +
			s"toVertex:$toVertex," +
			s"fromVertexString:$fromVertexString," +
			s"toVertexString:$toVertexString," +
			s"label:$label," +
			s"properties:$properties"
	}

	/**
	 * Writes the source id, the target id and the label with writeUTF, then the entry count, then
	 * for each entry its key, a non-null flag, and the value only when the flag is true. Numeric
	 * ids are not written.
	 */
	def writeObject(out: ObjectOutputStream): Unit = {
		try {
			out.writeUTF(this.fromVertexString)
			out.writeUTF(this.toVertexString)
			out.writeUTF(this.label)
			val propertySize = this.properties.size
			out.writeInt(propertySize)
			import scala.collection.JavaConverters._
			for (key <- this.properties.keySet().asScala) {
				out.writeUTF(key)
				val value = this.properties.get(key)
				val notNull = value != null
				out.writeBoolean(notNull)
				if (notNull) out.writeObject(value)
			}
		} catch {
			case exception: IOException =>
				exception.printStackTrace()
				throw exception
		}
	}

	/**
	 * Reads the fields in writeObject's order into a new HashMap, storing null when an entry's
	 * flag is false. Any change in order would misalign every later read.
	 */
	def readObject(in: ObjectInputStream): Unit = {
		try {
			this.fromVertexString = in.readUTF
			this.toVertexString = in.readUTF
			this.label = in.readUTF
			val propertySize = in.readInt
			this.properties = new java.util.HashMap
			var i = 0
			while (i < propertySize) {
				val key = in.readUTF
				val notNull = in.readBoolean
				var value: Object = null
				if (notNull) value = in.readObject
				this.properties.put(key, value)
				i += 1
			}
		} catch {
			case exception: IOException =>
				exception.printStackTrace()
				throw exception
		}
	}
}

object HugeSparkEdge extends Serializable {
	def fromHugeEdge(hugeEdge: HugeEdge): HugeSparkEdge = {
		// Both numeric ids stay at Long.MinValue, and only the string ids come from the edge's
		// endpoints.
		val fromVertex = Long.MinValue
		val toVertex = Long.MinValue
		val propertyMap = new java.util.HashMap[String, Object]
		val edgePropertyIter =
			hugeEdge.properties[Object]()
		while (edgePropertyIter.hasNext) {
			val property = edgePropertyIter.next
			propertyMap.put(property.key(), property.value())
		}
		new HugeSparkEdge(
			fromVertex,
			toVertex,
			hugeEdge.sourceVertex().id().asString(),
			hugeEdge.targetVertex().id().asString(),
			hugeEdge.label(),
			propertyMap)
	}
}
