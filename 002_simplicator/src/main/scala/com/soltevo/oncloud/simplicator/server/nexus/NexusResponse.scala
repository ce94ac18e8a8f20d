/*
 * Holds a Nexus switch's XML reply, parsed by a SAX parser that rejects DOCTYPE declarations,
 * together with the request text that produced it. Each accessor extracts data through
 * XmlResponseParser inside debug, which logs the outcome with the credentials' ip and user name.
 */
package com.soltevo.oncloud.simplicator.server.nexus

import com.soltevo.oncloud.simplicator.client.nexus.Messages._
import com.soltevo.oncloud.simplicator.server.debug.{DebugLogger, OccmDebugLogger}

import javax.xml.parsers.SAXParserFactory

import scala.xml._

object NexusResponse {
  def apply(strResponse: String)(implicit credentials: NexusCredentials): NexusResponse = {
    // With no request given, logs show an empty request string.
    new NexusResponse("", loadXml(strResponse))
  }
  def apply(xmlRequest: Elem, strResponse: String)(implicit credentials: NexusCredentials): NexusResponse = {
    new NexusResponse(xmlRequest.toString(), loadXml(strResponse))
  }

  // Parser that rejects DOCTYPE declarations, so no external entities are resolved
  private def loadXml(strResponse: String): Elem = {
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    // A DOCTYPE makes parsing throw here, before any NexusResponse exists, so no failure is
    // logged.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    XML.withSAXParser(factory.newSAXParser()).loadString(strResponse)
  }
}

class NexusResponse(xmlRequest: String, xmlResponse: Elem)(implicit val credentials: NexusCredentials) extends XmlResponseParser {
  def assertOk(): Unit = debug {
    // Any descendant ok element counts as success; otherwise the error text, possibly empty, comes
    // from rpc-error/error-message.
    if ((xmlResponse \\ "ok").isEmpty)
      throw new NexusConfigException((xmlResponse \ "rpc-error" \ "error-message").text)
  }

  /**
   * A missing session-id yields empty text, which toInt rejects with NumberFormatException.
   */
  def toHelloSessionId: Int = debug { (xmlResponse \\ "session-id").text.toInt }

  def toVlans: Seq[Vlan] = debug { toVlans(xmlResponse) }

  def toInterfaces: Seq[Interface] = debug { toInterfaces(xmlResponse) }

  def toInformation(switchIp: String): SwitchInformation = debug { toInformation(xmlResponse, switchIp) }

  def toVlanInterfaces: Seq[VlanInterface] = debug { toVlanInterfaces(xmlResponse) }

  def toVrf: Seq[String] = debug { toVrf(xmlResponse) }

  /**
   * Evaluates f once, logs success or failure, then rethrows the same throwable.
   */
  def debug[R](f: => R): R = {
    try {
      val result = f
      debugSuccess()
      result
    } catch {
      case t: Throwable =>
        debugFailure(t)
        throw t
    }
  }

  def debugSuccess(): Unit = debugLogger.success(s"${credentials.ip} as ${credentials.userName}", xmlRequest, xmlResponse.mkString)

  def debugFailure(t: Throwable): Unit = debugLogger.failure(s"${credentials.ip} as ${credentials.userName}", xmlRequest, t)

  def debugLogger: OccmDebugLogger = DebugLogger.nexus
}
