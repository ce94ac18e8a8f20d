/*
 * Keeps the actions currently running for each request and reports which ones are active in a
 * given working environment. All state lives in one mutable map inside the actor, and because an
 * actor handles one message at a time, adds, removes and queries never interleave.
 */
package com.soltevo.oncloud.workingenvironment.actor

import akka.actor.{Actor, ActorLogging, Props}
import akka.event.LoggingReceive

object ActiveActionsActor {

  def props(): Props = Props(new ActiveActionsActor)

  case class AddAction(requestId: String, workingEnvironmentId: String, action: String)
  case class RemoveAction(requestId: String)
  case class GetAllActions(workingEnvironmentId: String)

  case class ActionsResponse(actions: Seq[String])
  case class WorkingEnvironmentAction(workingEnvironmentId: String, action: String)
}

class ActiveActionsActor extends Actor with ActorLogging {
  import ActiveActionsActor._

  /**
   * Keyed by request id, so adding the same id again replaces the earlier entry.
   */
  var actionsMap = Map[String, WorkingEnvironmentAction]()

  override def receive: Receive = LoggingReceive {

    case AddAction(requestId, workingEnvironmentId, action) =>
      actionsMap += requestId -> WorkingEnvironmentAction(workingEnvironmentId, action)

    case RemoveAction(requestId) =>
      actionsMap -= requestId

    case GetAllActions(workingEnvironmentId) =>
      // Unknown environments get an empty sequence, and duplicate action names are kept.
      sender() ! ActionsResponse(actionsMap.values.filter(a => a.workingEnvironmentId == workingEnvironmentId).map(a => a.action).toSeq)

    // any other message is silently ignored
    case _ =>
  }
}
