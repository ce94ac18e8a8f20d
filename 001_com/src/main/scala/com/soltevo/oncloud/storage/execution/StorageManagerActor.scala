/*
 * Defines the actor messages, JSON format and value types for storage requests. These cover
 * aggregate selection by capacity, success and failure replies, and a volume request with cluster,
 * SVM, snapshot, export and efficiency settings.
 */
package com.soltevo.oncloud.storage.execution

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity, StorageEfficiencyPreferences}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.storage.execution.StorageManagerActor.SelectAggregateRequest
import spray.json.DefaultJsonProtocol

object StorageManagerActor {
    case class SelectAggregateRequest(capacity: Capacity) extends AuditableMessage
    case class NoSuitableAggregateException(message : String) extends RuntimeException(message)
    case class StorageFailure(message: String) extends AuditableMessage
    case object StorageSuccess
}

object FindAggregateFormat extends DefaultJsonProtocol {

    /**
     * jsonFormat1 needs an implicit JsonFormat for Capacity in scope to serialize the single
     * capacity field.
     */
    implicit val SelectAggregateRequestFormat = jsonFormat1(SelectAggregateRequest.apply)
}

object AccessControl {
  final val none = "none"
  final val all = "all"
  final val custom = "custom"
}

object SpaceReserve {
  final val none = "none"
  final val volume = "volume"
}

case class ExportPolicyInfo(accessControl: String, allowedIps: String)  {
  def isCustom = accessControl == AccessControl.custom

  /**
   * With SVM "s1" and volume "v1", "all" gives "export-s1" and "custom" gives "export-s1-v1"; any
   * value besides the three constants throws a MatchError.
   */
  def getExportPolicyName(svmName : String, volumeName : String) = {
    accessControl match {
      case AccessControl.none => "default"
      case AccessControl.all => "export-" + svmName
      case AccessControl.custom => "export-" + svmName + "-" + volumeName
    }
  }

  /**
   * Splits on bare commas without trimming, so "a, b" yields " b"; toSet drops repeated addresses.
   */
  def getAllowedIps = allowedIps.split(",").toSet
}

case class StorageRequest(
                             volumeName: String, capacity: Capacity,
                             clusterIp: String,
                             svmName: String,
                             snapshotPolicy: String,
                             exportPolicyInfo: ExportPolicyInfo,
                             enableThinProvisioning: Boolean,
                             prefs: StorageEfficiencyPreferences
                         )
