package com.soltevo.oncloud.simplicator.client.aws

import java.io.File

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.simplicator.client.aws.Messages._

import scala.concurrent.Future

/**
 * Apart from regions and identityData, every method takes the credentials and the region on each
 * call, so one instance can serve several accounts and regions.
 */
trait AwsProtocol {

  /**
    * Gets all supported regions
    *
    * @return Future regions
    */
  def regions(): Future[Seq[String]]

  /**
    * Gets availability zones in the specific region
    *
    * @param credentials aws credentials
    * @param region      aws region
    * @return Future availability zone names in the specific region
    */
  def availabilityZones(credentials: AwsCredentials, region: String): Future[Seq[String]]

  def accountId(credentials: AwsCredentials, region: String): Future[String]

  /**
    * Gets existing vpcs in the specific region
    *
    * @param credentials aws credentials
    * @param region      aws region
    * @return Future [[Messages.Vpc]]s in the specific aws region
    */
  def vpcs(credentials: AwsCredentials, region: String): Future[Seq[Vpc]]

  /**
   * The Option result leaves room for an unknown id, so callers must handle None as well as a
   * failed Future.
   */
  def vpcById(credentials: AwsCredentials, region: String, vpcId: String): Future[Option[Vpc]]

  /**
    * Gets existing [[Subnet]]s in the specific region
    *
    * @param credentials aws credentials
    * @param region      aws region
    * @return Future of existing [[Subnet]]s in the region
    */
  def subnets(credentials: AwsCredentials, region: String): Future[Seq[Subnet]]

  /**
   * As with vpcById, an unknown subnet id can come back as None rather than only as a failed
   * Future.
   */
  def subnet(credentials: AwsCredentials, region: String, subnetId: String): Future[Option[Subnet]]

  def vpnGateways(credentials: AwsCredentials, region: String): Future[Seq[VpnGateway]]

  def routeTables(credentials: AwsCredentials, region: String): Future[Seq[RouteTable]]

  def securityGroups(credentials: AwsCredentials, region: String): Future[Seq[SecurityGroup]]

  def connections(credentials: AwsCredentials, region: String): Future[Seq[ConnectionResponse]]

  def virtualInterfaces(credentials: AwsCredentials, region: String): Future[Seq[VirtualInterface]]

  def deleteVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceId: String): Future[String]

  def confirmPrivateVirtualInterface(credentials: AwsCredentials, region: String, confirmVirtualInterfaceRequest: ConfirmVirtualInterfaceRequest): Future[String]

  def allocateVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceRequest: VirtualInterfaceRequest): Future[String]

  def stacks(credentials: AwsCredentials, region: String): Future[Seq[Stack]]

  /**
    * Gets [[Stack]] by name or id
    *
    * @param credentials [[AwsCredentials]]
    * @param region      region name
    * @param nameOrId    stack name or id
    * @return Stack if the name is available, None if the name can be used to create new stack
    */
  def stack(credentials: AwsCredentials, region: String, nameOrId: String): Future[Option[Stack]]

  def createStack(credentials: AwsCredentials, region: String, createStackRequest: CreateStackRequest): Future[String]

  def deleteStack(credentials: AwsCredentials, region: String, name: String): Future[String]

  def stackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]]

  /**
    * Gets [[Instance]]s
    *
    * @param credentials [[AwsCredentials]]
    * @param region      region name
    * @return the collection of instances [[Instance]] in the account
    */
  def instances(credentials: AwsCredentials, region: String, filter: Option[Filter] = Option.empty): Future[Seq[Instance]]

  def instanceStatus(credentials: AwsCredentials, region: String, instanceStatusRequest: DescribeInstanceStatusRequest): Future[InstanceStatusResponse]

  def networkInterfaces(credentials: AwsCredentials, region: String, filter: Option[Filter] = Option.empty): Future[Seq[NetworkInterface]]

  def ebsVolumes(credentials: AwsCredentials, region: String, filter: Option[Filter] = Option.empty): Future[Seq[Volume]]

  def createEbsVolume(credentials: AwsCredentials, region: String, createEbsVolumeRequest: CreateEbsVolumeRequest): Future[String]

  /**
   * Tagging, deleting and detaching return Future[Any]. The value carries no usable type, so
   * callers can rely only on success or failure.
   */
  def createTags(credentials: AwsCredentials, region: String, createTagRequest: CreateTagsRequest): Future[Any]

  def deleteEbsVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[Any]

  def attachEbsVolume(credentials: AwsCredentials, region: String, attachVolumeRequest: AttachEbsVolumeRequest): Future[String]

  def detachEbsVolume(credentials: AwsCredentials, region: String, detachVolumeRequest: DetachEbsVolumeRequest): Future[Any]

  def createSnapshot(credentials: AwsCredentials, region: String, createSnapshotRequest: CreateSnapshotRequest): Future[String]

  /**
    * Creates VPC with CIDR block
    *
    * @param credentials        aws credentials
    * @param createVpcRequest a request with the CIDR block to create VPC with
    * @return Future id of the created VPC
    */
  def createVpc(credentials: AwsCredentials, region: String, createVpcRequest: CreateVpcRequest): Future[String]

  def deleteVpc(credentials: AwsCredentials, region: String, vpcId: String): Future[Any]

  def stopInstance(credentials: AwsCredentials, region: String, stopInstanceRequest: StopInstanceRequest): Future[String]

  def startInstance(credentials: AwsCredentials, region: String, startInstanceRequest: StartInstanceRequest): Future[String]

  def createVpnGateway(credentials: AwsCredentials, region: String): Future[String]

  def deleteVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayId: String): Future[Any]

  def attachVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayRequest: AttachVpnGatewayRequest): Future[String]

  def detachVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayRequest: DetachVpnGatewayRequest): Future[Any]

  def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String,
                                 modifyVolumeDeletionPolicyRequest: ModifyVolumeDeletionPolicyRequest): Future[Any]

  def snapshots(credentials: AwsCredentials, region: String,
                snapshotsRequest: DescribeSnapshotsRequest): Future[Seq[Snapshot]]

  def deleteSnapshot(credentials: AwsCredentials, region: String, snapshotId: String): Future[String]

  def s3Objects(credentials: AwsCredentials, region: String, bucketName: String): Future[Seq[S3ObjectInfo]]

  /**
   * This yields a java.io.File, which is a local path, rather than the object's bytes held in
   * memory.
   */
  def downloadS3Object(credentials: AwsCredentials, region: String, bucketName: String, key: String): Future[File]

  def instanceConsoleLog(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceConsoleResponse]

  def internetGateways(credentials: AwsCredentials, region: String): Future[Seq[InternetGateway]]

  def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String,
                                      instanceTerminationPolicyRequest: InstanceTerminationPolicy): Future[String]

  def instanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceTerminationPolicy]

  def createSecurityGroup(credentials: AwsCredentials, region: String, createSecurityGroupRequest: CreateSecurityGroupRequest): Future[String]

  def authorizeSecurityGroupIngress(credentials: AwsCredentials, region: String,
                                    authorizeSecurityIngressRequest: AuthorizeSecurityGroupRequest): Future[String]

  def propagateRouteTable(credentials: AwsCredentials, region: String, propagateRouteTableRequest: PropagateRouteTableRequest): Future[String]

  /**
   * Like regions, this takes neither credentials nor a region.
   */
  def identityData(): Future[Option[IdentityData]]

  def keyPairs(credentials: AwsCredentials, region: String): Future[Seq[KeyPair]]

  def runInstance(credentials: AwsCredentials, region: String, runInstanceRequest: RunInstanceRequest): Future[String]

  def terminateInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String]

  /**
    * Checks if is allowed to run instance
    *
    * @param credentials aws credentials
    * @param region aws region
    * @param allowedToRunInstanceRequest instance info
    *
    * @return if allowed to run instance
    */
  def allowedToRunInstance(credentials: AwsCredentials, region: String, allowedToRunInstanceRequest: AllowedToRunInstanceRequest): Future[AllowedToRunInstanceResponse]

  /**
   * Looks up one DHCP options set by its id. The Option result lets a missing id come back as
   * None.
   */
  def dhcpOptions(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Option[DhcpOptions]]
}

object AwsProtocol {
  /**
   * Both implicits are used only to build the real client. When a mock is configured, they go
   * unused.
   */
  def apply(implicit actorSystem: ActorSystem, auditService: AuditService): AwsProtocol = {

    // getOrElse takes its argument by name. So RestAwsClient is built, and SimplicatorSettings()
    // and the default proxy are read, only when no mock client is set. Without a mock, each apply
    // call builds a new client.
    SimplicatorSettings.mockAwsClient getOrElse new RestAwsClient(auditService)(actorSystem, SimplicatorSettings(),
      ProxyServerSettings.defaultProxy)
  }
}
