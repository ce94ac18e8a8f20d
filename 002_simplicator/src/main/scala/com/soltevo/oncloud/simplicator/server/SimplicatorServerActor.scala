/*
 * Handles HTTP requests with spray routing, sending /health to a JSON health report and the zapi,
 * aws and nexus prefixes to the mixed-in route traits. runRoute picks up the implicit exception
 * handler, which turns AWS credential errors and Simplicator authentication errors into 401 and
 * any other exception into 400. AWS routes needing a proxy get their client from the injected
 * factory.
 */
package com.soltevo.oncloud.simplicator.server

import java.net.URI

import scala.concurrent.duration._

import com.amazonaws.AmazonServiceException
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.health.Health
import com.soltevo.oncloud.simplicator.server.aws.AwsServerRoutes
import com.soltevo.oncloud.simplicator.server.nexus.NexusServerRoutes
import com.soltevo.oncloud.simplicator.server.zapi.ZapiServerRoutes

import akka.actor._
import akka.event.Logging
import spray.http.MediaTypes._
import spray.http.StatusCodes.{ BadRequest, Unauthorized }
import spray.routing.{ ExceptionHandler, HttpService, StandardRoute }

class SimplicatorServerActor(
    val zapiService: ZapiProtocol,
    val awsService: AwsProtocol,
    val nexusServer: NexusProtocol,
    awsServiceWithUri: (Option[URI], ActorSystem) => AwsProtocol
) extends Actor with HttpService
    with AwsServerRoutes
    with ZapiServerRoutes
    with NexusServerRoutes {

  import spray.json._
  import spray.httpx.SprayJsonSupport._
  import com.soltevo.oncloud.simplicator.health.HealthJsonProtocol._

  // the HttpService trait defines only one abstract member, which
  // connects the services environment to the enclosing actor or test
  implicit val executionContext = context.dispatcher

  implicit val actorSystem = context.system
  def actorRefFactory = context
  val log = Logging(context.system, this)

  /**
   * Delegates to the injected factory, passing this actor's system, so the client built for the
   * given proxy runs there.
   */
  override def awsService(proxyUri: Option[URI]): AwsProtocol = awsServiceWithUri(proxyUri, context.system)

  // Overriden global spray routing exception handling
  implicit val exceptionHandler = ExceptionHandler {

    // Cases are tried in order: only AWS errors with these two codes give 401, and any other
    // AmazonServiceException falls to the general case and gives 400.
    case ure: AmazonServiceException if ure.getErrorCode == "AuthFailure" => handleAwsAuthorization(ure)
    case ure: AmazonServiceException if ure.getErrorCode == "UnrecognizedClientException" => handleAwsAuthorization(ure)
    case e: com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException => log.error(e, e.getMessage); complete(Unauthorized, e.getMessage)
    // Catch-all, so it must stay last; e.g. an exception with message "x" yields 400 "Simplicator
    // request failed: x".
    case e: Exception =>
      val message = "Simplicator request failed: " + e.getMessage
      log.error(e, message)
      complete(BadRequest, message)
  }

  def handleAwsAuthorization(ure: Exception):StandardRoute = {
    val message = "AWS credentials are invalid"
    log.error(ure, message)
    complete(Unauthorized, message)
  }

  // combine all routes (defined by traits above) to receive
  def receive = runRoute {
      // Alternatives joined by ~ are tried top to bottom, and the first matching path handles the
      // request.
      path("health") {
        get {
          respondWithMediaType(`application/json`) {
            complete(new Health().toJson.toString())
          }
        }
      } ~
      pathPrefix("zapi") {
         zapiRoutes
      } ~
      pathPrefix("aws") {
        awsRoutes
      } ~
      pathPrefix("nexus") {
        nexusRoutes
      }
  }
}
