/*
 * Streams the edges of one partition out of a HugeGraph store and also saves them under the RDD
 * path. Construction opens the graph and an object stream on the file edge-<partition index>.
 * hasNext walks the partition's token ranges, runs one edge scan query per range and buffers the
 * next OUT-direction edge of a directed label. Each edge that next returns is Java-serialized to
 * that file and counted. When every range is drained, the count is written as a long to the .meta
 * file and the stream and graph are closed, and a task completion listener closes them if the task
 * stops earlier.
 */
package com.baidu.hugegraph.spark

import java.io.ObjectOutputStream
import java.net.URL
import java.util

import com.baidu.hugegraph.HugeFactory
import com.baidu.hugegraph.backend.query.ConditionQuery
import com.baidu.hugegraph.spark.util.HugeGraphBackend
import com.baidu.hugegraph.structure.HugeEdge
import com.baidu.hugegraph.`type`.HugeType
import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem, Path}
import org.apache.spark.TaskContext
import org.apache.tinkerpop.gremlin.structure.{Direction, Edge}

class HugeGraphEdgeFetchIterator(val hugeSparkConf: HugeSparkConf,
                                 val partition: HugeGraphPartition,
                                 val fs: FileSystem,
                                 val rddPath: Path)
    extends Iterator[HugeSparkEdge] {
  HugeGraphBackend.initBackend()

  val splitMeta = new Path(rddPath, s"edge-${partition.index}.meta")
  val edgePath: Path = new Path(rddPath, s"edge-${partition.index}")

  /**
   * Overwrite is true, so a retried task replaces an earlier attempt's edge file instead of
   * failing on it.
   */
  val edgeOs: FSDataOutputStream = fs.create(edgePath, true)
  private val oos = new ObjectOutputStream(edgeOs)

  private val hugeGraphURL = new URL(hugeSparkConf.hugeGraphURL)
  private val graph = HugeFactory.open(hugeGraphURL)

  private val tokenRangeIterator: Iterator[TokenRange] =
    partition.rangeList.iterator

  private var currentTokenRange: TokenRange = _
  private var edges: java.util.Iterator[Edge] = _
  private var nextValue: HugeSparkEdge = _

  /**
   * Counts the edges handed out by next, which is the number of objects written to the edge file
   * and the value stored in the meta file.
   */
  private var index = 0
  private var finished = false

  // A task that ends before the scan does, by an error or an early stop, still closes both
  TaskContext.get().addTaskCompletionListener[Unit](_ =>
    if (!finished) { oos.close(); graph.close() })

  /**
   * Buffers at most one edge in nextValue. Only OUT-direction edges are emitted, and any other
   * direction is skipped by looping until an edge is buffered. An undirected label throws.
   */
  override def hasNext: Boolean = synchronized {
    while (nextValue == null) {
      if (edges == null || !edges.hasNext) {
        // Update to the next token range, until one has edges left
        while (tokenRangeIterator.hasNext && (edges == null || !edges.hasNext)) {
          currentTokenRange = tokenRangeIterator.next()
          val q = new ConditionQuery(HugeType.EDGE)
          q.scan(currentTokenRange.start, currentTokenRange.end)
          edges = this.graph.edges(q)

          // Only the first edge of a fresh range is checked here; if it is not OUT, nextValue
          // stays null and the outer loop goes on with the rest of this range in the else branch.
          if (edges.hasNext) {
            val edge = edges.next().asInstanceOf[HugeEdge]
            if (edge.schemaLabel().directed()) {
              if (edge.direction == Direction.OUT) {
                nextValue = HugeSparkEdge.fromHugeEdge(edge)
                return true
              }
            } else {
              throw new RuntimeException("not implemented yet!")
            }
          }
        }
        if (edges == null || !edges.hasNext) {
          // Finished scanning all partition input, once
          if (finished) return false
          finished = true
          val metaOs = fs.create(splitMeta)
          metaOs.writeLong(index)
          metaOs.close()
          oos.close()
          graph.close()
          return false
        }
      } else {
        val edge = edges.next().asInstanceOf[HugeEdge]
        if (edge.schemaLabel().directed()) {
          if (edge.direction() == Direction.OUT) {
            nextValue = HugeSparkEdge.fromHugeEdge(edge)
          }
        } else {
          throw new RuntimeException("not implemented yet!")
        }
      }
    }
    true
  }

  override def next(): HugeSparkEdge = synchronized {
    if (!hasNext) {
      throw new NoSuchElementException
    }
    index = index + 1
    val r = nextValue
    // Saving on consumption rather than in hasNext keeps the file in step with what the caller
    // actually received, so index and the file's object count agree.
    saveEdge(r)
    nextValue = null
    r
  }

  def saveEdge(r: HugeSparkEdge): Unit = {
    oos.writeObject(r)
  }
}
