/*
 * Supplies the vertex-specific parts of the snapshot-reading RDD, whose elements pair a vertex's
 * id string with the vertex. Without a finished snapshot, a HugeGraphVertexFetchIterator reads the
 * partition from the backend. With one, each stored object is rebuilt into such a pair.
 */
package com.baidu.hugegraph.spark

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.{Partition, SerializableWritable, SparkContext}

/**
 * The vertices of a graph keyed by their id string, from the snapshot or from the backend.
 */
class HugeGraphVertexRDD(sc: SparkContext,
                         confBroadcast: Broadcast[SerializableWritable[Configuration]],
                         partitions: Array[Partition])
  extends HugeGraphSnapshotRDD[(String, HugeSparkVertex)](sc, confBroadcast, partitions, "vertex") {

  override protected def fetchIterator(hugeSparkConf: HugeSparkConf,
                                       partition: HugeGraphPartition,
                                       fs: FileSystem,
                                       rddPath: Path): Iterator[(String, HugeSparkVertex)] =
    new HugeGraphVertexFetchIterator(hugeSparkConf, partition, fs, rddPath)

  /**
   * Snapshot files hold bare vertices, so the key is taken again from vertexIdString on each read.
   */
  override protected def fromSnapshot(element: AnyRef): (String, HugeSparkVertex) = {
    val vertex = element.asInstanceOf[HugeSparkVertex]
    (vertex.vertexIdString, vertex)
  }
}
