package com.baidu.hugegraph.spark

import java.io.ObjectInputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.apache.spark.{Partition, SerializableWritable, SparkContext, TaskContext}

import scala.reflect.ClassTag

/**
 * Reads each partition from its snapshot file "kind-N" once "kind-N.meta" holds its count, and
 * from the backend otherwise, through a fetch iterator that writes those files.
 */
abstract class HugeGraphSnapshotRDD[T: ClassTag](
    @transient sc: SparkContext,
    val confBroadcast: Broadcast[SerializableWritable[Configuration]],
    @transient val hugeGraphPartitions: Array[Partition],
    val kind: String)
  extends RDD[T](sc, Nil) {

  // Each partition is computed once, so no task reads a snapshot file that another still writes
  persist(StorageLevel.MEMORY_AND_DISK)

  protected def fetchIterator(hugeSparkConf: HugeSparkConf,
                              partition: HugeGraphPartition,
                              fs: FileSystem,
                              rddPath: Path): Iterator[T]

  protected def fromSnapshot(element: AnyRef): T

  override protected def getPartitions: Array[Partition] = hugeGraphPartitions

  override def compute(split: Partition, context: TaskContext): Iterator[T] = {
    val conf = confBroadcast.value.value
    val hugeSparkConf = HugeSparkConf.fromHadoopConf(conf)
    val fs = FileSystem.get(java.net.URI.create(hugeSparkConf.snapshotBaseDir), conf)
    val rddPath = new Path(hugeSparkConf.snapshotBaseDir, hugeSparkConf.hugeGraphName)
    val partition = split.asInstanceOf[HugeGraphPartition]
    val meta = new Path(rddPath, s"$kind-${partition.index}.meta")
    if (!fs.exists(meta)) {
      return fetchIterator(hugeSparkConf, partition, fs, rddPath)
    }
    val metaIs = fs.open(meta)
    val count = try metaIs.readLong() finally metaIs.close()
    val in = new ObjectInputStream(fs.open(new Path(rddPath, s"$kind-${partition.index}")))
    context.addTaskCompletionListener[Unit](_ => in.close())
    Iterator.fill(count.toInt)(fromSnapshot(in.readObject()))
  }
}
