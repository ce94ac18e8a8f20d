package com.soltevo.oncloud.simplicator.server.debug

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory

import org.apache.log4j.{Level, Logger => Log4JLog}
import org.slf4j.{Logger, LoggerFactory}
import org.xml.sax.SAXParseException

import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml._

trait DebugLogger {
  def setLevel(level: Level)

  val l4jLogger: Log4JLog
}

object DebugLogger {
  val nexus: OccmDebugLogger = new OccmDebugLogger("nexus")
  val zapi = new OccmDebugLogger("zapi")
  val awsDebug = new Log4JLogger("com.amazonaws.request")
  val awsVerbose = new Log4JLogger("org.apache.http.wire")

  def off() {
    all.foreach(_.setLevel(Level.OFF))
  }

  def debug() {
    Seq(nexus, zapi, awsDebug) foreach (_.setLevel(Level.DEBUG))
    awsVerbose.setLevel(Level.OFF)
  }

  def verbose() {
    all.foreach(_.setLevel(Level.DEBUG))
  }

  def all: Seq[DebugLogger] = {
    Seq(nexus, zapi, awsDebug, awsVerbose)
  }

  def scrub(xml: String): String = {
    val secrets = new RewriteRule {
      override def transform(n: Node): Seq[Node] = n match {
        case e@Elem(_, "password", _, _, _*) => <password>*****</password>
        case e@Elem(_, "new-password", _, _, _*) => <new-password>*****</new-password>
        case e@Elem(_, "password-for-destination-url", _, _, _*) => <password-for-destination-url>*****</password-for-destination-url>
        case e@Elem(_, "user-name", _, _, _*) => <user-name>*****</user-name>
        case n => n
      }
    }
    try {
      // parser that rejects DOCTYPE declarations, so no external entities are resolved
      val factory = SAXParserFactory.newInstance()
      factory.setNamespaceAware(false)
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val data = XML.withSAXParser(factory.newSAXParser()).load(new ByteArrayInputStream(xml.getBytes()))
      new RuleTransformer(secrets).transform(data).mkString
    } catch {
      case ex: SAXParseException =>
        LoggerFactory.getLogger("DebugLogger").error("invalid XML request")
        xml
      case ex: Throwable =>
        LoggerFactory.getLogger("DebugLogger").error(s"error while hiding secrets in request; ${ex.getMessage()}")
        xml
    }
  }
}

class OccmDebugLogger(protocol: String) extends DebugLogger {

  import DebugLogger._

  val logger: Logger = LoggerFactory.getLogger(s"com.soltevo.oncloud.protocol.debug.$protocol")
  val l4jLogger: Log4JLog = Log4JLog.getLogger(logger.getName)

  def success(destination: String, request: String, response: String) {
    if (logger.isDebugEnabled()) {
      logger.debug(
        s"""|${protocol.toUpperCase} call to $destination
        |>>>> Request >>>>
        |${scrub(request)}
        |<<<< Response <<<<
        |$response
        |""".stripMargin)
    }
  }

  def failure(destination: String, request: String, failure: Throwable, response: Option[String] = None) {
    if (logger.isDebugEnabled()) {
      logger.debug(
        s"""|${protocol.toUpperCase} call to $destination
        |>>>> Request >>>>
        |${scrub(request)}
        |${failureResponse(response)}
        |<<<< Failure <<<<
        |${failure.getMessage}
        |""".stripMargin)
    }
  }

  private def failureResponse(response: Option[String]): String =
    response.fold("")(r =>
      s"""<<<< Response <<<<
       |$r
     """.stripMargin)

  def setLevel(level: Level) {
    l4jLogger.setLevel(level)
  }
}

class Log4JLogger(name: String) extends DebugLogger {
  val l4jLogger: Log4JLog = Log4JLog.getLogger(name)

  def setLevel(level: Level) = l4jLogger.setLevel(level)
}
