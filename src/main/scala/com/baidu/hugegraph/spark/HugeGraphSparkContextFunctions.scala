/*
 * Adds HugeGraph reading and bulk-loading operations to a SparkContext. hugeGraph builds a GraphX
 * graph in one of two ways: from a snapshot directory under the configured base dir, or, when no
 * usable snapshot exists, by asking the backend for vertex and edge shards and spreading them over
 * defaultParallelism partitions with getPartitions. Two joins against the vertex RDD then give
 * each edge numeric endpoint ids. The bulk-load methods copy Spark settings into the Hadoop
 * configuration and broadcast it, then parse text lines per partition into batches sent through
 * HugeClient under hugeClientRetryWithSleep. loadGraphFromObjectFile reads a graph saved as Spark
 * object files.
 */
package com.baidu.hugegraph.spark

import com.baidu.hugegraph.HugeFactory
import com.baidu.hugegraph.driver.HugeClient
import com.baidu.hugegraph.spark.util.{HugeGraphBackend, Logging}
import com.baidu.hugegraph.structure.graph.{Vertex => GraphVertex, Edge => GraphEdge}
import com.baidu.hugegraph.rest.ClientException
import com.baidu.hugegraph.spark.bulkload.{EdgeParser, VertexParser}
import com.baidu.hugegraph.`type`.HugeType
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.util.ReflectionUtils
import org.apache.spark.{Partition, SerializableWritable, SparkContext}
import org.apache.spark.graphx.{Edge, Graph, VertexId}

import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

/**
 * sc is transient, so it stays on the driver; the executor-side closures below read settings from
 * the broadcast Hadoop configuration instead of the context.
 */
class HugeGraphSparkContextFunctions(@transient val sc: SparkContext)
  extends Serializable with Logging {

  /*
   * Groups the shards into defaultParallelism partitions,
   * the last partition takes all remaining shards.
   */
  private def getPartitions(splits: java.util.List[com.baidu.hugegraph.`type`.Shard],
                            defaultParallelism: Int): Array[Partition] = {
    // Every slot is filled, so the result always has exactly defaultParallelism partitions, even
    // when there are fewer shards; some partitions may then hold no token ranges.
    val array = new Array[Partition](defaultParallelism)
    // Ceiling division: 10 shards over 4 partitions gives 2 + 1 = 3 per partition, and 5 shards
    // over 4 gives 1 + 1 = 2.
    val splitsInPartition = splits.size() / defaultParallelism +
      (if (splits.size() % defaultParallelism == 0) 0 else 1)
    var index = 0

    // Fills every partition but the last. With 5 shards over 4, partitions 0 and 1 get 2 each,
    // partition 2 gets 1 and index ends at 5. With a parallelism of 1 this range is empty.
    for (i <- 0 to defaultParallelism - 2) {
      val list = new ArrayBuffer[TokenRange]()
      for (j <- 0 to splitsInPartition - 1) {
        // Stops reading once the shards run out before the earlier partitions are full.
        if (index < splits.size()) {
          val split = splits.get(index)
          index += 1
          list.append(TokenRange(split.start(), split.end()))
        }
      }
      array(i) = new HugeGraphPartition(i, list)
    }

    val list = new ArrayBuffer[TokenRange]()
    // With 10 shards over 4, index is 9 here, so the last partition gets 1 shard. With 5 over 4,
    // index is already 5, so the last partition gets none.
    for (newIndex <- index to splits.size() - 1) {
      val split = splits.get(newIndex)
      list.append(TokenRange(split.start(), split.end()))
    }
    array(defaultParallelism - 1) = new HugeGraphPartition(defaultParallelism - 1, list)
    array
  }

  /*
   * Methods to create a Graph of the vertices and edges of a HugeGraph,
   * read from a snapshot or from the backend
   */
  def hugeGraph[T](name: String): Graph[HugeSparkVertex, HugeSparkEdge] = {
    // Starts from Spark's own configuration, so every other HugeGraph setting comes from it; only
    // the graph name is overridden.
    val hugeSparkConf = HugeSparkConf.fromSparkConf(sc.getConf)
    hugeSparkConf.setGraphName(name)
    hugeGraph(hugeSparkConf)
  }

  def hugeGraph[T](name: String,
                   hugeGraphURL: String): Graph[HugeSparkVertex, HugeSparkEdge] = {
    val hugeSparkConf = HugeSparkConf.fromSparkConf(sc.getConf)
    hugeSparkConf.setGraphName(name)
    hugeSparkConf.setHugeGraphURL(hugeGraphURL)
    hugeGraph(hugeSparkConf)
  }

  def hugeGraph[T](hugeSparkConf: HugeSparkConf): Graph[HugeSparkVertex, HugeSparkEdge] = {

    // Must run before HugeFactory.open below opens the backend.
    HugeGraphBackend.initBackend()
    hugeSparkConf.setGraphName(hugeSparkConf.hugeGraphName)
    hugeSparkConf.setHugeGraphURL(hugeSparkConf.hugeGraphURL)

    // snapshot base dir
    val snapshotBaseDirPath = new Path(hugeSparkConf.snapshotBaseDir)
    // add the settings to the hadoop configuration
    hugeSparkConf.addConfiguration(sc.hadoopConfiguration)

    // Parsing here makes a malformed URL fail before any snapshot directory is created.
    val hugeGraphURL = new java.net.URL(hugeSparkConf.hugeGraphURL)

    var edgePartitions: Array[Partition] = null
    var vertexPartitions: Array[Partition] = null

    // Broadcast only after addConfiguration, so executors see the HugeGraph settings in this copy.
    val confBroadcast = sc.broadcast(new
        SerializableWritable(sc.hadoopConfiguration))

    // The filesystem is chosen by the scheme of the snapshot base dir URI.
    val fs = FileSystem.get(java.net.URI.create(hugeSparkConf.snapshotBaseDir),
      sc.hadoopConfiguration)
    if (!fs.exists(snapshotBaseDirPath)) fs.mkdirs(snapshotBaseDirPath)

    val snapshotPath = new Path(snapshotBaseDirPath, hugeSparkConf.hugeGraphName)

    var readFromBackend = true
    // A snapshot directory named after the graph decides the source: a complete snapshot is
    // reused, an incomplete one is removed and rebuilt from the backend.
    if (fs.exists(snapshotPath)) {
      if (fs.isDirectory(snapshotPath)) {
        val files = fs.listStatus(snapshotPath)
        // Each file whose name starts with vertex and ends with meta counts as one vertex
        // partition; edges are counted the same way below.
        val vertexPartitionNum = files
          .count(vertexFileStatus =>
            vertexFileStatus.getPath.getName.startsWith("vertex")
              && vertexFileStatus.getPath.getName.endsWith("meta"))
        val edgePartitionNum = files
          .count(edgeFileStatus =>
            edgeFileStatus.getPath.getName.startsWith("edge")
              && edgeFileStatus.getPath.getName.endsWith("meta"))
        // If either side has no meta files, the whole snapshot is deleted recursively and the
        // graph is read from the backend.
        if (vertexPartitionNum == 0 || edgePartitionNum == 0) {
          fs.delete(snapshotPath, true)
        } else {
          readFromBackend = false
          // These partitions carry only their index, with no token ranges.
          vertexPartitions = (0 until vertexPartitionNum)
            .map(i => new HugeGraphPartition(i, new ArrayBuffer[TokenRange])).toArray
          edgePartitions = (0 until edgePartitionNum)
            .map(i => new HugeGraphPartition(i, new ArrayBuffer[TokenRange])).toArray
        }
      } else {
        // A plain file at the snapshot path stops the load.
        throw new RuntimeException("Path:" + snapshotPath + " sould be directory")
      }
    }

    if (readFromBackend) {
      // Recreates the snapshot directory, which is either absent or was just deleted.
      fs.mkdirs(snapshotPath)
      // get partitions
      val graph = HugeFactory.open(hugeGraphURL)
      // Both shard lists are fetched with the configured split size before the graph is closed
      // below.
      val vertexSplits = graph.graphTransaction()
        .metadata(HugeType.VERTEX, "splits", hugeSparkConf.hugeGraphSplitSize)
        .asInstanceOf[java.util.List[com.baidu.hugegraph.`type`.Shard]]

      val edgeSplits = graph.graphTransaction()
        .metadata(HugeType.EDGE, "splits", hugeSparkConf.hugeGraphSplitSize)
        .asInstanceOf[java.util.List[com.baidu.hugegraph.`type`.Shard]]
      graph.close()
      // Vertices and edges both use sc.defaultParallelism, whatever their shard counts.
      vertexPartitions = getPartitions(vertexSplits, sc.defaultParallelism)
      edgePartitions = getPartitions(edgeSplits, sc.defaultParallelism)
    }

    val hugeVertexRDD = new HugeGraphVertexRDD(sc, confBroadcast, vertexPartitions)
    val hugeEdgeRDD = new HugeGraphEdgeRDD(sc, confBroadcast, edgePartitions)

    // Two left outer joins replace the string endpoints with the vertexId of the matching vertex,
    // first for the source and then for the target; each join reshuffles into defaultParallelism
    // partitions.
    val edgeRDD = hugeEdgeRDD
      .map(e => (e.fromVertexString, e))
      .leftOuterJoin(hugeVertexRDD, sc.defaultParallelism)
      .map(element => {
        val fromVertexEdge = element._2._1
        val vertex = element._2._2
        // None means no vertex has that string key, so the edge keeps whatever fromVertex already
        // held.
        if (vertex.isDefined) {
          fromVertexEdge.fromVertex_=(vertex.get.vertexId)
        }
        fromVertexEdge
      })
      .map(e => (e.toVertexString, e))
      .leftOuterJoin(hugeVertexRDD, sc.defaultParallelism)
      .map(element => {
        val toVertexEdge = element._2._1
        val vertex = element._2._2
        if (vertex.isDefined) {
          toVertexEdge.toVertex_=(vertex.get.vertexId)
        }
        toVertexEdge
      })
      .map(e => Edge(e.fromVertex, e.toVertex, e))

    // Re-keys vertices from their string key to the numeric vertexId that GraphX needs.
    val vertexRDD = hugeVertexRDD.map(e => (e._2.vertexId, e._2))

    // GraphX gives endpoints missing from vertexRDD its default vertex attribute, which is null
    // here because none is passed.
    Graph(vertexRDD, edgeRDD)
  }

  /**
   * Load graph file
   * @param path path for graph object file
   * @tparam VD the type of vertex attribute
   * @tparam ED the type of edge attribute
   * @return Graph with VD, ED
   */
  def loadGraphFromObjectFile[VD: ClassTag, ED: ClassTag](path: Path):
  Graph[VD, ED] = {
    // The path must be an existing directory; a missing path or a plain file throws.
    val fs = FileSystem.get(java.net.URI.create(path.toString), sc.hadoopConfiguration)
    if (fs.exists(path)) {
      if (fs.isFile(path)) {
        throw new RuntimeException("path:" + path + " is file.")
      }
    } else {
      throw new RuntimeException("path:" + path + " does not exist.")
    }

    // Reads the vertices and edges subdirectories; VD and ED must match the types that were saved.
    val vertices = sc.objectFile[(VertexId, VD)](
      new Path(path, "vertices").toString)
    val edges = sc.objectFile[Edge[ED]](new Path(path, "edges").toString)

    Graph(vertices, edges)
  }

  /**
   * Load graph file
   * @param path path for graph object file
   * @tparam VD the type of vertex attribute
   * @tparam ED the type of edge attribute
   * @return Graph with VD, ED
   */
  def loadGraphFromObjectFile[VD: ClassTag, ED: ClassTag](path: String ):
  Graph[VD, ED] = {
    // Converts the string to a Path and delegates.
    loadGraphFromObjectFile(new Path(path))
  }

  /*
   * Bulk load vertices from text files into HugeGraph,
   * returns the number of lines read
   */
  def bulkloadTextHugeGraphVertices(path: String,
                                    vertexParserClass: Class[_ <: VertexParser]): Double = {
    // The filesystem comes from the path's URI scheme; checkPath fails fast on the driver, before
    // anything is broadcast or run.
    val fs = FileSystem.get(java.net.URI.create(path), sc.hadoopConfiguration)

    checkPath(fs, path)

    // Copies every Spark setting into sc.hadoopConfiguration so the broadcast carries the
    // bulk-load settings to executors; the change stays on the shared configuration after this
    // call.
    val confArray = sc.getConf.getAll
    for (i <- 0 until confArray.length) {
      sc.hadoopConfiguration.set(confArray(i)._1, confArray(i)._2)
    }

    // Executors rebuild the parser from this class name with Class.forName, so the class needs a
    // no-argument constructor and must be on the executor classpath.
    sc.hadoopConfiguration.set("com.baidu.hugegraph.vertexparser", vertexParserClass.getName)
    val confBroadcast = sc.broadcast(new
        SerializableWritable(sc.hadoopConfiguration))
    // The driver reads its settings back from the broadcast's own copy.
    val bconf = confBroadcast.value.value

    val url = bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.name,
      HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.default)
    val name = bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name,
      HugeSparkConf.HugeGraphBulkLoadDatabaseName.default)

    // Schema work runs once on the driver before the job. It runs only when checking is enabled,
    // and the schema is created or updated only when the create flag is also true.
    if (bconf.getBoolean(HugeSparkConf.HugeGraphBulkLoadCheckSchema.name,
      HugeSparkConf.HugeGraphBulkLoadCheckSchema.default)) {
      var vertexParser = ReflectionUtils.newInstance(vertexParserClass,
        sc.hadoopConfiguration)
      vertexParser.setConfigure(bconf)
      val hugeClient: HugeClient = new HugeClient(url, name)
      val schema = hugeClient.schema
      val createSchema = bconf.getBoolean(HugeSparkConf.HugeGraphBulkLoadCreateSchema.name,
        HugeSparkConf.HugeGraphBulkLoadCreateSchema.default)
      if (createSchema) {
        vertexParser.createOrUpdateSchema(schema)
      }
      hugeClient.close()
    }

    // Each partition opens one client and one parser and emits its line count; sum() totals the
    // counts as a Double.
    sc.textFile(path)
      .mapPartitions { iter => {
        val bconf = confBroadcast.value.value

        // Counts every line read, including lines for which the parser returns null.
        var index = 0
        val hugeClient = new HugeClient(bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.name,
          HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.default),
          bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name,
            HugeSparkConf.HugeGraphBulkLoadDatabaseName.default))

        val retryTimes = bconf.getInt(HugeSparkConf.HugeGraphBulkLoadRetryTimes.name,
          HugeSparkConf.HugeGraphBulkLoadRetryTimes.default)
        val retrySleepTimeMS = bconf.getInt(HugeSparkConf.HugeGraphBulkLoadRetrySleepTimeMS.name,
          HugeSparkConf.HugeGraphBulkLoadRetrySleepTimeMS.default)

        val vertexParserClass = bconf.get("com.baidu.hugegraph.vertexparser")
        var vertexParser = (Class.forName(vertexParserClass).newInstance())
          .asInstanceOf[VertexParser]
        vertexParser.setConfigure(bconf)

        val batchSize =
          bconf.getInt(HugeSparkConf.HugeGraphBulkLoadVertexBatchSize.name,
            HugeSparkConf.HugeGraphBulkLoadVertexBatchSize.default)
        // One buffer is reused across batches and cleared after each send.
        val vertexList: java.util.List[GraphVertex] = new java.util.ArrayList[GraphVertex](batchSize)

        while (iter.hasNext) {
          val text: String = iter.next()
          index += 1
          val vertex = vertexParser.getVertex(text)
          // A null from getVertex skips the line.
          if (vertex != null) {
            vertexList.add(vertex)
          }
          // With batchSize 500 and 1200 parsed vertices, batches go out at 500 and 1000, and the
          // last 200 are sent after the loop.
          if (vertexList.size >= batchSize) {
            val startTime = System.currentTimeMillis()
            // The call is passed by name, so each retry runs addVertices again with the same list.
            hugeClientRetryWithSleep(hugeClient.graph().addVertices(vertexList),
              retryTimes, retrySleepTimeMS)
            val endTime =  System.currentTimeMillis()
            logInfo(s"Insert ${vertexList.size} vertices takes ${endTime - startTime} ms.")
            vertexList.clear()
          }
        }
        // Sends the remainder; this call happens even when the list is empty.
        hugeClientRetryWithSleep(hugeClient.graph().addVertices(vertexList),
          retryTimes, retrySleepTimeMS)
        vertexList.clear()
        hugeClient.close()
        (Seq(index)).iterator
      }
      }.sum()
  }

  /*
   * Bulk load edges from text files into HugeGraph,
   * returns the number of lines read
   */
  def bulkloadTextHugeGraphEdges(path: String,
                                 edgeParserClass: Class[_ <: EdgeParser]): Double = {
    val fs = FileSystem.get(java.net.URI.create(path), sc.hadoopConfiguration)

    checkPath(fs, path)

    val confArray = sc.getConf.getAll
    for (i <- 0 until confArray.length) {
      sc.hadoopConfiguration.set(confArray(i)._1, confArray(i)._2)
    }

    sc.hadoopConfiguration.set("com.baidu.hugegraph.edgeparser", edgeParserClass.getName)
    val confBroadcast = sc.broadcast(new
        SerializableWritable(sc.hadoopConfiguration))
    val bconf = confBroadcast.value.value

    // Unlike vertex loading, the edge schema is created or updated whenever checking is enabled,
    // with no separate create flag.
    if (bconf.getBoolean(HugeSparkConf.HugeGraphBulkLoadCheckSchema.name,
      HugeSparkConf.HugeGraphBulkLoadCheckSchema.default)) {
      var edgeParser = ReflectionUtils.newInstance(edgeParserClass,
        sc.hadoopConfiguration)
      edgeParser.setConfigure(bconf)
      val url = bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.name,
        HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.default)
      val name = bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name,
        HugeSparkConf.HugeGraphBulkLoadDatabaseName.default)
      val hugeClient = new HugeClient(url, name)
      val schema = hugeClient.schema
      edgeParser.createOrUpdateSchema(schema)
      hugeClient.close()
    }

    sc.textFile(path)
      .mapPartitions { iter => {
        val bconf = confBroadcast.value.value
        // Counts every line, parsed or skipped.
        var index = 0
        val hugeClient = new HugeClient(bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.name,
          HugeSparkConf.HugeGraphBulkLoadDatabaseUrl.default),
          bconf.get(HugeSparkConf.HugeGraphBulkLoadDatabaseName.name,
            HugeSparkConf.HugeGraphBulkLoadDatabaseName.default))

        val retryTimes = bconf.getInt(HugeSparkConf.HugeGraphBulkLoadRetryTimes.name,
          HugeSparkConf.HugeGraphBulkLoadRetryTimes.default)
        val retrySleepTimeMS = bconf.getInt(HugeSparkConf.HugeGraphBulkLoadRetrySleepTimeMS.name,
          HugeSparkConf.HugeGraphBulkLoadRetrySleepTimeMS.default)

        val batchSize =
          bconf.getInt(HugeSparkConf.HugeGraphBulkLoadEdgeBatchSize.name,
            HugeSparkConf.HugeGraphBulkLoadEdgeBatchSize.default)
        // The parser class name comes from the broadcast, as set on the driver above.
        val edgeParserClass = bconf.get("com.baidu.hugegraph.edgeparser")
        var edgeParser = (Class.forName(edgeParserClass).newInstance())
          .asInstanceOf[EdgeParser]
        edgeParser.setConfigure(bconf)
        val edgeList:java.util.List[GraphEdge] =
          new java.util.ArrayList[GraphEdge](batchSize)

        while (iter.hasNext) {
          val text: String = iter.next()
          index += 1
          val edge = edgeParser.getEdge(text)
          if (edge != null) edgeList.add(edge)
          // The list is flushed once it holds batchSize edges; a batchSize of 1 sends every edge
          // on its own.
          if (edgeList.size() >= batchSize) {
            val startTime = System.currentTimeMillis()
            hugeClientRetryWithSleep(hugeClient.graph().addEdges(edgeList),
              retryTimes, retrySleepTimeMS)
            val endTime =  System.currentTimeMillis()
            logInfo(s"Insert ${edgeList.size} edges takes ${endTime - startTime} ms.")
            edgeList.clear()
          }

        }

        // Sends the edges left over after the last full batch.
        hugeClientRetryWithSleep(hugeClient.graph().addEdges(edgeList),
          retryTimes, retrySleepTimeMS)
        edgeList.clear
        hugeClient.close()

        (Seq(index)).iterator
      }
      }.sum()
  }

  /*
   * Runs body at most retryTimes times, retrying after a sleep on ClientException
   */
  def hugeClientRetryWithSleep(body: => Unit,
                               retryTimes: Int,
                               retrySleepTimeMS: Int): Unit = {
    // currentTime counts failed attempts only.
    var currentTime = 0
    var errorOccurred: Boolean = false
    // With retryTimes of zero or less, the loop never runs: body is skipped and nothing is thrown.
    while (currentTime < retryTimes) {
      try {
        // body is by-name, so every pass evaluates it again; success returns at once.
        body
        return
      } catch {
        // The sleep follows every failure, including the last. With retryTimes 3 and three
        // failures, there are three sleeps and then the throw below.
        case e: ClientException =>
          errorOccurred = true
          currentTime += 1
          logInfo(s"hugeClientRetryWithSleep error occurred, " +
            s"current execution time: $currentTime")
          e.printStackTrace()
          java.util.concurrent.TimeUnit.MILLISECONDS.sleep(retrySleepTimeMS)
        // Any other Exception is wrapped and rethrown without a retry.
        case unknown: Exception =>
          throw new RuntimeException(unknown)
      }
    }
    // Reached only when every attempt failed, because a success returns early.
    if (errorOccurred) {
      throw new RuntimeException("Already retried " + retryTimes + " times!")
    }
  }

  /**
   * Checks existence only; a file and a directory both pass.
   */
  def checkPath(fs: FileSystem,
                path: String): Unit = {
    if (!fs.exists(new Path(path))) {
      throw new RuntimeException(s"path: $path does not exist")
    }
  }

  /**
   * Same check for an already built Path.
   */
  def checkPath(fs: FileSystem,
                path: Path): Unit = {
    if (!fs.exists(path)) {
      throw new RuntimeException(s"path: $path does not exist")
    }
  }
}
