package com.soltevo.oncloud.simplicator.server

import java.net.URI

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.server.aws.ConcreteAwsService
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.server.nexus.ConcreteNexusService
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.{ConcreteZapiPost, ConcreteZapiService}
import com.typesafe.config.ConfigFactory
import javax.annotation.{PostConstruct, PreDestroy}
import javax.ejb.{Singleton, Startup}
import org.slf4j.LoggerFactory

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * The container creates one instance at deployment, so boot runs without waiting for a request.
 */
@Startup
@Singleton
class SimplicatorJbossService {
  val logger = LoggerFactory.getLogger("Simplicator")
  var server: Option[Server] = None

  /**
    * This method is executed when starting Simplicator as a service
    */
  @PostConstruct
  def boot() = {
    logger.info("Initiating startup sequence")
    // Constructing Server also starts it, because its body calls start(). The bind is waited for,
    // so a port that is taken fails the deployment instead of leaving it up without a listener.
    server = Some(new Server())
    try Await.result(server.get.bound, Duration.Inf)
    catch { case e: Exception => shutdown(); throw e }
    logger.info("Simplicator is up")
    logger.info(s"Spray client configuration: ${ConfigFactory.load()}")
  }

  /**
    * This method is executed when stopping Simplicator service
    */
  @PreDestroy
  def shutdown(): Unit = {
    server match {
      case Some(instance) =>
        logger.info("Initiating shutdown sequence")
        instance.stop()
        logger.info("Simplicator is down")
      case None =>
        logger.info("Simplicator is already down")
    }
    // Cleared so a repeated shutdown only logs that the service is already down.
    server = None
  }
}

class Server extends SimplicatorServer with ConcreteZapiService with ConcreteZapiPost with ConcreteAwsService with ConcreteNexusService {
  implicit val actorSystem = ActorSystem("simplicator")
  /**
   * Server mixes in the concrete services, so each protocol field refers to this same instance.
   */
  val zapiService: ZapiProtocol = this
  val awsService: AwsProtocol = this
  val nexusServer: NexusProtocol = this
  val logger = LoggerFactory.getLogger("Simplicator")

  val bound = start()

  override val proxy: Option[URI] = None
}
