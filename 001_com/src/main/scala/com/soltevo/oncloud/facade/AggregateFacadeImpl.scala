/*
 * Concrete AggregateFacade built from implicit constructor parameters: the request id, actor
 * service and DAOs used by the mixed-in operations. The actor system's dispatcher runs every
 * future, and a CapacityStateUpdaterImpl on the same actor service keeps reservation state.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.{CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.{ShiroPermissionValidator, CommonPermissionValidator}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao

import scala.concurrent.ExecutionContext

class AggregateFacadeImpl(implicit val requestId: RequestId,
                          val actorService: ActorService,
                          val workingEnvironmentDao: WorkingEnvironmentDao,
                          val configDao: ConfigDao,
                          val consumerDao: ConsumerDao,
                          val userDao: UserDao,
                          val fasConnectionDao: FasConnectionDao,
                          val vsaDao: VsaDao,
                          val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                          val auditGroupFacade: AuditGroupFacade) extends AggregateFacade {
  override implicit def actorSystem = actorService.actorSystem
  /**
   * Lazy, so the dispatcher is read on first use, after the constructor has assigned actorService.
   */
  override implicit lazy val ec: ExecutionContext = actorSystem.dispatcher
  implicit def scheduler = actorSystem.scheduler
  implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator()

  /**
   * The AWS facade's implicit parameters are passed explicitly from this instance's own fields.
   */
  implicit val awsFacade: AwsFacade = new AwsFacadeImpl()(requestId, workingEnvironmentDao, userDao, fasConnectionDao, actorService, newFasWorkingEnvironmentDao)
  override val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorService)
  val logger = org.slf4j.LoggerFactory.getLogger("AggregateFacade")
}
