/*
 * Adds a disk to a cluster node through the ZAPI client: it lists the node's disks, picks the
 * matching present one, assigns it to the named node and yields that disk's name. The logger,
 * actor system and execution context come from the mixing class.
 */
package com.soltevo.oncloud.workingenvironment.execution.operation.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.zapi.{ZapiClient => Client}
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait ZapiDisk extends Client {

  implicit def actorSystem: ActorSystem

  implicit def ec: ExecutionContext

  val logger: Logger

  def addDiskToNode(user: String,
                    password: String,
                    nodeIp: String,
                    nodeName: String,
                    deviceName: String): Future[String] = {
    logger.info(s"Starting to add disk $deviceName to Node $nodeName")
    // The lookup and the assignment run in sequence: the disk query is filtered to a device equal
    // to deviceName whose position is exactly "present", and Workflow.monitor turns that optional
    // match into the disk used by assignDisks. The assign result is discarded in favour of d.name.
    Workflow.
      monitor(zapiClient.disks(Credentials(nodeIp, user, password)).map(_.find(
        d => d.device == deviceName && d.position == "present"))).
      flatMap(d =>
        zapiClient.
          assignDisks(Credentials(nodeIp, user, password), nodeName, d.name).
          map(_ => d.name)).andThen {
      // andThen only logs and leaves the future's outcome unchanged, so a failure passes through
      // to the caller with no log line here.
      case Success(_) =>
        logger.info(s"Successfully add disk $deviceName to Node $nodeName")
    }
  }

}
