/*
 * Concrete VsaFacade that takes its DAOs and services as implicit constructor values and mixes in
 * AWS and ZAPI operations. It runs every future on the actor system's dispatcher and builds the
 * aggregate, AWS and capacity helpers itself.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.{CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.storage.execution.{CreateVolume, CreateVolumeImpl}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.operation.{AwsOperations, ZapiOperations}

import scala.concurrent.ExecutionContext

class VsaFacadeImpl(implicit val requestId: RequestId,
                    val userDao: UserDao,
                    val vsaDao: VsaDao,
                    val actorService: ActorService,
                    val workingEnvironmentDao: WorkingEnvironmentDao,
                    val auditGroupFacade: AuditGroupFacade,
                    val configDao: ConfigDao,
                    val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                    val fasConnectionDao: FasConnectionDao,
                    val consumerDao: ConsumerDao) extends VsaFacade with AwsOperations with ZapiOperations {

  /**
   * Callbacks throughout VsaFacade run on this actor system's dispatcher, and its scheduler is
   * exposed implicitly as well.
   */
  override implicit def actorSystem = actorService.actorSystem

  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  implicit def scheduler = actorSystem.scheduler

  /**
   * Implicit so the constructor arguments of the facades created here can be resolved from this
   * instance.
   */
  implicit val aggregateFacade: AggregateFacade = new AggregateFacadeImpl()
  implicit val awsFacade: AwsFacade = new AwsFacadeImpl
  override val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorService)
  /**
   * Lazy, so the volume creator is built only on first use.
   */
  lazy val volumeCreator: CreateVolume = new CreateVolumeImpl()
}
