/*
 * Audits asynchronous operations: auditOnComplete wraps a future so that, when it finishes, a
 * SimplicatorAudit carrying the request id, action name and a JSON descriptor goes to the
 * implementer's doAudit. The descriptor merges the parameters, the destination identifier and the
 * stringified result, drops "template" and is scrubbed by SecretKeeper.
 */
package com.soltevo.oncloud.simplicator.audit

import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.simplicator.audit.AuditService.{RequestId, SimplicatorAudit}
import org.apache.commons.lang.StringUtils
import spray.http.HttpResponse
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait AuditService {
  val requestId: RequestId

  def doAudit(e: SimplicatorAudit)

  /**
   * andThen audits as a side effect; the returned future keeps the original value or exception,
   * and a failure's message goes into both the descriptor and errorMessage.
   */
  def auditOnComplete[T](request: String, parameters: JsValue, destinationIdentifier: (String, Any), executionContext: ExecutionContext): (Future[T]) => Future[T] = {
    future =>
      future.andThen {
        case Success(s) =>
          doAudit(SimplicatorAudit(requestId.id, request, isSuccess = true, requestDescriptor(parameters, destinationIdentifier, "_result" -> s)))
        case Failure(e) =>
          doAudit(
            SimplicatorAudit(requestId.id, request, isSuccess = false, requestDescriptor(parameters, destinationIdentifier, "_failure" -> e.getMessage), e.getMessage))
      }(executionContext)
  }

  def requestDescriptor(parameters: JsValue, destinationIdentifier: (String, Any), result: (String, Any)): String = {
    // A null identifier key or value throws IllegalArgumentException here.
    require(destinationIdentifier._1 != null && destinationIdentifier._2 != null, s"Audit destination identifier must be specified for auditing $parameters")

    // Parameters must be a JSON object, or asJsObject throws; an identifier key equal to a
    // parameter name overwrites that field.
    var descriptor = parameters.toJson.asJsObject.fields + (destinationIdentifier._1 -> JsString(destinationIdentifier._2.toString))
    // The result entry is added only when resultAsString returns Some.
    resultAsString(result).foreach(resultString => descriptor = descriptor + (result._1 -> JsString(resultString)))

    //scrub secrets from the descriptor before it is returned
    SecretKeeper.scrub(new JsObject(excludeTemplate(descriptor)).toString)
  }

  private def excludeTemplate(descriptor: Map[String, JsValue]): Map[String, JsValue] = {
    //the "template" entry is left out of the descriptor
    descriptor.filter(keyAndValue => keyAndValue._1 != "template")
  }

  private def resultAsString(result: (String, Any)): Option[String] = {
    if (result._2.isInstanceOf[HttpResponse])
      return None //HTTP responses are not recorded

    val resultString: String = if (result._2 == null) "" else result._2.toString
    // A Unit result prints as "()", so it is skipped like null or empty text.
    if (resultString.isEmpty || resultString.equals("()"))
      None
    else
      // Longer text is cut to 23000 characters, ending in "...".
      Some(StringUtils.abbreviate(resultString, 23000))
  }
}

/**
 * Companion object
 */
object AuditService {

  case class SimplicatorAudit(requestId: String, action: String, isSuccess: Boolean, requestParams: String, errorMessage: String = null)

  case class EndAuditGroup(requestId: String, status: String, errorMessage: Option[String] = None, workingEnvironmentName: Option[String] = None, workingEnvironmentId: Option[(String)] = None)

  case class RequestId(id: String)

  object RequestId {
    def generateId: String = RandomUtils.nextId()

    def generate = new RequestId(generateId)
  }

}

trait EndAuditService {
  def endAuditGroup(record: AuditService.EndAuditGroup)
}
