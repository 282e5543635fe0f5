package com.baidu.hugegraph.spark

import org.apache.spark.Partition

import scala.collection.mutable.ArrayBuffer

/**
 * One partition of a graph read: the token ranges of the backend splits it scans.
 */
class HugeGraphPartition(override val index: Int,
                         val rangeList: ArrayBuffer[TokenRange])
  extends Partition
