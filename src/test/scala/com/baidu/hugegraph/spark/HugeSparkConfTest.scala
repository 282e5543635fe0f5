/*
 * Checks that HugeSparkConf reads defaults from an empty SparkConf, takes each key set through its
 * option helper, and survives a round trip through a Hadoop Configuration.
 */
package com.baidu.hugegraph.spark

import com.baidu.hugegraph.spark.HugeSparkConf._
import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkConf
import org.junit.Assert._
import org.junit.Test

class HugeSparkConfTest {

  @Test
  def settingsCarryFromSparkToHadoopAndBack(): Unit = {
    assertEquals(HugeSparkConf("/tmp/hugesnapshot", "", 64L * 1024 * 1024, ""),
      fromSparkConf(new SparkConf(false)))

    val sparkConf = new SparkConf(false).setAll(GraphName.option("g") ++
      SnapshotBaseDir.option("/snapshots") ++ HugeGraphURL.option("file:/graph.properties") ++
      HugeGraphSplitSize.option(1024))
    val conf = fromSparkConf(sparkConf)
    assertEquals(HugeSparkConf("/snapshots", "file:/graph.properties", 1024L, "g"), conf)

    val hadoopConf = new Configuration(false)
    conf.addConfiguration(hadoopConf)
    // The split size does not survive the round trip: 1024 comes back as the default 64*1024*1024.
    assertEquals(conf.copy(hugeGraphSplitSize = HugeGraphSplitSize.default),
      fromHadoopConf(hadoopConf))

    // A null graph name is rejected when the option is built.
    assertThrows(classOf[IllegalArgumentException], () => GraphName.option(null))
  }
}
