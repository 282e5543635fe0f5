/*
 * Tests the text vertex and edge parsers: turning lines into vertices and edges, creating and
 * extending labels, refusing conflicting definitions, and the sample edge printed by main. Each
 * schema test works on a newly named store. Each parser gets setConfigure before use.
 */
package com.baidu.hugegraph.spark.bulkload

import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.UUID

import com.baidu.hugegraph.driver.{HugeClient, SchemaManager}
import com.baidu.hugegraph.structure.constant.Frequency
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ParserTest {

  private def newSchema(): SchemaManager =
    // A random name gives each test its own schema.
    new HugeClient("", "parser-" + UUID.randomUUID()).schema()

  private def vertexParser(): TextVertexParser = {
    val parser = new TextVertexParser
    // The parser needs setConfigure before use; a Hadoop Configuration built with false loads no
    // default resources.
    parser.setConfigure(new Configuration(false))
    parser
  }

  private def edgeParser(): TextEdgeParser = {
    val parser = new TextEdgeParser
    parser.setConfigure(new Configuration(false))
    parser
  }

  @Test
  def textParsersTurnLinesIntoVerticesAndEdges(): Unit = {
    // Fields map by position to id, screenName and tags under the label "person".
    val vertex = vertexParser().getVertex("999507974,alice,graphs")
    assertEquals("person", vertex.label)
    assertEquals(Map("id" -> "999507974", "screenName" -> "alice", "tags" -> "graphs"),
      vertex.properties.asScala)
    // A blank line yields null.
    assertNull(vertexParser().getVertex(" "))

    val edge = edgeParser().getEdge("9:9,467216174")
    // The colon inside "9:9" comes out preceded by a backtick in the source id, giving
    // "person:9`:9".
    assertEquals(("relation", "person:9`:9", "person:467216174"),
      (edge.label, edge.sourceId, edge.targetId))
    assertNull(edgeParser().getEdge(""))
    // Both an empty line and a line with one field yield null.
    assertNull(edgeParser().getEdge("999507974"))
  }

  @Test
  def vertexSchemaIsCreatedThenExtendedAndADifferentKeyStopsTheLoad(): Unit = {
    val schema = newSchema()
    // The first call creates "person" with "id" as its only primary key.
    vertexParser().createOrUpdateSchema(schema)
    assertEquals(List("id"), schema.getVertexLabel("person").primaryKeys.asScala)

    val extended = vertexParser()
    // Adding a property key and calling again extends the existing label instead of failing: it
    // now has 10 properties, "city" among them.
    extended.propertyKeys.add("city")
    extended.createOrUpdateSchema(schema)
    assertEquals(10, schema.getVertexLabel("person").properties.size)
    assertTrue(schema.getVertexLabel("person").properties.contains("city"))

    val otherKeys = vertexParser()
    // Adding a key makes the primary keys differ from the stored label's, so the update is
    // refused.
    otherKeys.keys.add("screenName")
    val refused = assertThrows(classOf[RuntimeException], () => otherKeys.createOrUpdateSchema(schema))
    assertTrue(refused.getMessage.startsWith("The keys are different"))
  }

  @Test
  def edgeSchemaIsCreatedThenExtendedAndADifferentLabelStopsTheLoad(): Unit = {
    val schema = newSchema()
    edgeParser().createOrUpdateSchema(schema)
    val created = schema.getEdgeLabel("relation")
    // The default edge label links person to person with SINGLE frequency.
    assertEquals(("person", "person", Frequency.SINGLE),
      (created.sourceLabel, created.targetLabel, created.frequency))

    val extended = edgeParser()
    extended.propertiesSet.add("weight")
    extended.createOrUpdateSchema(schema)
    assertEquals(Set("weight"), schema.getEdgeLabel("relation").properties.asScala)

    // Each change of frequency, sort keys, source label or target label conflicts with the stored
    // "relation" label, so the update throws.
    for (differ <- Seq[TextEdgeParser => Unit](
      _.frequency = Frequency.MULTIPLE,
      _.sortKeysSet.add("weight"),
      _.sourceLabel = "company",
      _.targetLabel = "company")) {
      val parser = edgeParser()
      differ(parser)
      assertThrows(classOf[RuntimeException], () => parser.createOrUpdateSchema(schema))
    }
  }

  @Test
  def mainPrintsTheSampleEdge(): Unit = {
    val out = new ByteArrayOutputStream
    val stdout = System.out
    // Standard output is captured and then restored in the finally block, even if main throws.
    System.setOut(new PrintStream(out, true))
    try TextEdgeParser.main(Array()) finally System.setOut(stdout)
    val printed = out.toString
    for (part <- Seq("relation", "person:999507974", "person:467216174")) {
      assertTrue(printed, printed.contains(part))
    }
  }
}
