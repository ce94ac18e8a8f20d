/*
 * Concrete VolumeFacade that takes its request id, DAOs, audit facade and actor service as
 * implicit constructor arguments and builds the remaining collaborators itself. All futures run on
 * the actor system's dispatcher.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.storage.execution.{CreateVolume, CreateVolumeImpl}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

/**
 * Every parameter is implicit, so each one is also in implicit scope for the collaborators
 * constructed below.
 */
class VolumeFacadeImpl(implicit val requestId: RequestId,
                       val workingEnvironmentDao: WorkingEnvironmentDao,
                       val auditGroupFacade: AuditGroupFacade,
                       val userDao: UserDao,
                       val fasConnectionDao: FasConnectionDao,
                       val consumerDao: ConsumerDao,
                       val configDao : ConfigDao,
                       val vsaDao : VsaDao,
                       val actorService: ActorService,
                       val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao) extends VolumeFacade {

  /**
   * A def, so the system is read from actorService on each access instead of being cached.
   */
  override implicit def actorSystem = actorService.actorSystem
  override implicit def ec: ExecutionContext = actorSystem.dispatcher
  override val logger = LoggerFactory.getLogger(s"VolumeFacade-$requestId")

  /**
   * These vals are initialised after the trait body, so code in the trait that runs during
   * construction must not read them.
   */
  implicit val createVolume: CreateVolume = new CreateVolumeImpl()
  implicit val vsaFacade :VsaFacade = new VsaFacadeImpl()
  implicit val aggregateFacade : AggregateFacade = new AggregateFacadeImpl()
  implicit val permissionValidator : CommonPermissionValidator = new ShiroPermissionValidator()
}
