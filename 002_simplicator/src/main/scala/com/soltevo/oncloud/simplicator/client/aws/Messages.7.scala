package com.soltevo.oncloud.simplicator.client.aws

import spray.json._
import spray.json.DefaultJsonProtocol._

import spray.httpx.SprayJsonSupport

import com.soltevo.oncloud.simplicator.client.common.storage._

object Messages {

  // Envelope object for JSON formatters
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {

    import scala.concurrent.duration.Duration
    import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol.capacityFormat

    // A duration is written as its length and its lower-case time unit
    implicit val durationFormat = new RootJsonFormat[Duration] {
      // For example, 30 seconds is written as {"length":30,"unit":"seconds"}. The lower-cased unit
      // name is one that Duration's string constructor parses back.
      def write(obj: Duration): JsValue = JsObject(
        "length" -> JsNumber(obj.length),
        "unit" -> JsString(obj.unit.toString.toLowerCase()))

      // Only the length and unit fields are read, and any other fields are ignored.
      def read(json: JsValue): Duration = json.asJsObject.getFields("length", "unit") match {
        // toLong truncates a fractional length, so 1.5 reads back as 1. An unknown unit name
        // throws from Duration and is not turned into a DeserializationException.
        case Seq(JsNumber(length), JsString(unit)) ⇒ Duration(length.toLong, unit)
        // A missing field or a wrong field type lands here.
        case _                                     ⇒ throw new DeserializationException("Duration expected")
      }
    }

    /**
     * Each N must equal the case class's field count, and the field names become the JSON keys. A
     * format needed by a later one for its field types must be defined above it, because a val
     * referenced before its definition in this object is still null when the later format is
     * built.
     */
    implicit val keyPairFormat = jsonFormat1(KeyPair.apply)

    implicit val awsCredentialsFormat = jsonFormat2(AwsCredentials.apply)

    implicit val vifFormat = jsonFormat8(VirtualInterface.apply)

    implicit val ipPermissionFormat = jsonFormat4(IpPermission.apply)

    implicit val securityGroupFormat = jsonFormat7(SecurityGroup.apply)

    implicit val virtualInterfaceRequestFormat = jsonFormat7(VirtualInterfaceRequest.apply)

    implicit val confirmVirtualInterfaceRequestFormat = jsonFormat2(ConfirmVirtualInterfaceRequest.apply)

    implicit val createStackRequestFormat = jsonFormat5(CreateStackRequest.apply)

    implicit val instanceStatusRequestFormat = jsonFormat1(DescribeInstanceStatusRequest.apply)

    implicit val stopInstanceFormat = jsonFormat1(StopInstanceRequest.apply)

    implicit val startInstanceFormat = jsonFormat1(StartInstanceRequest.apply)

    implicit val privateIpAddressFormat = jsonFormat2(PrivateIpAddress.apply)

    implicit val attachVolumeFormat = jsonFormat3(AttachEbsVolumeRequest.apply)

    implicit val detachVolumeFormat = jsonFormat3(DetachEbsVolumeRequest.apply)

    implicit val createTagsRequestFormat = jsonFormat2(CreateTagsRequest.apply)

    implicit val createVpcRequestFormat = jsonFormat1(CreateVpcRequest.apply)

    implicit val createSnapshotRequestFormat = jsonFormat1(CreateSnapshotRequest.apply)

    implicit val instanceConsoleResponseFormat = jsonFormat3(InstanceConsoleResponse.apply)

    implicit val authorizeSecurityGroupRequestFormat = jsonFormat2(AuthorizeSecurityGroupRequest.apply)

    implicit val createSecurityGroupRequestFormat = jsonFormat3(CreateSecurityGroupRequest.apply)

    implicit val propagateRouteTableRequestFormat = jsonFormat2(PropagateRouteTableRequest.apply)

    implicit val runInstanceRequestFormat = jsonFormat6(RunInstanceRequest.apply)

    implicit val allowedToRunInstanceRequestFormat = jsonFormat3(AllowedToRunInstanceRequest.apply)

    implicit val allowedToRunInstanceResponseFormat = jsonFormat1(AllowedToRunInstanceResponse.apply)

    implicit val createVolumeRequestFormat = jsonFormat4(CreateEbsVolumeRequest.apply)

    implicit val vpcAttachmentFormat = jsonFormat2(VpcAttachment.apply)

    implicit val networkInterfaceFormat = jsonFormat9(NetworkInterface.apply)

    implicit val productCodeFormat = jsonFormat2(ProductCode.apply)

    implicit val instanceFormat = jsonFormat14(Instance.apply)

    implicit val instanceStatusResponseFormat = jsonFormat4(InstanceStatusResponse.apply)

    implicit val vpcFormat = jsonFormat6(Vpc.apply)

    implicit val routeFormat = jsonFormat3(Route.apply)

    implicit val routeTableFormat = jsonFormat7(RouteTable.apply)

    implicit val subnetFormat = jsonFormat7(Subnet.apply)

    implicit val volumeAttachmentFormat = jsonFormat3(VolumeAttachment.apply)

    implicit val volumeFormat = jsonFormat7(Volume.apply)

    implicit val vpnGatewayFormat = jsonFormat5(VpnGateway.apply)

    implicit val stackEventFormat = jsonFormat4(StackEvent.apply)

    implicit val stackFormat = jsonFormat8(Stack.apply)

    implicit val s3objectInfoFormat = jsonFormat3(S3ObjectInfo.apply)

    implicit val modifyVolumeDeletionPolicyRequestFormat = jsonFormat4(ModifyVolumeDeletionPolicyRequest.apply)

    implicit val describeSnapshotsRequestFormat = jsonFormat1(DescribeSnapshotsRequest.apply)

    implicit val snapshotFormat = jsonFormat3(Snapshot.apply)

    implicit val attachVpnGatewayRequestFormat = jsonFormat2(AttachVpnGatewayRequest.apply)

    implicit val detachVpnGatewayRequestFormat = jsonFormat2(DetachVpnGatewayRequest.apply)

    implicit val internetGatewayRequestFormat = jsonFormat3(InternetGateway.apply)

    implicit val instanceTerminationPolicyFormat = jsonFormat2(InstanceTerminationPolicy.apply)

    implicit val connectionResponseFormat = jsonFormat5(ConnectionResponse.apply)

    implicit val identityDataFormat = jsonFormat14(IdentityData.apply)

    implicit val dhcpOptionsFormat = jsonFormat3(DhcpOptions.apply)
  }
}
