/*
 * Gives spray routes JSON replies and pulls AWS, ZAPI and Nexus credentials from request headers;
 * the companion's implicit turns the optional AWS proxy header into a URI.
 */
package com.soltevo.oncloud.simplicator.server

import java.net.URI

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import spray.http.MediaTypes._
import spray.routing.{Directive, Directives}
import spray.routing.directives.OnSuccessFutureMagnet

import scala.concurrent.{ExecutionContext, Future}

object ServerRoutes {
  // Blank proxy values count as no proxy
  implicit def stringOpt2URIOpt(strOpt: Option[String]) = strOpt.filter(_.nonEmpty).map(new URI(_))
}

trait ServerRoutes extends Directives {
  implicit val executionContext: ExecutionContext

  implicit val actorSystem: ActorSystem

  def onSuccessReturnJson(magnet: OnSuccessFutureMagnet): Directive[magnet.Out] = {
    respondWithMediaType(`application/json`) & magnet.get
  }

  /**
   * Waits for the future, discards its value and answers with an empty JSON object.
   */
  def onSuccessComplete(f: Future[Any]) = {
    onSuccess(f) { _ =>
      respondWithMediaType(`application/json`) {
        complete( s"""{}""")
      }
    }
  }

  val awsCredentialsValue = {
    // If any required header is missing the route is rejected; values come out in the order
    // region, access key, secret key, proxy.
    headerValueByName("aws_region") & headerValueByName("aws_access_key") & headerValueByName("aws_secret_key") & optionalHeaderValueByName("aws_proxy")
  }

  val zapiCredentialsValue = {
    headerValueByName("zapi_ip") & headerValueByName("zapi_username") & headerValueByName("zapi_password")
  }

  val nexusCredentialsValue = {
    headerValueByName("nexus_ip") & headerValueByName("nexus_username") & headerValueByName("nexus_password")
  }
}

trait AwsProxy {
  def awsService(proxy: Option[URI]): AwsProtocol
}
