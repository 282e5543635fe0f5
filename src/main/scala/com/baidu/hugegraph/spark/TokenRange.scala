/*
 * Holds a start and an end token, both as strings.
 */
package com.baidu.hugegraph.spark

case class TokenRange(start: String, end: String)
