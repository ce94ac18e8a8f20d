/*
 * Binds CreateVolume to concrete dependencies: the request id, actor service, DAOs and audit
 * facade come in as implicit constructor values. The actor system, its dispatcher and its
 * scheduler are all derived from the one ActorService, so everything runs on that system. An
 * aggregate facade and a capacity state updater are also built per instance.
 */
package com.soltevo.oncloud.storage.execution

import akka.actor.{ActorSystem, Scheduler}
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.{CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{AggregateFacade, AggregateFacadeImpl, AuditGroupFacade}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

/**
 * Every parameter sits in one implicit list, so a caller with all ten values in implicit scope can
 * write just new CreateVolumeImpl.
 */
class CreateVolumeImpl(implicit val requestId: RequestId, implicit val actorService: ActorService,
                       implicit val workingEnvironmentDao: WorkingEnvironmentDao,
                       implicit val configDao: ConfigDao,
                       implicit val consumerDao: ConsumerDao,
                       implicit val userDao: UserDao,
                       implicit val vsaDao: VsaDao,
                       implicit val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                       implicit val fasConnectionDao: FasConnectionDao,
                       implicit val auditGroupFacade: AuditGroupFacade) extends CreateVolume {
  /**
   * This is a def, not a val, so it reads actorService on each access, and ec and scheduler follow
   * it.
   */
  override implicit def actorSystem: ActorSystem = actorService.actorSystem

  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  implicit def scheduler: Scheduler = actorSystem.scheduler

  implicit val aggregateFacade: AggregateFacade = new AggregateFacadeImpl()

  /**
   * It reuses the constructor's actorService, so capacity updates share this instance's actor
   * system.
   */
  override val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorService)

  val logger = LoggerFactory.getLogger("CreateVolume")
}
