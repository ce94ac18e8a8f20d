package com.soltevo.oncloud.facade

import java.io.ByteArrayInputStream

import com.soltevo.oncloud.facade.CostCalculationFacade.CostData
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * B3: how a billing CSV splits into compute and storage cents per working environment.
 */
class CostCalculationFacadeTest {

  val facade = new CostCalculationFacade {
    val costDao = null
    val monthlyCostRetrievalDao = null
    val userDao = null
    val workingEnvironmentDao = null
  }

  def costs(rows: String*): Set[CostData] = {
    val csv = ("\"report\"" +: "InvoiceID,ProductName,UsageType,TotalCost,user:WorkingEnvironmentId" +: rows).mkString("\n")
    val source = Source.fromInputStream(new ByteArrayInputStream(csv.getBytes("UTF-8")))
    val positions = facade.headersPositions(facade.getCostFileHeaders(source),
      List(facade.productNameHeader, facade.usageTypeHeader, facade.totalCostHeader, facade.workingEnvironmentIdHeader))
    facade.calculateCosts(source.getLines().map(facade.processOneLine(_, positions))).toSet
  }

  @Test
  def ebsAndDataTransferAreStorageTheRestComputePerWorkingEnvironment(): Unit = {
    assertEquals(Set(CostData("we-a", 1025, 180), CostData("we-b", 10, 0)), costs(
      "\"1\",\"Amazon Elastic Compute Cloud\",\"EBS:VolumeUsage.gp2\",\"1.50\",\"we-a\"",
      "\"2\",\"Amazon Elastic Compute Cloud\",\"BoxUsage:m4.xlarge\",\"10.25\",\"we-a\"",
      "\"3\",\"AWS Data Transfer\",\"DataTransfer-Out-Bytes\",\"0.30\",\"we-a\"",
      "\"4\",\"Amazon Simple Storage Service\",\"Requests, tier 1\",\"0.109\",\"we-b\"",
      "\"5\",\"Amazon Elastic Compute Cloud\",\"EBS:VolumeUsage\",\"99.00\",\"\""))
  }

  @Test
  def quotedValuesMayHoldCommas(): Unit = {
    assertEquals(List("a", "b,c", "d"), facade.splitLineToValues("\"a\",\"b,c\",\"d\""))
  }
}
