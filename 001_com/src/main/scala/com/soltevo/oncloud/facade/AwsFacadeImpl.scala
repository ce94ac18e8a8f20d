/*
 * Concrete AwsFacade built from constructor parameters: the implicit request id and the DAOs fill
 * the trait's abstract members, and the actor service provides the actor system.
 */
package com.soltevo.oncloud.facade

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.{Logger, LoggerFactory}
import scala.concurrent.ExecutionContext

class AwsFacadeImpl(implicit val requestId: RequestId,
                    val workingEnvironmentDao: WorkingEnvironmentDao,
                    val userDao: com.soltevo.oncloud.security.dao.UserDao,
                    val fasConnectionDao: FasConnectionDao,
                    val actorService: ActorService,
                    val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao) extends AwsFacade {

  override implicit def actorSystem: ActorSystem = actorService.actorSystem

  /**
   * The Futures created by the facade run on the actor system's default dispatcher, read through
   * actorService on each access.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  val logger: Logger = LoggerFactory.getLogger("AwsFacade")
}
