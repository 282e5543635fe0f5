package com.baidu.hugegraph.spark.util

/**
 * Define the config parameter.
 *
 * @param name
 *   The lookup key of a config parameter.
 * @param default
 *   The default value of a config parameter.
 * @param description
 *   The description of a config parameter.
 */
case class ConfigParameter[T](
    name: String,
    default: T,
    description: String
) {

  /**
   * Null is rejected with IllegalArgumentException; any other value is stored by its toString, so
   * 3 becomes "3".
   */
  def option(value: Any): Map[String, String] = {
    require(value != null)
    Map(name -> value.toString)
  }

}
