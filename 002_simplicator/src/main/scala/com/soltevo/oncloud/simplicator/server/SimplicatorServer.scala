package com.soltevo.oncloud.simplicator.server

import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

import akka.actor._
import akka.io.{IO, Tcp}
import akka.pattern.ask
import akka.util.Timeout
import spray.can.Http

import java.net.BindException
import java.net.URI
import scala.concurrent.{ ExecutionContext, Future }
import scala.concurrent.duration._

/**
 * Main server to start the Simplicator Server
 */
trait SimplicatorServer {

  // Let concrete SimplicatorServer define their own ActorSystem
  implicit val actorSystem: ActorSystem
  /**
   * Lazy so the dispatcher is read only after the implementing class has set actorSystem; a strict
   * val would see null during trait initialisation.
   */
  implicit lazy val ec: ExecutionContext = actorSystem.dispatcher

  // Leave implementation of AWS, Zapi, and Nexus routes to implementers
  val zapiService: ZapiProtocol
  val awsService: AwsProtocol
  val nexusServer: NexusProtocol

  /**
   * Start server
   */
  def start(): Future[Any] = {
    start(false)
  }

  // Supply cake implementation with constructor injection for AwsServerActor.
  val awsServiceWithUri: (Option[URI], ActorSystem) => AwsProtocol = (uri: Option[URI], as: ActorSystem) => {
    new aws.ConcreteAwsService {
      val actorSystem = as
      implicit val ec = actorSystem.dispatcher
      val proxy = uri
    }
  }

  /**
   * With chooseFreePort the bind uses port 0 and the OS picks one, so read the real port from the
   * returned Tcp.Bound.
   */
  def start(chooseFreePort: Boolean = false): Future[Tcp.Bound] = {
    implicit val timeout: Timeout = Timeout(30 seconds)

    val settings = SimplicatorSettings()

    // create and start our service actor
    val service =
      // The actor name "server" must be unique within the system, so a second start on the same
      // system fails.
      actorSystem.actorOf(Props(classOf[SimplicatorServerActor], zapiService, awsService, nexusServer, awsServiceWithUri),
        "server")

    // start a new HTTP server on the configured port with our service actor as the handler
    // chooseFreePort is useful for integration testing
    val bindResult =
      (IO(Http) ? Http.Bind(service, interface = "0.0.0.0", port = if (chooseFreePort) 0 else settings.port))

    bindResult map {
      case b: Tcp.Bound => b
      case Http.CommandFailed(_) => throw new BindException("Could not bind SimplicatorServer to a port")
    }
  }

  /**
   * Stop server
   */
  def stop() = {
    // shutdown our actor system
    actorSystem.shutdown()
    actorSystem.awaitTermination(10 seconds)
  }

}
