/*
 * Concrete DiscoveryFacade whose dependencies arrive as implicit constructor parameters. It fixes
 * the permission validator and a per-request logger. It also takes the execution context and
 * scheduler from the actor service's actor system, so discovery's futures run on that system's
 * dispatcher.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.common.CommonPermissionValidator
import com.soltevo.oncloud.common.ShiroPermissionValidator
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

class DiscoveryFacadeImpl()(implicit val requestId: RequestId,
                            val workingEnvironmentDao: WorkingEnvironmentDao,
                            val consumerDao: ConsumerDao,
                            val userDao: UserDao,
                            val vsaDao: VsaDao,
                            val configDao: ConfigDao,
                            val actorService: ActorService,
                            val auditGroupFacade: AuditGroupFacade) extends DiscoveryFacade {
  override implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator
  /**
   * The logger name carries the request id, "DiscoveryFacade-" followed by it, so one request's
   * output can be grouped.
   */
  override val logger = LoggerFactory.getLogger(s"DiscoveryFacade-$requestId")

  override implicit def actorSystem = actorService.actorSystem

  /**
   * Declared as a def, so each use reads the actor system again through actorService.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  implicit def scheduler = actorSystem.scheduler
}
