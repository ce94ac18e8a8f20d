/*
 * Wires the capacity-actions logic to concrete collaborators, taking DAOs, services and facades as
 * implicit constructor parameters. The class also supplies the aggregate facade, execution
 * context, actor system and logger that the trait's future-based methods use.
 */
package com.soltevo.oncloud.capacity

import scala.concurrent.ExecutionContext

import akka.actor.ActorSystem

import org.slf4j.LoggerFactory

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{AggregateFacade, AggregateFacadeImpl, AuditGroupFacade}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao

/**
 * The Class CapacityActionsOperationImpl.
 */
class CapacityActionsOperationImpl()(implicit val requestId: AuditService.RequestId,
                                 val actorService: ActorService,
                                 val configDao: ConfigDao,
                                 val consumerDao: ConsumerDao,
                                 val workingEnvironmentDao: WorkingEnvironmentDao,
                                 val userDao: UserDao,
                                 val fasConnectionDao: FasConnectionDao,
                                 val vsaDao: VsaDao,
                                 val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                                 val auditGroupFacade: AuditGroupFacade)
  extends CapacityActionsOperation {

  /**
   * Created once per instance. Marked implicit so it is in implicit scope for code in this class.
   */
  implicit val aggregateFacade: AggregateFacade = new AggregateFacadeImpl
  
  /**
   * Lazy, so the dispatcher is looked up on the first use of ec rather than during construction.
   */
  override implicit lazy val ec: ExecutionContext = actorSystem.dispatcher
  /**
   * A def, so each call reads the actor system from actorService again.
   */
  override implicit def actorSystem: ActorSystem = actorService.actorSystem
  
  /**
   * Used by action and actionResult in the trait. It is named after the trait rather than this
   * class.
   */
  val logger = LoggerFactory.getLogger("CapacityActionsOperation")
}
