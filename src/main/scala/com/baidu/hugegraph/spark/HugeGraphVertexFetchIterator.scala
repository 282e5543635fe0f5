/*
 * Streams the vertices of one Spark partition out of a HugeGraph store and writes each one it
 * hands out to a per-partition file on a Hadoop file system. hasNext runs one scan query per token
 * range of the partition and holds one vertex ahead in nextValue. next then numbers that vertex,
 * serializes it and clears the slot. Once every range is drained, hasNext writes the vertex count
 * to a meta file and closes the streams and the graph.
 */
package com.baidu.hugegraph.spark

import com.baidu.hugegraph.HugeFactory
import com.baidu.hugegraph.`type`.HugeType
import com.baidu.hugegraph.backend.query.ConditionQuery
import com.baidu.hugegraph.spark.util.HugeGraphBackend
import com.baidu.hugegraph.structure.HugeVertex
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.TaskContext
import org.apache.tinkerpop.gremlin.structure.Vertex
import java.io.{ObjectOutputStream, OutputStream}
import java.net.URL
import java.util

class HugeGraphVertexFetchIterator(val hugeSparkConf: HugeSparkConf,
                                   val partition: HugeGraphPartition,
                                   val fs: FileSystem,
                                   val rddPath: Path)
  extends Iterator[(String, HugeSparkVertex)] {

  // Runs before HugeFactory.open below opens the graph this iterator scans.
  HugeGraphBackend.initBackend()

  val splitMeta = new Path(rddPath, s"vertex-${partition.index}.meta")
  val vertexPath = new Path(rddPath, s"vertex-${partition.index}")
  /**
   * create is called with overwrite true, so a file left at this path from an earlier run is
   * replaced.
   */
  val vertexOs: OutputStream = fs.create(vertexPath, true)
  private val oos = new ObjectOutputStream(vertexOs)

  private val hugeGraphURL = new URL(hugeSparkConf.hugeGraphURL)
  private val graph = HugeFactory.open(hugeGraphURL)

  private val tokenRangeIterator = partition.rangeList.iterator
  private var currentTokenRange: TokenRange = _

  // Vertex ids carry the partition index in the upper 32 bits
  private var partitionId: Long = partition.index
  // For example, partition 3 gives 3 << 32 = 12884901888, so its vertices get ids 12884901888,
  // 12884901889 and so on.
  partitionId = partitionId << 32
  private var vertices: java.util.Iterator[Vertex] = _

  private var nextValue: (String, HugeSparkVertex) = _
  private var index = 0
  private var finished = false

  // A task that ends before the scan does, by an error or an early stop, still closes them
  TaskContext.get().addTaskCompletionListener[Unit](_ =>
    if (!finished) { oos.close(); vertexOs.close(); graph.close() })

  /**
   * Repeated calls return true without fetching another vertex until next clears nextValue.
   */
  override def hasNext: Boolean = {
    if (nextValue == null) {
      if (vertices != null) {
        if (vertices.hasNext) {
          val vertex: HugeVertex = vertices.next().asInstanceOf[HugeVertex]
          // index is not yet incremented here, so the first vertex of a partition gets offset 0.
          nextValue = HugeSparkVertex.fromHugeVertex(vertex, partitionId + index)
          return true
        }
      }
      // A range whose scan yields no vertex is skipped, and the loop moves on to the next range.
      while (tokenRangeIterator.hasNext) {
        currentTokenRange = tokenRangeIterator.next()

        val q = new ConditionQuery(HugeType.VERTEX)
        q.scan(currentTokenRange.start, currentTokenRange.end)
        vertices = graph.vertices(q)

        if (vertices.hasNext) {
          val vertex: HugeVertex = vertices.next().asInstanceOf[HugeVertex]
          nextValue = HugeSparkVertex.fromHugeVertex(vertex, partitionId + index)
          return true
        }
      }

      // Reached once every token range is exhausted: the meta file records how many vertices this
      // partition wrote, then the streams and graph are closed, the first time only.
      if (finished) return false
      finished = true
      val metaOs = fs.create(splitMeta, true)
      metaOs.writeLong(index)
      metaOs.close()

      oos.close()
      vertexOs.close()

      graph.close()

      false
    } else {
      true
    }
  }

  override def next(): (String, HugeSparkVertex) = {
    if (hasNext) {
      index += 1
      val r = nextValue
      saveVertex(r)
      nextValue = null
      r
    } else {
      throw new NoSuchElementException
    }
  }

  /**
   * Only the vertex is serialized; the String half of the pair is not written.
   */
  def saveVertex(r: (String, HugeSparkVertex)): Unit = {
    oos.writeObject(r._2)
  }
}
