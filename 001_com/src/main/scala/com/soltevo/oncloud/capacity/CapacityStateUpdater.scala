package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.actor.CapacityStateActor.CleanCompleted
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState

import scala.concurrent.Future
import scala.reflect.ClassTag

/**
 * Interface for updating [[com.soltevo.oncloud.workingenvironment.actor.CapacityStateActor]]
 */
trait CapacityStateUpdater {

	/**
	 * Find and reserve the ongoing state of a VSA. If the state has not been reserved and it's
	 * safe to take more actions on the VSA, reserve the state and the future of `f` will be called
	 * with the [[VsaOngoingState]].
	 */
	def findAndReserve[T](vsaId: String, f: VsaOngoingState => T)(implicit tag: ClassTag[T]): Future[T]

	/**
	 * Clean any intermediate [[VsaOngoingState]] of a VSA identified by the given `vsaId`
	 */
	def clean(vsaId: String)(implicit requestId: RequestId): Future[CleanCompleted]
}

object CapacityStateUpdater {
	val CAPACITY_STATE_ACTOR_NAME = "OnCloudCapacityState"
}
