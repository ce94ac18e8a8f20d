package com.soltevo.oncloud.simplicator.client.aws

import com.soltevo.oncloud.simplicator.audit.AuditableMessage

object Messages {

  /**
   * Responses below extend this too, so every message sharing this trait is handled as an
   * AuditableMessage.
   */
  trait AwsRequest extends AuditableMessage

  /**
   * Detaches the specified VPN gateway from the specified VPC.
   */
  case class DetachVpnGatewayRequest(vpnGatewayId: String, vpcId: String) extends AwsRequest

  case class InstanceConsoleResponse(instanceId: String, timeStamp: String, output: String) extends AwsRequest

  /**
   * Not an AwsRequest, so unlike the request and response messages it is not auditable; the same
   * holds for IdentityData and KeyPair.
   */
  case class InternetGateway(internetGatewayId: String, vpcAttachments: Seq[VpcAttachment],
                             tags: Map[String, String])

  case class InstanceTerminationPolicy(instanceId: String, disableApiTermination: Boolean) extends AwsRequest

  case class ConnectionResponse(connectionId: String, connectionName: String,
                                state: ConnectionStates.ConnectionState, location: String, bandwidth: String)
    extends AwsRequest

  /**
   * Describes an instance's identity data.
   */
  case class IdentityData(instanceId: String, billingProducts: Seq[String], imageId: String, architecture: String,
                          pendingTime: String, instanceType: String, accountId: String, kernelId: Option[String],
                          ramdiskId: Option[String], region: String, version: String, availabilityZone: String,
                          devpayProductCodes: Option[Seq[String]], privateIp: String)

  case class KeyPair(name: String)

  case class RunInstanceRequest(instanceType: String, imageId: String, keyName: String, userData: String,
                                subnetId: String, securityGroupId: String) extends AwsRequest

  case class DhcpOptions(dhcpOptionsId: String, configurations: Map[String, List[String]],
                         tags: Map[String, String]) extends AwsRequest

  case class AllowedToRunInstanceRequest(instanceType: String, imageId: String, subnetId: String)
    extends AwsRequest

  case class AllowedToRunInstanceResponse(failureInfo: Option[String]) extends AwsRequest

  /**
   * Enumeration of volume types.
   */
  object VolumeTypes {

    /**
     * Sealed, so matches on VolumeType are checked for exhaustiveness, and a new case object added
     * here raises warnings wherever it is not handled.
     */
    sealed trait VolumeType

    /**
     * Lower-case names bind fresh variables in a pattern, so match them qualified, e.g.
     * VolumeTypes.gp2, or every value will match.
     */
    case object standard extends VolumeType

    case object io1 extends VolumeType

    case object gp2 extends VolumeType

  }

  /**
   * Enumeration of VPC states.
   */
  object VpcStates {

    sealed trait VpcState

    /**
     * Distinct from SubnetStates.pending: same-named objects in different enumerations are
     * separate values and never compare equal.
     */
    case object pending extends VpcState

    case object available extends VpcState

  }

  object RouteStates {

    sealed trait RouteState

    case object blackhole extends RouteState

    case object active extends RouteState

  }

  object SubnetStates {

    sealed trait SubnetState

    case object pending extends SubnetState

    case object available extends SubnetState

  }

  object VpcAttachmentStates {

    sealed trait VpcAttachmentState

    case object attaching extends VpcAttachmentState

    case object attached extends VpcAttachmentState

    case object detaching extends VpcAttachmentState

    case object detached extends VpcAttachmentState

    case object available extends VpcAttachmentState

  }

  object VpnGatewayStates {

    sealed trait VpnGatewayState

    case object pending extends VpnGatewayState

    case object available extends VpnGatewayState

    case object deleting extends VpnGatewayState

    case object deleted extends VpnGatewayState

  }

}
