/*
 * Asks a Simplicator server for its /health document and turns the reply into a status value.
 * HealthClient.status sends a GET, unmarshals the body as Health, and maps success to Connected
 * and any failure to Failed; callbacks run on the implicit ActorSystem's dispatcher.
 */
package com.soltevo.oncloud.simplicator.client

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.health.{Health, HealthJsonProtocol}
import spray.client.pipelining._
import spray.http.Uri
import scala.beans.BeanProperty

object Statuses {

  class Status(@BeanProperty val status: String)

  case class Connected(@BeanProperty hostName: String, @BeanProperty env: String)  extends Status("Connected")

  case class Failed(@BeanProperty cause: String) extends Status("Failed")

}

object HealthClient {
  def apply()(implicit actorSystem: ActorSystem): HealthClient = new HealthClient
}

class HealthClient(implicit actorSystem: ActorSystem) {
  def status(settings: SimplicatorSettings) = {
    import Statuses._
    import actorSystem.dispatcher
    import HealthJsonProtocol._

    val pipeline = sendReceive ~> unmarshal[Health]

    pipeline(Get(settings.uri.withPath(Uri.Path("/health")))).map {
      health => Connected(health.hostName, health.env)
    }.recover {
      // Request and unmarshalling failures become Failed, so this future does not fail.
      case e => Failed(e.getMessage)
    }
  }
}
