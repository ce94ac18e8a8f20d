/*
 * Tests the parsing helpers of CostCalculationFacade on billing CSV text. Only the pure parsing
 * methods are called, so every DAO is null.
 */
package com.soltevo.oncloud.facade

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * How a line of a billing CSV splits into its values.
 */
class CostCalculationFacadeTest {

  val facade = new CostCalculationFacade {
    val costDao = null
    val monthlyCostRetrievalDao = null
    val userDao = null
    val workingEnvironmentDao = null
  }

  @Test
  def quotedValuesMayHoldCommas(): Unit = {
    assertEquals(List("a", "b,c", "d"), facade.splitLineToValues("\"a\",\"b,c\",\"d\""))
  }

  @Test
  def quotedHeaderNamesAreFound(): Unit = {
    // The header row comes after a quoted note line. The expected names are those of the second
    // line, with their quotes removed.
    val csv = "\"Don't see your tags in the report?\"\n\"InvoiceID\",\"ProductName\"\n"
    assertEquals(List("InvoiceID", "ProductName"), facade.getCostFileHeaders(Source.fromInputStream(new ByteArrayInputStream(csv.getBytes(UTF_8)))))
  }

  @Test
  def costsRoundDownToWholeCents(): Unit = {
    // 0.29 * 100 is 28.999999999999996 in binary floating point
    assertEquals(29L, facade.formatDouble(0.29))
  }
}
