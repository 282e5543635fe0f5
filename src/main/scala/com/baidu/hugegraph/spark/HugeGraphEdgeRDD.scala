/*
 * Supplies the edge-specific parts of the snapshot-reading RDD. When a partition has no finished
 * snapshot, compute reads it from the backend through a HugeGraphEdgeFetchIterator. When a
 * snapshot exists, each stored object is cast back to an edge.
 */
package com.baidu.hugegraph.spark

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.{Partition, SerializableWritable, SparkContext}

/**
 * The edges of a graph, from the snapshot or from the backend.
 */
class HugeGraphEdgeRDD(sc: SparkContext,
                       confBroadcast: Broadcast[SerializableWritable[Configuration]],
                       partitions: Array[Partition])
  extends HugeGraphSnapshotRDD[HugeSparkEdge](sc, confBroadcast, partitions, "edge") {

  override protected def fetchIterator(hugeSparkConf: HugeSparkConf,
                                       partition: HugeGraphPartition,
                                       fs: FileSystem,
                                       rddPath: Path): Iterator[HugeSparkEdge] =
    new HugeGraphEdgeFetchIterator(hugeSparkConf, partition, fs, rddPath)

  /**
   * Snapshot files hold the edges themselves, so a cast is enough; any other stored type fails
   * with ClassCastException.
   */
  override protected def fromSnapshot(element: AnyRef): HugeSparkEdge =
    element.asInstanceOf[HugeSparkEdge]
}
