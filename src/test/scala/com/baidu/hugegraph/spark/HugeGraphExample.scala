package com.baidu.hugegraph.spark

import java.io.File
import java.nio.file.Files

import com.baidu.hugegraph.spark.bulkload.{TextEdgeParser, TextVertexParser}
import org.apache.spark.{SparkConf, SparkContext}

/**
 * Bulk-loads a vertex and an edge text file into the graph store, reads the graph back into
 * GraphX, saves it as object files and loads it again.
 * Arguments: the vertex file and the edge file.
 */
object HugeGraphExample {

  def main(args: Array[String]): Unit = {
    val work = Files.createTempDirectory("graph-example")
    val conf = new SparkConf().setMaster("local[2]").setAppName("graph-example")
      .set(HugeSparkConf.SnapshotBaseDir.name, work.resolve("snapshot").toString)
    val sc = new SparkContext(conf)
    try {
      val functions = new HugeGraphSparkContextFunctions(sc)
      val vertexLines = functions.bulkloadTextHugeGraphVertices(args(0), classOf[TextVertexParser])
      val edgeLines = functions.bulkloadTextHugeGraphEdges(args(1), classOf[TextEdgeParser])
      println(s"lines read: ${vertexLines.toLong} vertex lines, ${edgeLines.toLong} edge lines")

      val graph = functions.hugeGraph("example",
        new File("stubs/hugegraph.properties").toURI.toString)
      println(s"graph: ${graph.vertices.count()} vertices, ${graph.edges.count()} edges")
      graph.edges.collect().foreach(edge =>
        println(s"${edge.srcId} -> ${edge.dstId}: ${edge.attr.fromVertexString} " +
          s"-${edge.attr.label}-> ${edge.attr.toVertexString}"))

      val saved = work.resolve("graph").toString
      graph.vertices.saveAsObjectFile(saved + "/vertices")
      graph.edges.saveAsObjectFile(saved + "/edges")
      val loaded = functions.loadGraphFromObjectFile[HugeSparkVertex, HugeSparkEdge](saved)
      println(s"object files: ${loaded.vertices.count()} vertices, ${loaded.edges.count()} edges")
    } finally {
      sc.stop()
    }
  }
}
