package com.soltevo.oncloud.simplicator.client.aws

import com.amazonaws.auth.BasicAWSCredentials
import com.soltevo.oncloud.simplicator.audit.AuditableMessage

/**
 * The state and status types in these fields come from the wildcard imports of VpcStates,
 * SubnetStates and the other state objects.
 */
object Messages {

  import VpcStates._
  import VpcAttachmentStates._
  import VpnGatewayStates._
  import ResourceStatuses._
  import SubnetStates._
  import RouteStates._

  case class AwsCredentials(accessKey: String, secretKey: String) {
    /**
     * Builds a new SDK credentials object on each call; accessKey and secretKey are passed as
     * held, with no check for empty values.
     */
    def toAwsCredentials: BasicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey)
  }

  /**
   * Every message type below extends this, so each one, including plain resource descriptions such
   * as Vpc or Subnet, is an AuditableMessage.
   */
  trait AwsRequest extends AuditableMessage

  case class VpcAttachment(vpcId: String, state: VpcAttachmentState) extends AwsRequest

  case class VirtualInterface(virtualInterfaceId: String, vlan: Int, virtualInterfaceState: String,
                              virtualGatewayId: Option[String], amazonAddress: String, customerAddress: String,
                              virtualInterfaceType: String, connectionId: String) extends AwsRequest

  case class Vpc(vpcId: String, state: VpcState, cidrBlock: String, tags: Map[String, String], default_ : Boolean, dhcpOptionsId: String) extends AwsRequest

  case class VpnGateway(vpnGatewayId: String, availabilityZone: Option[String], state: VpnGatewayState, vpcAttachments: Seq[VpcAttachment], tags: Map[String, String]) extends AwsRequest

  case class StackEvent(physicalResourceId: String, resourceType: String, resourceStatus: ResourceStatus, resourceStatusReason: String) extends AwsRequest

  case class Subnet(subnetId: String, state: SubnetState, vpcId: String, cidrBlock: String, availabilityZone: String, tags: Map[String, String], availableIps: Int) extends AwsRequest

  case class Route(gatewayId: Option[String], destinationCidrBlock: String, state: RouteState) extends AwsRequest

  case class RouteTable(routeTableId: String, vpcId: String, associations: Seq[String], propagatingVgws: Seq[String], tags: Map[String, String], routes: Seq[Route], isMainTable: Boolean) extends AwsRequest

  case class PropagateRouteTableRequest(routeTableId: String, vgwId: String) extends AwsRequest

  case class IpPermission(ipProtocol: String, fromPort: Int, toPort: Int, ipRanges: Seq[String]) extends AwsRequest

  case class SecurityGroup(securityGroupId: String, description: String, vpcId: Option[String], ipPermissions: Seq[IpPermission], ipPermissionsEgress: Seq[IpPermission], tags: Map[String, String], name: String) extends AwsRequest

}
