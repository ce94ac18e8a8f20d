package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit.AuditableMessage

/**
 * Define request and response messages
 */
object Messages {

  /**
   * Marker for request messages; extending AuditableMessage makes every case class that extends
   * ZapiRequest an auditable message.
   */
  trait ZapiRequest extends AuditableMessage

  /**
   * This response does not extend ZapiRequest, so it is not an AuditableMessage.
   */
  case class RoutingGroupRouteResponse(routingGroup: String, destinationAddress: String,
    gatewayAddress: String, svmName: String)

  case class CreateExportPolicyRequest(svmName: String, exportPolicyName: String) extends ZapiRequest
  case class CreateExportRuleRequest(svmName: String, exportPolicyName: String, ip: String) extends ZapiRequest
  case class DeleteExportPolicyRequest(svmName: String, exportPolicyName: String) extends ZapiRequest
  case class ModifySvmPasswordRequest(svmName: String, userName: String, newPassword: String) extends ZapiRequest
  case class CreateClusterRequest(clusterName: String) extends ZapiRequest
  case class DeleteLifRequest(lifName: String, svmName: String) extends ZapiRequest
  case class CreateAggregateRequest(aggregateName: String, diskNames: Seq[String]) extends ZapiRequest
  case class DeleteAggregateRequest(aggregateName: String) extends ZapiRequest
  case class OfflineAggregateRequest(aggregateName: String) extends ZapiRequest
  case class AddDisksToAggregateRequest(aggregateName: String, diskNames: Seq[String]) extends ZapiRequest
  /**
   * Takes a sequence, so several licenses go in one request.
   */
  case class AddLicenseRequest(licenses: Seq[String]) extends ZapiRequest

  case class Disk(name: String, position: String, ownerNode: String, device: String, aggregateName: String) extends ZapiRequest
  case class ClusterInfo(serialNumber: String, clusterName: String) extends ZapiRequest
  case class ClusterActive(isActive: Boolean) extends ZapiRequest
}
