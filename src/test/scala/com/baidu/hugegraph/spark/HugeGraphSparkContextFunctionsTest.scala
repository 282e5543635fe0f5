/*
 * JUnit tests of HugeGraphSparkContextFunctions against a cassandra-backed graph store. They cover
 * bulk loading, the client retry helper, reading the graph into GraphX with its snapshot files,
 * loading saved object files and refusing bad paths. Most tests run inside withSpark, which gives
 * each a new SparkContext and a store name of its own. The companion object holds the example data
 * and helpers that read the store directly. BatchCheckingVertexParser checks from inside a bulk
 * load that vertices are stored line by line.
 */
package com.baidu.hugegraph.spark

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.UUID

import com.baidu.hugegraph.HugeFactory
import com.baidu.hugegraph.backend.query.ConditionQuery
import com.baidu.hugegraph.backend.store.GraphStore
import com.baidu.hugegraph.driver.HugeClient
import com.baidu.hugegraph.rest.ClientException
import com.baidu.hugegraph.spark.HugeGraphSparkContextFunctionsTest._
import com.baidu.hugegraph.spark.bulkload.{TextEdgeParser, TextVertexParser}
import com.baidu.hugegraph.spark.util.HugeGraphBackend
import com.baidu.hugegraph.structure.HugeEdge
import com.baidu.hugegraph.structure.graph.Vertex
import com.baidu.hugegraph.`type`.HugeType
import org.apache.hadoop.conf.Configuration
import org.apache.spark.graphx.{Edge, Graph}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.tinkerpop.gremlin.structure.{Direction, Element}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.collection.JavaConverters._

class HugeGraphSparkContextFunctionsTest {

  private val folder = new TemporaryFolder

  @Rule
  def temp: TemporaryFolder = folder

  /** A SparkContext on local[2] writing snapshots under a new folder, and a new graph store */
  private def withSpark(settings: (String, String)*)
                       (body: (HugeGraphSparkContextFunctions, String, File) => Unit): Unit = {
    // A random store name keeps each test's rows apart from every other run's.
    val store = "store-" + UUID.randomUUID()
    val conf = temp.newFile()
    // The same store is named here and in HugeGraphBulkLoadDatabaseName, so readers opening this
    // properties URL see what the bulk load wrote.
    Files.write(conf.toPath, s"backend=cassandra\nstore=$store\n".getBytes)
    val snapshotDir = temp.newFolder()
    // setAll comes last, so a test's settings override any of the three keys set before it.
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test")
      .set(HugeSparkConf.SnapshotBaseDir.name, snapshotDir.toString)
      .set(HugeSparkConf.HugeGraphURL.name, conf.toURI.toString)
      .set(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name, store)
      .setAll(settings))
    // The context is stopped even when the body fails, since Spark allows only one active
    // SparkContext per JVM and the next test makes its own.
    try body(new HugeGraphSparkContextFunctions(sc), conf.toURI.toString, snapshotDir)
    finally sc.stop()
  }

  /** As withSpark, with the example vertices and edges bulk-loaded and small splits */
  private def withLoadedGraph(body: (HugeGraphSparkContextFunctions, String, File) => Unit) =
    // A split size of 40, far below the default of 64*1024*1024, spreads the small example data
    // over more than one partition; the read test checks that partitions 0 and 1 both get
    // vertices.
    withSpark(HugeSparkConf.HugeGraphSplitSize.name -> "40") { (functions, confUrl, dir) =>
      functions.bulkloadTextHugeGraphVertices(VertexFile, classOf[TextVertexParser])
      functions.bulkloadTextHugeGraphEdges(EdgeFile, classOf[TextEdgeParser])
      body(functions, confUrl, dir)
    }

  @Test
  def bulkloadVerticesCreatesTheLabelAndStoresEachBatch(): Unit = {
    // With a vertex batch size of 1, each vertex is stored before the next line is parsed, which
    // BatchCheckingVertexParser requires.
    withSpark(HugeSparkConf.HugeGraphBulkLoadVertexBatchSize.name -> "1",
      HugeSparkConf.HugeGraphBulkLoadEdgeBatchSize.name -> "1000") { (functions, confUrl, _) =>
      // The result is the number of lines read, returned as a Double: 4 lines for the four
      // PersonIds.
      assertEquals(4.0, functions.bulkloadTextHugeGraphVertices(VertexFile,
        classOf[BatchCheckingVertexParser]), 0)
      // No client to the store may stay connected once the load returns.
      assertEquals(0, connectedClients(functions))
      assertEquals(PersonIds, storedRows(confUrl, HugeType.VERTEX).map(_.id.toString).toSet)
      val label = schema(functions).getVertexLabel("person")
      assertEquals(List("id"), label.primaryKeys.asScala)
      assertTrue(label.properties.contains("tweetId"))
    }
  }

  @Test
  def bulkloadEdgesLinksTheVerticesAndCountsSkippedLines(): Unit = {
    withSpark() { (functions, confUrl, _) =>
      functions.bulkloadTextHugeGraphVertices(VertexFile, classOf[TextVertexParser])
      // 5 edge lines are counted but only 4 edges are stored, because a line that yields no edge
      // still counts as read.
      assertEquals(5.0, functions.bulkloadTextHugeGraphEdges(EdgeFile, classOf[TextEdgeParser]), 0)
      assertEquals(0, connectedClients(functions))
      // Only OUT rows are kept, and each is compared as a pair of source and target id strings.
      val edges = storedRows(confUrl, HugeType.EDGE).map(_.asInstanceOf[HugeEdge])
        .filter(_.direction == Direction.OUT)
        .map(edge => (edge.sourceVertex.id.asString, edge.targetVertex.id.asString))
      assertEquals(Relations, edges.toSet)
      assertEquals(4, edges.size)
      assertEquals("person", schema(functions).getEdgeLabel("relation").targetLabel)
    }
  }

  @Test
  def retryRetriesClientExceptionsOnly(): Unit = {
    // The retry helper uses no Spark, so a null context is enough.
    val functions = new HugeGraphSparkContextFunctions(null)
    var calls = 0
    // ClientException on calls 1 and 2, then success on call 3: 3 tries suffice, so nothing is
    // thrown.
    functions.hugeClientRetryWithSleep({
      calls += 1
      if (calls < 3) throw new ClientException("busy")
    }, 3, 1)
    assertEquals(3, calls)

    calls = 0
    // A ClientException on every call uses up both tries and ends in "Already retried 2 times!".
    val givenUp = assertThrows(classOf[RuntimeException], () =>
      functions.hugeClientRetryWithSleep({
        calls += 1
        throw new ClientException("down")
      }, 2, 1))
    assertEquals("Already retried 2 times!", givenUp.getMessage)
    assertEquals(2, calls)

    calls = 0
    // Any other exception is not retried: it comes back after 1 call as the cause of a
    // RuntimeException.
    val refused = assertThrows(classOf[RuntimeException], () =>
      functions.hugeClientRetryWithSleep({
        calls += 1
        throw new IllegalArgumentException("undefined label")
      }, 5, 1))
    assertTrue(refused.getCause.isInstanceOf[IllegalArgumentException])
    assertEquals(1, calls)
  }

  @Test
  def hugeGraphReadsEachVertexAndEdgeOnceAndWritesASnapshot(): Unit = {
    withLoadedGraph { (functions, confUrl, dir) =>
      val (vertices, _) = summary(functions.hugeGraph("g", confUrl))
      // Each split is a token range; both partitions got some, as their ids' upper bits show
      assertEquals(Set(0L, 1L), vertices.map(_._1 >> 32))
      val files = new File(dir, "g").list().toSet
      // These names match those HugeGraphSnapshotRDD.compute looks for: "kind-N" for the objects
      // and "kind-N.meta" for their count.
      for (kind <- Seq("vertex", "edge"); index <- 0 to 1) {
        assertTrue(files.contains(s"$kind-$index") && files.contains(s"$kind-$index.meta"))
      }
    }
  }

  @Test
  def hugeGraphSkipsALongRunOfInEdges(): Unit = {
    withSpark() { (functions, confUrl, _) =>
      val edgeFile = temp.newFile()
      // 100000 lines, each a "src,dst" edge into vertex 999507974. The count must equal InEdges,
      // so every in-edge of that single vertex is read exactly once.
      Files.write(edgeFile.toPath, (1 to InEdges).map(i => s"$i,999507974").asJava)
      functions.bulkloadTextHugeGraphEdges(edgeFile.toString, classOf[TextEdgeParser])
      assertEquals(InEdges, functions.hugeGraph("g", confUrl).edges.count())
    }
  }

  @Test
  def hugeGraphReadsTheSnapshotOfTheSameNameAgain(): Unit = {
    withLoadedGraph { (functions, _, dir) =>
      val first = summary(functions.hugeGraph("g"))
      // Arguments are snapshot dir, graph URL, split size and name. The URL cannot be opened, so
      // an equal summary means graph "g" came from its snapshot files.
      val unopenable = HugeSparkConf(dir.toString, "file:/missing/graph.properties", 40, "g")
      assertEquals(first, summary(functions.hugeGraph(unopenable)))
    }
  }

  @Test
  def aHalfWrittenSnapshotIsReadAgainAndAFileIsRefused(): Unit = {
    withLoadedGraph { (functions, confUrl, dir) =>
      val first = summary(functions.hugeGraph("g", confUrl))
      // Deleting the edge files makes those partitions read from the backend again. The result
      // must be unchanged, and the read must write edge-0.meta anew.
      new File(dir, "g").listFiles().filter(_.getName.contains("edge-")).foreach(_.delete())
      assertEquals(first, summary(functions.hugeGraph("g", confUrl)))
      assertTrue(new File(dir, "g/edge-0.meta").exists())

      // A plain file where graph "file"'s snapshot directory belongs is refused, with the message
      // ending as asserted.
      new File(dir, "file").createNewFile()
      val refused = assertThrows(classOf[RuntimeException], () => functions.hugeGraph("file", confUrl))
      assertTrue(refused.getMessage.endsWith("sould be directory"))
    }
  }

  @Test
  def loadGraphFromObjectFileReadsSavedVerticesAndEdges(): Unit = {
    withSpark() { (functions, _, _) =>
      val path = new File(temp.getRoot, "graph").toString
      // Vertices and edges are saved under path/vertices and path/edges, the layout
      // loadGraphFromObjectFile reads.
      functions.sc.parallelize(Seq((1L, "a"), (2L, "b"))).saveAsObjectFile(path + "/vertices")
      functions.sc.parallelize(Seq(Edge(1L, 2L, "ab"))).saveAsObjectFile(path + "/edges")
      val graph = functions.loadGraphFromObjectFile[String, String](path)
      assertEquals(Set((1L, "a"), (2L, "b")), graph.vertices.collect().toSet)
      // The single triplet joins edge 1→2 with both vertex attributes, so vertex ids must match
      // across the two files.
      assertEquals(Seq(("a", "ab", "b")),
        graph.triplets.map(t => (t.srcAttr, t.attr, t.dstAttr)).collect().toSeq)
    }
  }

  @Test
  def missingPathsAndFilesAreRefused(): Unit = {
    withSpark() { (functions, _, _) =>
      val missing = new File(temp.getRoot, "missing").toString
      // Each loader given a path that does not exist must fail with "does not exist" in its
      // message.
      for (load <- Seq[() => Any](
        () => functions.bulkloadTextHugeGraphVertices(missing, classOf[TextVertexParser]),
        () => functions.bulkloadTextHugeGraphEdges(missing, classOf[TextEdgeParser]),
        () => functions.loadGraphFromObjectFile[String, String](missing))) {
        val refused = assertThrows(classOf[RuntimeException], () => load())
        assertTrue(refused.getMessage.contains("does not exist"))
      }
      // A path to a regular file is refused with a message ending in "is file.".
      val file = assertThrows(classOf[RuntimeException],
        () => functions.loadGraphFromObjectFile[String, String](VertexFile))
      assertTrue(file.getMessage.endsWith("is file."))
    }
  }
}

object HugeGraphSparkContextFunctionsTest {

  val VertexFile = "src/test/resources/example/vertices.txt"
  val EdgeFile = "src/test/resources/example/edges.txt"
  val PersonIds = Set("person:999507974", "person:467216174", "person:112233445",
    "person:556677889")
  val InEdges = 100000
  /**
   * Four directed edges among the four persons; person:556677889 has no incoming edge.
   */
  val Relations = Set(("person:999507974", "person:467216174"),
    ("person:467216174", "person:112233445"), ("person:112233445", "person:999507974"),
    ("person:556677889", "person:999507974"))

  def schema(functions: HugeGraphSparkContextFunctions) = new HugeClient("",
    functions.sc.getConf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name)).schema()

  def connectedClients(functions: HugeGraphSparkContextFunctions): Int = GraphStore.open(
    functions.sc.getConf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name)).clients.get

  /** Every row of a type in the store that the conf names, by a scan over all ids */
  def storedRows(confUrl: String, rowType: HugeType): List[Element] = {
    // The backend is set up before HugeFactory.open reads the properties URL.
    HugeGraphBackend.initBackend()
    val graph = HugeFactory.open(new URL(confUrl))
    val query = new ConditionQuery(rowType)
    query.scan("", "\uffff")
    // Any type other than VERTEX is read as edges.
    val rows = if (rowType == HugeType.VERTEX) graph.vertices(query) else graph.edges(query)
    rows.asScala.toList
  }

  /**
   * The vertices with their numeric ids and the edges with their endpoints' ids, after checking
   * that each vertex comes once and each edge's ids are those of its endpoints
   */
  def summary(graph: Graph[HugeSparkVertex, HugeSparkEdge])
  : (Set[(Long, String)], Set[(Long, Long, String, String)]) = {
    val vertices = graph.vertices.collect()
    assertEquals(PersonIds, vertices.map(_._2.vertexIdString).toSet)
    // Set equality plus an equal length proves that no vertex appears twice.
    assertEquals(PersonIds.size, vertices.length)
    // Maps each id string to its GraphX numeric id, so edge endpoints can be checked against it.
    val ids = vertices.map { case (id, vertex) => (vertex.vertexIdString, id) }.toMap
    val edges = graph.edges.collect()
    assertEquals(Relations, edges.map(e => (e.attr.fromVertexString, e.attr.toVertexString)).toSet)
    assertEquals(Relations.size, edges.length)
    for (edge <- edges) {
      assertEquals(ids(edge.attr.fromVertexString), edge.srcId)
      assertEquals(ids(edge.attr.toVertexString), edge.dstId)
      assertEquals((edge.srcId, edge.dstId), (edge.attr.fromVertex, edge.attr.toVertex))
    }
    (ids.map(_.swap).toSet, edges.map(e => (e.srcId, e.dstId, e.attr.fromVertexString,
      e.attr.toVertexString)).toSet)
  }
}

/**
 * Fails a line whose line before has no stored vertex yet: with a vertex batch size of 1 each
 * vertex is stored before the next line is parsed.
 */
class BatchCheckingVertexParser extends TextVertexParser {

  private var confUrl: String = _
  /**
   * The id of the vertex parsed from the line before, or null before the first line.
   */
  private var previous: String = _

  override def setConfigure(conf: Configuration): Unit = {
    super.setConfigure(conf)
    confUrl = conf.get(HugeSparkConf.HugeGraphURL.name)
  }

  override def getVertex(text: String): Vertex = {
    // A line fails unless the previous line's vertex is already in the store, which holds only
    // with a vertex batch size of 1.
    if (previous != null &&
      !storedRows(confUrl, HugeType.VERTEX).exists(_.id.toString == previous)) {
      throw new IllegalStateException(s"$previous is not stored yet")
    }
    // For example, "999507974,alice,graphs" gives "person:999507974".
    previous = "person:" + text.split(",")(0)
    super.getVertex(text)
  }
}
