/*
 * Wraps a Future-producing call so that it is handed to auditService.auditOnComplete together with
 * an action name, JSON parameters and a destination pair. An implicit DestinationIdentifier picks
 * that pair from the destination's type. The companion supplies identifiers for Credentials
 * (cluster), plain String regions and Nexus credentials (switch).
 */
package com.soltevo.oncloud.simplicator.client

import com.soltevo.oncloud.simplicator.audit.{ AuditService, AuditableMessage }
import com.soltevo.oncloud.simplicator.client.nexus.Messages.NexusCredentials
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import spray.json.{ JsObject, JsString, RootJsonFormat, pimpAny }

import scala.concurrent.{ ExecutionContext, Future }

// Names the target of an audited call as a (label, value) pair
trait DestinationIdentifier[T] {
  def identify(t: T): (String, String)
}

object AuditSupport {
  implicit object DestinationIdentifierCredentials extends DestinationIdentifier[Credentials] {
    override def identify(credentials: Credentials): (String, String) = {
      "_cluster" -> credentials.ip
    }
  }

  /**
   * Any String destination is reported as a region, since this is the only String identifier here.
   */
  implicit object DestinationIdentifierRegion extends DestinationIdentifier[String] {
    override def identify(region: String): (String, String) = {
      "_region" -> region
    }
  }

  implicit object DestinationIdentifierNexusCredentials extends DestinationIdentifier[NexusCredentials] {
    override def identify(credentials: NexusCredentials): (String, String) = {
      "_switch" -> credentials.ip
    }
  }
}

trait AuditSupport {
  /**
   * Concrete classes provide this service, which receives every audited call.
   */
  val auditService: AuditService

  /**
   * Free-form variant: each parameter value becomes a JSON string through toString, so ("size",
   * 10) becomes {"size":"10"}.
   */
  def audit[T, U](destination: U, request: String, parameters: (String, Any)*)(future: => Future[T])(implicit ec: ExecutionContext, destinationIdentifier: DestinationIdentifier[U]) = {
    val paramMap = parameters.map(p => p._1 -> JsString(p._2.toString))
    // The future stays by-name and is passed unevaluated to auditOnComplete.
    auditService.auditOnComplete[T](request, JsObject(paramMap.toList), destinationIdentifier.identify(destination), ec)(future)
  }

  /**
   * Message variant: the action name comes from the request's class, and the request itself is
   * serialized with its JSON format.
   */
  def audit[T, V, U <: AuditableMessage](destination: V, request: U)(future: => Future[T])(implicit jsonFormat: RootJsonFormat[U], ec: ExecutionContext, destinationIdentifier: DestinationIdentifier[V]): Future[T] = {
    auditService.auditOnComplete[T](request.actionName, request.toJson, destinationIdentifier.identify(destination), ec)(future)
  }
}
