/*
 * Registers the Cassandra backend at most once per loaded object, guarded by a lock on its class.
 */
package com.baidu.hugegraph.spark.util

import com.baidu.hugegraph.dist.RegisterUtil

object HugeGraphBackend {

  def initBackend(): Unit = {
    getClass.synchronized({
      if (!inited) {
        try {
          RegisterUtil.registerCassandra()
        } catch {
          case e: Exception => println("Exception occured in HugeGraphBackend.initBackend ")
            throw e
        }
        // Set only after registration succeeds, so a call that throws leaves it false and a later
        // call retries.
        inited = true;
      }
    })
  }
  var inited = false
}
