/*
 * Turns an uploaded billing CSV into per-working-environment compute and storage totals and stores
 * them for one user and month. processFile drives the flow: headers are read first, then each
 * later line becomes a map of the four wanted columns, calculateCosts groups and sums those maps,
 * and saveCosts writes one monthly retrieval record plus one cost detail per known environment.
 * The file's parent directory is deleted once processing ends, even on failure.
 */
package com.soltevo.oncloud.facade

import java.io.File
import java.util.Date

import com.soltevo.oncloud.cost.model.{ CostDetail, MonthlyCostRetrieval }
import com.soltevo.oncloud.cost.{ CostDao, MonthlyCostRetrievalDao }
import com.soltevo.oncloud.rest.common.model.Money
import com.soltevo.oncloud.rest.common.model.Money.Currencies.Dollar
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.{ LoggerFactory, Logger }

import scala.io.{ BufferedSource, Source }

object CostCalculationFacade {
  /**
   * Both costs are whole hundredths produced by formatDouble, so 12.34 dollars is stored as 1234.
   */
  case class CostData(workingEnvironmentId: String, computeCost: Long, storageCost: Long)
  case class LineData(workingEnvironmentId: String, productName: String, usageType: String, totalCost: Double, allocation: String)
}

trait CostCalculationFacade {

  import CostCalculationFacade._

  val costDao: CostDao
  val monthlyCostRetrievalDao: MonthlyCostRetrievalDao
  val userDao: UserDao
  val workingEnvironmentDao: WorkingEnvironmentDao

  val productNameHeader = "ProductName"
  val usageTypeHeader = "UsageType"
  val totalCostHeader = "TotalCost"
  val workingEnvironmentIdHeader = "user:WorkingEnvironmentId"
  val awsDataTransfer = "AWS Data Transfer"
  val amazonElasticComputeCloud = "Amazon Elastic Compute Cloud"
  val compute = "Compute"
  val storage = "Storage"
  val log: Logger = LoggerFactory.getLogger("CostCalculationFacade")

  /**
   * getCostFileHeaders must run before the line iterator is built, because it consumes the first
   * two lines of the same source and the later getLines call carries on after them.
   */
  def processFile(file: File, user: User, monthAndYear: MonthlyCostRetrieval.MonthAndYear, lastModified: Date): Seq[CostDetail] = {
    try {
      using(Source.fromFile(file)) {
        source =>
          val positions: Map[Int, String] = headersPositions(getCostFileHeaders(source), List(productNameHeader, usageTypeHeader, totalCostHeader, workingEnvironmentIdHeader))
          val lines: Iterator[Map[String, String]] = source.getLines().map(line => processOneLine(line, positions))
          saveCosts(calculateCosts(lines), user, monthAndYear, lastModified)
      }
    } finally {
      deleteTempFile(file)
    }
  }

  /**
   * Removes the whole parent directory, not just the file, so the file is expected to sit alone in
   * its own temporary folder.
   */
  def deleteTempFile(file: File): Unit = {
    FileUtils.recursiveDelete(file.getParentFile)
  }

  /**
   * Throws IndexOutOfBoundsException if a line has fewer columns than the highest wanted header
   * position.
   */
  def processOneLine(line: String, positions: Map[Int, String]): Map[String, String] = {
    val values = splitLineToValues(line)
    positions.map { case (position, headerName) => (headerName, values(position)) }
  }

  /**
   * Returns an empty list if the file has fewer than two lines, which leaves no wanted columns to
   * extract.
   */
  def getCostFileHeaders(source: BufferedSource): List[String] = {
    val lines: Iterator[String] = source.getLines()
    if (lines.hasNext) {
      lines.next() // skip first line as it is some kind of header
    }
    if (lines.hasNext) {
      lines.next().split(",").toList.map(e => e.stripPrefix("\"").stripSuffix("\"")) // get second line which is an actual header
    }
    else {
      List()
    }
  }

  /**
   * For "a","","c" written with quotes, the first regex yields "a" and an empty value, the second
   * regex's last match supplies "c", and the quotes are then stripped, giving a, empty, c.
   */
  def splitLineToValues(line: String): List[String] = {
    val regex = """("[^"]*",|,)""".r
    val columns = regex.findAllIn(line)
    val values = columns.map(e => e.stripSuffix(",")).toList

    // Above regex does not return the last column, so take it from the last match of a second regex.
    val regexForLastColumn = """(,|"[^"]*")""".r
    val listForLastColumn = regexForLastColumn.findAllIn(line).toList
    val all = if (listForLastColumn.size == 0) {
      values
    }
    else {
      values :+ listForLastColumn.last.stripPrefix(",") // remove comma from the last match
    }
    all.map(e => e.stripPrefix("\"").stripSuffix("\"")) // remove leading and trailing " character
  }

  def createLineData(lineData: Map[String, String]): LineData = {

    val x = for (productName <- lineData.get(productNameHeader);
      usageType <- lineData.get(usageTypeHeader);
      totalCost <- lineData.get(totalCostHeader).orElse(Some("0.0"));
      workingEnvironmentId = lineData.get(workingEnvironmentIdHeader).get
    ) yield {
      val toDouble = totalCost.toDouble
      // For example, Elastic Compute Cloud with usage type "USW2-EBS:VolumeUsage" is storage, the
      // same product with any usage type lacking "EBS" is compute, and unknown products default to
      // compute.
      val allocation = productName match {
        case `awsDataTransfer` => storage
        case `amazonElasticComputeCloud` => if (usageType.contains("EBS")) storage else compute
        case _ => compute
      }
      LineData(workingEnvironmentId, productName, usageType, toDouble, allocation)
    }
    x.get
  }

  def sumCost(total: Double, currentLine: LineData): Double = {
    currentLine.totalCost + total
  }

  def calculateCosts(lines: Iterator[Map[String, String]]): List[CostData] = {
    // Lines with an empty or absent environment id are dropped before createLineData, which relies
    // on the id being present.
    val filtered: Iterator[Map[String, String]] = lines.filter(m => m.getOrElse(workingEnvironmentIdHeader, "").length > 0)
    val listOfLinesAsLineData: Iterator[LineData] = filtered.map(createLineData)
    // groupBy forces the whole iterator into memory, so all lines are read while the source is
    // still open.
    val mapOfWeToListOfLineData: Map[String, List[LineData]] = listOfLinesAsLineData.toList.groupBy(e => e.workingEnvironmentId)
    mapOfWeToListOfLineData.map {
      case (weName, listOfLineData) =>
        val totalStorageCost: Double = listOfLineData.filter(e => e.allocation == storage).foldLeft[Double](0)(sumCost)
        val totalComputeCost: Double = listOfLineData.filter(e => e.allocation == compute).foldLeft[Double](0)(sumCost)
        CostData(weName, formatDouble(totalComputeCost), formatDouble(totalStorageCost))
    }.toList
  }

  def saveCosts(costs: Seq[CostData], user: User, monthAndYear: MonthlyCostRetrieval.MonthAndYear, lastModified: Date): Seq[CostDetail] = {
    // The retrieval record is written with status SUCCESS before any detail, and every detail
    // references it.
    val monthlyCostRetrieval: MonthlyCostRetrieval = monthlyCostRetrievalDao.createOrUpdate(
      new MonthlyCostRetrieval(user, monthAndYear.month, monthAndYear.year, "SUCCESS", lastModified))
    val weOptions = for (costItem <- costs) yield {
      // Cost rows whose environment id is unknown are logged and skipped rather than failing the
      // whole file.
      val weOption = workingEnvironmentDao.getByPublicId(costItem.workingEnvironmentId).orElse {
        log.warn(s"Working environment with public id: ${costItem.workingEnvironmentId} not found. Unable to save cost data for this working environment")
        None
      }
      (costItem, weOption)
    }
    val costDetails = for {
      (costItem, weOption) <- weOptions
      if weOption.nonEmpty
    } yield CostDetail(retrieval = monthlyCostRetrieval, workingEnvironment = weOption.get, computeCost = Money(costItem.computeCost, Dollar), storageCost = Money(costItem.storageCost, Dollar))
    costDetails.map(costDetail => costDao.createOrUpdate(costDetail))
  }

  /**
   * For headers A, ProductName, TotalCost this returns 1 to ProductName and 2 to TotalCost; wanted
   * headers absent from the file simply have no entry.
   */
  def headersPositions(allHeaders: List[String], interestingHeaders: List[String]): Map[Int, String] = {
    allHeaders.zipWithIndex.filter(p => interestingHeaders.contains(p._1)).map(_.swap).toMap
  }

  /**
   * Rounds toward negative infinity before scaling, so 12.349 becomes 1234 and -0.005 becomes -1.
   */
  def formatDouble(number: Double): Long = {
    (BigDecimal(number).setScale(2, BigDecimal.RoundingMode.FLOOR) * 100).toLong
  }

}

/**
 * All four DAOs are taken from the implicit scope and satisfy the trait's abstract vals.
 */
class CostCalculationFacadeImpl(implicit val costDao: CostDao, val monthlyCostRetrievalDao: MonthlyCostRetrievalDao, val userDao: UserDao, val workingEnvironmentDao: WorkingEnvironmentDao) extends CostCalculationFacade {

}
