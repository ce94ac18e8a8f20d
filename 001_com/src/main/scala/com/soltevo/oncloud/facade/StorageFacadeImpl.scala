/*
 * Wires StorageFacade to concrete collaborators. The DAOs and the actor service arrive as
 * constructor parameters, and the actor system and the execution context for the facade's futures
 * both come from that actor service.
 */
package com.soltevo.oncloud.facade

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao

import scala.concurrent.ExecutionContext

class StorageFacadeImpl(implicit val requestId: RequestId,
                       val workingEnvironmentDao: WorkingEnvironmentDao,
                       val userDao: UserDao,
                       val fasConnectionDao: FasConnectionDao,
                       val actorService: ActorService
                      ) extends StorageFacade {
  override implicit def actorSystem: ActorSystem = actorService.actorSystem
  /**
   * Futures run on the actor system's default dispatcher.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher
  /**
   * Each facade instance creates its own ShiroPermissionValidator.
   */
  implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator()
}
