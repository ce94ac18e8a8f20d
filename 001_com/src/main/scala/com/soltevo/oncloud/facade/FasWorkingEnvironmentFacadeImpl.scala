/*
 * Wires the FAS facade to concrete collaborators for a single request. The DAOs and the audit
 * facade arrive as implicit constructor arguments, and the actor system and its dispatcher come
 * from the actor service. The ZAPI, AWS and Nexus clients are each built on that actor system with
 * their own audit service. The mixed-in creator, deletion, SVM and volume traits supply the
 * abstract create and delete steps that the facade trait leaves open.
 */
package com.soltevo.oncloud.facade

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.{ActorService, JbossAuditService}
import com.soltevo.oncloud.capacity.{CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.storage.execution.CreateVolume
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.fas.{FasWorkingEnvironmentCreator, FasWorkingEnvironmentDeletion}
import com.soltevo.oncloud.workingenvironment.execution.fas.svm.{SvmFinders, SvmNetworking, SvmSecurity}
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

/**
 * The whole parameter list is implicit, so a caller with these values in implicit scope can write
 * new FasWorkingEnvironmentFacadeImpl() with no arguments.
 */
class FasWorkingEnvironmentFacadeImpl(implicit val requestId: RequestId,
                                      val userDao: UserDao,
                                      val actorService: ActorService,
                                      val consumerDao: ConsumerDao,
                                      val fasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                                      val auditGroupFacade: AuditGroupFacade,
                                      val fasConnectionDao: FasConnectionDao,
                                      val configDao: ConfigDao,
                                      val workingEnvironmentDao: WorkingEnvironmentDao,
                                      val vsaDao: VsaDao,
                                      val userWorkingEnvironmentDao: UserWorkingEnvironmentDao)
  extends FasWorkingEnvironmentFacade
    with FasWorkingEnvironmentCreator
    with FasWorkingEnvironmentDeletion
    with SvmNetworking
    with SvmSecurity
    with SvmFinders
    with CreateVolume {

  /**
   * These are lazy because the mixed-in traits initialize before this class body, while
   * actorSystem is still null; deferring creation to first use lets each client see the
   * initialized actor system.
   */
  override lazy val zapiClient: ZapiProtocol = ZapiProtocol(actorSystem, new JbossAuditService(actorSystem))
  override lazy val awsClient: AwsProtocol = AwsProtocol(actorSystem, new JbossAuditService(actorSystem))

  implicit val actorSystem: ActorSystem = actorService.actorSystem
  implicit val ec: ExecutionContext = actorSystem.dispatcher
  val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator
  implicit val aggregateFacade: AggregateFacade = new AggregateFacadeImpl
  /**
   * The logger name includes the request id, so log lines from concurrent requests can be told
   * apart.
   */
  val logger = LoggerFactory.getLogger(s"FasWorkingEnvironment-$requestId")
  val nexusClient: NexusProtocol = NexusProtocol(actorSystem, new JbossAuditService(actorSystem))
  override val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorService)
}
