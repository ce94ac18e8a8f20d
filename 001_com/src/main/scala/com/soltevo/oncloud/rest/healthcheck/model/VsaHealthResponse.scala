/*
 * Flattens a VsaWorkingStatus into a plain string record, putting each failed lookup's error
 * message where its status would go.
 */
package com.soltevo.oncloud.rest.healthcheck.model

import com.soltevo.oncloud.healthcheck.VsaWorkingStatus

import scala.util.{Success, Failure}

object VsaHealthResponse {
  def apply(workingStatus: VsaWorkingStatus): VsaHealthResponse = {
    val (instanceState, instanceStatus, systemStatus) = workingStatus.instanceStatus match {
      case Success(s) => (s.status.toString, s.instanceStatus.toString, s.systemStatus.toString)
      // On failure, the same exception message fills all three instance fields.
      case Failure(t) => (t.getMessage, t.getMessage, t.getMessage)
    }
    val clusterStatus = workingStatus.systemInfo match {
      // Any successful system info result reports "Connected"; its content is ignored.
      case Success(_) => "Connected"
      case Failure(t) => t.getMessage
    }
    VsaHealthResponse(
      workingStatus.workingEnvironment.name,
      instanceState,
      instanceStatus,
      systemStatus,
      clusterStatus)
  }
}

case class VsaHealthResponse
(
  workingEnvironmentName: String,
  instanceState: String,
  instanceStatus: String,
  systemStatus: String,
  clusterStatus: String,
  healthResponseType: String = HealthResponseType.VSA.toString
)
