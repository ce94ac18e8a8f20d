/*
 * Refreshes cost data for each user, allowing at most one update per user at a time. An
 * UpdateCosts message fans out into one UpdateUserCost message per user, sent back to this actor.
 * Each accepted update opens an audit group, marks the user as running and starts the asynchronous
 * cost update. When that finishes, a CostUpdateDone message clears the mark.
 */
package com.soltevo.oncloud.cost

import akka.actor.{ Actor, ActorLogging, Props }
import akka.event.LoggingReceive
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.audit.{ AuditActionStatus, AuditGroup }
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.cost.UpdateCostActor.{ CostUpdateDone, UpdateCosts, UpdateUserCost }
import com.soltevo.oncloud.facade.{ CostFacade, CostFacadeImpl, AuditGroupFacade }
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import scala.concurrent.ExecutionContextExecutor

class UpdateCostActor(implicit
  val costDao: CostDao,
    val monthlyCostRetrievalDao: MonthlyCostRetrievalDao,
    val userDao: UserDao,
    val configDao: ConfigDao, val workingEnvironmentDao: WorkingEnvironmentDao,
    val actorService: ActorService, val auditGroupFacade: AuditGroupFacade) extends Actor with ActorLogging {

  /**
   * The dispatcher runs the onComplete callbacks of the cost update futures.
   */
  implicit val ec: ExecutionContextExecutor = context.dispatcher

  // for each user there can only be one cost update at any given time
  var runningUpdates = Set.empty[String]

  /**
   * A new facade is built on each call, bound to whichever request id is in scope.
   */
  def costFacade(implicit requestId: RequestId): CostFacade = new CostFacadeImpl()

  override def receive: Receive = LoggingReceive {
    case UpdateCosts =>
      costFacade(RequestId.generate).allUsers.foreach { user =>
        self ! UpdateUserCost(user)
      }

    // For a user whose update is still running, this guard fails and the message falls through to
    // the catch-all case, so it is dropped rather than queued.
    case UpdateUserCost(user) if !runningUpdates.contains(user.publicId) =>
      implicit val auditRequestId = RequestId.generate
      val auditGroup = AuditGroup(auditRequestId.id, "Update Cost", AuditActionStatus.Received, null, null, null, s"""{"userName":"${user.fullName}", "roleName":"${user.role.name}"}""")
      auditGroupFacade.startAuditGroup(auditGroup)
      runningUpdates += user.publicId
      // onComplete fires on success and on failure, so the user is always released. The set is
      // changed through a message to self because the callback runs outside the actor's message
      // handling.
      costFacade.updateCosts(user.publicId).onComplete { result =>
        self ! CostUpdateDone(user.publicId)
      }

    case CostUpdateDone(userId) =>
      runningUpdates -= userId

    // anything else, including updates for users already being processed, is ignored
    case _ =>
  }
}

object UpdateCostActor {

  case object UpdateCosts

  case class UpdateUserCost(user: User)

  case class CostUpdateDone(userId: String)

  /**
   * The implicits are passed on to the actor's constructor inside Props.
   */
  def props(implicit
    costDao: CostDao,
    monthlyCostRetrievalDao: MonthlyCostRetrievalDao,
    userDao: UserDao,
    configDao: ConfigDao, workingEnvironmentDao: WorkingEnvironmentDao,
    actorService: ActorService, auditGroupFacade: AuditGroupFacade) = Props(new UpdateCostActor)
}
