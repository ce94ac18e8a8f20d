/*
 * Gathers per-request dependencies for the FAS connection operations that this class inherits from
 * FasConnectionOperations. It takes the request id, actor service, DAO, client services and audit
 * group facade as implicits. From those it derives the actor system, execution context and
 * scheduler, and it builds one ZAPI, one AWS and one Nexus protocol client.
 */
package com.soltevo.oncloud.facade

import akka.actor.{ ActorSystem, Scheduler }
import com.soltevo.oncloud.akka.{ ActorService, AwsClientService, JbossAuditService, NexusClientService, ZapiClientService }
import com.soltevo.oncloud.fasconnection.FasConnectionOperations
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

class FasConnectionFacade(
  implicit
  val requestId: RequestId,
  implicit var actorService: ActorService,
  implicit val fasConnectionDao: FasConnectionDao,
  implicit val zapiClientService: ZapiClientService,
  implicit val awsClientService: AwsClientService,
  implicit val nexusClientService: NexusClientService,
  implicit val auditGroupFacade: AuditGroupFacade)
    extends FasConnectionOperations {
  /**
   * Read once at construction, so actorService must already be set when the facade is built; ec is
   * fixed from it.
   */
  implicit val actorSystem: ActorSystem = actorService.actorSystem
  implicit val ec: ExecutionContext = actorSystem.dispatcher
  /**
   * A def rather than a val, so each use reads the scheduler from actorSystem again.
   */
  implicit def scheduler: Scheduler = actorSystem.scheduler

  val logger = LoggerFactory.getLogger("FasConnection")
  /**
   * Each of the three clients gets its own new JbossAuditService built on the same actor system.
   */
  val zapiClient = ZapiProtocol(actorSystem, new JbossAuditService(actorSystem))
  val awsClient = AwsProtocol(actorSystem, new JbossAuditService(actorSystem))
  val nexusClient = NexusProtocol(actorSystem, new JbossAuditService(actorSystem))

}
