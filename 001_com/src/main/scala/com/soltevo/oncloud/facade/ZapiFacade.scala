/*
 * Wraps ZAPI client calls as Futures for the facade layer. It converts physical-port responses to
 * the REST model and builds a cluster identity from two queries. ZapiFacadeImpl takes the request
 * id, connection DAO and actor service as implicits. From them it derives the execution context,
 * scheduler and timeout, and a per-request logger.
 */
package com.soltevo.oncloud.facade

import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, Scheduler}
import akka.util.Timeout
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.operation.ZapiOperations
import com.typesafe.config.ConfigFactory
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

trait ZapiFacade extends ZapiOperations {
  val fasConnectionDao: FasConnectionDao

  implicit def ec: ExecutionContext

  /**
   * The whole client response goes through ClusterPhysicalPort.apply in a single map, yielding the
   * REST-layer sequence.
   */
  def physicalPorts(credentials: Credentials): Future[Seq[ClusterPhysicalPort]] = {
    zapiClient
      .physicalPorts(credentials)
      .map(ClusterPhysicalPort.apply)
  }

  /**
   * Unlike getAdvancedInfo, the system-info call starts only after cluster info succeeds. The
   * result pairs the system serial number with the cluster name.
   */
  def verifyClusterData(credentials: Credentials): Future[ClusterInfo] = {
    for {
      clusterInfo <- zapiClient.clusterInfo(credentials)
      systemInfo <- zapiClient.systemInfo(credentials)
    } yield new ClusterInfo(systemInfo.serialNumber, clusterInfo.clusterName)
  }
}

class ZapiFacadeImpl(implicit val requestId: RequestId, val fasConnectionDao: FasConnectionDao, val actorService: ActorService) extends ZapiFacade {
  override implicit def actorSystem: ActorSystem = actorService.actorSystem

  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  override implicit def scheduler: Scheduler = actorSystem.scheduler

  /**
   * This is read once per instance and truncated to whole seconds, so a configured value of 1500ms
   * becomes 1 second.
   */
  override implicit val timeout: Timeout = ConfigFactory.load().getDuration("noc.timeouts.default-timeout", TimeUnit.SECONDS) seconds

  /**
   * The request id in the logger name lets log lines for one request be grouped.
   */
  val logger: Logger = LoggerFactory.getLogger(s"ZapiFacade-${requestId.id}")
}
