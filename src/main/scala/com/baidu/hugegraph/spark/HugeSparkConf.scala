/*
 * Holds the Spark-side settings for reading a HugeGraph backend and moves them between SparkConf,
 * a Hadoop Configuration and a mutable case class. The companion object declares each setting as a
 * ConfigParameter with a key, a default and a description. fromSparkConf and fromHadoopConf build
 * an instance by looking up four of those keys. addConfiguration copies three fields back into a
 * Hadoop Configuration, so later code can rebuild the instance with fromHadoopConf.
 */
package com.baidu.hugegraph.spark

import com.baidu.hugegraph.spark.util.ConfigParameter
import org.apache.spark.SparkConf
import org.apache.hadoop.conf.Configuration

case class HugeSparkConf(
	var snapshotBaseDir: String,
	var hugeGraphURL: String,
	var hugeGraphSplitSize: Long,
	var hugeGraphName: String = "") {

	def setGraphName(name: String): Unit = {
		this.hugeGraphName = name
	}

	def setHugeGraphURL(url: String): Unit = {
		this.hugeGraphURL = url
	}

	/**
	 * Writes only the graph name, snapshot dir and URL. Split size is not stored, so
	 * fromHadoopConf on this Configuration falls back to the 64 MiB default unless that key is set
	 * elsewhere.
	 */
	def addConfiguration(hadoopConfiguration: Configuration): Unit = {
		hadoopConfiguration.set(HugeSparkConf.GraphName.name,
			this.hugeGraphName)
		hadoopConfiguration.set(HugeSparkConf.SnapshotBaseDir.name,
			this.snapshotBaseDir)
		hadoopConfiguration.set(HugeSparkConf.HugeGraphURL.name,
			this.hugeGraphURL)
	}
}

object HugeSparkConf extends Serializable {
	val GraphName = new ConfigParameter(
		"spark.hugegraph.name",
		"",
		"The name of hugegraph.")

	val SnapshotBaseDir = new ConfigParameter(
		"spark.hugegraph.snapshot.dir",
		"/tmp/hugesnapshot",
		"The localtion the hugegraph rdd will be persisted " +
			"when first time load from backend.")

	val HugeGraphURL = new ConfigParameter(
		"spark.hugegraph.conf.url",
		"",
		"The url to get hugegraph conf")

	/**
	 * 1024 * 1024 * 64 = 67108864 bytes. The L suffix makes the default a Long, which matches the
	 * Long default argument of the getLong lookups below.
	 */
	val HugeGraphSplitSize = new ConfigParameter(
		"spark.hugegraph.split.size",
		1024 * 1024 * 64L,
		"The split size when access vertices and edges from backend.")

	val HugeGraphBulkLoadCheckSchema = new ConfigParameter(
		"spark.hugegraph.bulkload.checkschema",
		true,
		"Whether to check schema when bulkload " +
			"hugegraph from file on hadoop.")
	val HugeGraphBulkLoadCreateSchema = new ConfigParameter(
		"spark.hugegraph.bulkload.createschema",
		true,
		"Whether to create schema while schema does not exist " +
			"when bulk load hugegraph from file on hadoop.")
	val HugeGraphBulkLoadDatabaseUrl = new ConfigParameter(
		"spark.hugegraph.bulkload.database.url",
		"http://localhost:8080",
		" The hugegraph url when bulkload from hadoop file. ")
	val HugeGraphBulkLoadDatabaseName = new ConfigParameter(
		"spark.hugegraph.bulkload.database.name",
		"hugegraph",
		" The hugegraph name when bulkload from hadoop file ")
	val HugeGraphBulkLoadVertexBatchSize = new ConfigParameter(
		"spark.hugegraph.bulkload.vertex.batch.size",
		500,
		" Batch size when bulkload vertices to hugegraph.")
	val HugeGraphBulkLoadEdgeBatchSize = new ConfigParameter(
		"spark.hugegraph.bulkload.edge.batch.size",
		500,
		" batch size when bulk load edges to hugegraph. ")
	val HugeGraphBulkLoadRetryTimes = new ConfigParameter(
		"spark.hugegraph.bulkload.retry.times",
		10,
		" The times to retry when bulk load  to hugegraph. ")

	val HugeGraphBulkLoadRetrySleepTimeMS = new ConfigParameter(
		"spark.hugegraph.bulkload.retry.sleep.time.ms",
		500,
		" The sleep time when exception occurred " +
			"before next retry when bulk load to hugegraph. ")

	/**
	 * Each missing key falls back to its parameter default. An empty SparkConf gives snapshot dir
	 * /tmp/hugesnapshot, an empty URL and name, and split size 67108864. None of the bulk-load
	 * parameters are read here.
	 */
	def fromSparkConf(conf: SparkConf): HugeSparkConf = {
		new HugeSparkConf(
			conf.get(SnapshotBaseDir.name, SnapshotBaseDir.default),
			conf.get(HugeGraphURL.name, HugeGraphURL.default),
			conf.getLong(HugeGraphSplitSize.name, HugeGraphSplitSize.default),
			conf.get(GraphName.name, GraphName.default)
		)
	}

	/**
	 * Performs the same four lookups as fromSparkConf, against a Configuration such as one filled
	 * by addConfiguration.
	 */
	def fromHadoopConf(conf: Configuration): HugeSparkConf = {
		new HugeSparkConf(
			conf.get(SnapshotBaseDir.name, SnapshotBaseDir.default),
			conf.get(HugeGraphURL.name, HugeGraphURL.default),
			conf.getLong(HugeGraphSplitSize.name, HugeGraphSplitSize.default),
			conf.get(GraphName.name, GraphName.default)
		)
	}
}
