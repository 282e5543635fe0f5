package com.baidu.hugegraph.spark.util

/**
 * Spark's logging for the connector's classes.
 */
trait Logging extends org.apache.spark.internal.Logging
