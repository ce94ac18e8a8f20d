package com.soltevo.oncloud.simplicator.client.aws

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity

object Messages {

  /**
   * Every message type in this object mixes this in, so result types such as Volume,
   * NetworkInterface and Snapshot are auditable as well as the requests.
   */
  trait AwsRequest extends AuditableMessage

  case class NetworkInterface(
    networkInterfaceId: String,
    description: String,
    status: NetworkInterfaceStatuses.NetworkInterfaceStatus,
    subnetId: String,
    vpcId: String,
    instanceId: Option[String],
    privateIpAddresses: Seq[PrivateIpAddress],
    tags: Map[String, String],
    deviceNumber: Option[Int]) extends AwsRequest

  case class PrivateIpAddress(privateIpAddress: String,
                              isPrimary: Boolean) extends AwsRequest

  /**
   * volumeType is a plain String here, unlike CreateEbsVolumeRequest, which takes a VolumeTypes
   * value.
   */
  case class Volume(volumeId: String,
                    size: Capacity,
                    state: VolumeStates.VolumeState,
                    attachment: Option[VolumeAttachment],
                    tags: Map[String, String],
                    volumeType: String,
                    encrypted: Boolean) extends AwsRequest

  case class VolumeAttachment(instanceId: String,
                              state: VolumeAttachmentStates.VolumeAttachmentState,
                              device: String) extends AwsRequest

  case class CreateEbsVolumeRequest(size: Capacity,
                                    availabilityZone: String,
                                    volumeType: VolumeTypes.VolumeType,
                                    encrypted: Boolean) extends AwsRequest

  case class AttachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  case class DetachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  case class CreateTagsRequest(resourceIds: Seq[String], tags: Map[String, String]) extends AwsRequest

  case class CreateVpcRequest(cidrBlock: String) extends AwsRequest

  case class CreateSnapshotRequest(volumeId: String) extends AwsRequest

  /**
   * Names the attachment by instance, volume and device; the flag sets whether the volume is
   * deleted when the instance terminates.
   */
  case class ModifyVolumeDeletionPolicyRequest(instanceId: String, volumeId: String, deviceName: String, deleteOnInstanceTermination: Boolean) extends AwsRequest

  case class DescribeSnapshotsRequest(volumeId: String) extends AwsRequest

  case class Snapshot(snapshotId: String, volumeId: String, tags: Map[String, String]) extends AwsRequest

  case class AttachVpnGatewayRequest(vpnGatewayId: String, vpcId: String) extends AwsRequest

}
