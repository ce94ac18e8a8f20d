/*
 * AsupSender is the Runnable that the scheduler fires; run simply delegates to runAsupTask. The
 * DAOs, facades and implicit clients passed to the constructor provide what AsupService and
 * AsupRunnableTask depend on. The actor system supplies the implicit system, the scheduler that
 * AsupScheduler uses and the execution context.
 */
package com.soltevo.oncloud.asup

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.akka.{ActorService, AwsClientService, NexusClientService, ZapiClientService}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{AuditGroupFacade, AwsFacade, FasConnectionFacade, VsaFacade}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.fasconnection.model.FasConnectionResponse
import com.soltevo.oncloud.rest.system.AsupService
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

class AsupSender(val configDao: ConfigDao, val consumerDao: ConsumerDao, var dataSource: javax.sql.DataSource, val workingEnvironmentDao: WorkingEnvironmentDao, val vsaFacade: VsaFacade, val awsFacade: AwsFacade, val actorSystem: ActorSystem)
                (implicit val requestId: RequestId, val actorService: ActorService, val timeout: Timeout, val fasConnectionDao: FasConnectionDao, val zapiClientService: ZapiClientService, val awsClientService: AwsClientService, val nexusClientService: NexusClientService, val auditGroupFacade: AuditGroupFacade) extends Runnable with AsupService
  with AsupRunnableTask {
  implicit lazy val as = actorSystem

  override def fasConnections(): Future[Seq[FasConnectionResponse]] = {
    // Each call builds a new facade instead of reusing a held instance.
    new FasConnectionFacade().fasConnections()
  }

  /**
   * The logger name includes the request id, so log lines from separate senders can be told apart.
   */
  val logger = LoggerFactory.getLogger(s"asup-${requestId.id}")

  /**
   * Set to false because this sender runs on the scheduler's timer, not on a user request.
   */
  override implicit val userTriggered: Boolean = false

  /**
   * Futures started by the task run on the actor system's default dispatcher.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  override def run(): Unit = runAsupTask()
}
