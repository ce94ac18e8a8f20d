/*
 * Records and lists running actions per working environment through one actor found by path; adds
 * and removes are unacknowledged tells keyed by request id, and listing is an ask.
 */
package com.soltevo.oncloud.workingenvironment.actions

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.actor.ActiveActionsActor._
import scala.concurrent.{ExecutionContext, Future}

object ActiveActions {
  val CURRENT_ACTIONS_SERVICE = "OnCloudCurrentActions"
}

trait ActiveActions {
  def actorSystem: ActorSystem
  implicit val actionsTimeout = Timeout(30, TimeUnit.SECONDS)
  implicit def ec: ExecutionContext

  /**
   * Lazy, so actorSystem is first read on the first call.
   */
  lazy val selection = actorSystem
    .actorSelection(s"akka://oncloud/user/${ActiveActions.CURRENT_ACTIONS_SERVICE}")

  def addAction(action: String, workingEnvironmentId: String)(implicit requestId: RequestId): Unit = {
    selection ! AddAction(requestId.id, workingEnvironmentId, action)
  }

  /**
   * Removal is keyed only by the request id that added the action.
   */
  def removeAction(implicit requestId: RequestId): Unit = {
    selection ! RemoveAction(requestId.id)
  }

  def currentActions(workingEnvironmentId: String): Future[Seq[String]] = {
    // The 30-second timeout bounds both resolveOne and ask; a reply that is not an ActionsResponse
    // fails the Future.
    selection.resolveOne().flatMap(actionsActor => ask(actionsActor, GetAllActions(workingEnvironmentId))).map(_.asInstanceOf[ActionsResponse].actions)
  }

}
