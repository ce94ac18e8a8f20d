package com.soltevo.oncloud.capacity

import java.util.concurrent.TimeUnit

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.actor.CapacityStateActor.{CleanCompleted, CleanRequest, CapacityStateTransformer}
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

class CapacityStateUpdaterImpl(val actorService: ActorService) extends CapacityStateUpdater {

  implicit def actorSystem: ActorSystem = actorService.actorSystem

  /**
   * Bounds both resolving the actor and each ask; when it expires, the returned future fails.
   */
  implicit val actionsTimeout = Timeout(30, TimeUnit.SECONDS)

  implicit def ec: ExecutionContext = actorSystem.dispatcher

  /**
   * Resolved once per instance; a failed lookup stays cached, so every later call fails too.
   */
  lazy val capacityStateActorFuture: Future[ActorRef] = {
    // to discover an AKKA actor locally
    actorSystem.actorSelection(s"akka://oncloud/user/${CapacityStateUpdater.CAPACITY_STATE_ACTOR_NAME}").resolveOne()(actionsTimeout)
  }

  /**
   * Find and reserve an ongoing state of a VSA. If the state has not been reserved and it's
   * safe to take more actions on the VSA, reserve the state and the future of `f` will be called
   * with the [[VsaOngoingState]].
   */
  override def findAndReserve[T](vsaId: String, f: VsaOngoingState => T)(implicit tag: ClassTag[T]): Future[T] = {
    (capacityStateActorFuture flatMap (_ ? CapacityStateTransformer(vsaId, f))).mapTo[T]
  }

  /**
   * Clean any intermediate [[VsaOngoingState]] of a VSA identified by the given `vsaId`
   */
  override def clean(vsaId: String)(implicit requestId: RequestId): Future[CleanCompleted] = {
    (capacityStateActorFuture flatMap (_ ? CleanRequest(vsaId, requestId))).mapTo[CleanCompleted]
  }
}
