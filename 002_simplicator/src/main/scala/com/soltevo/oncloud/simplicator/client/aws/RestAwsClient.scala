/*
 * Wraps a REST service that fronts AWS operations. Each method builds a spray pipeline that adds
 * region, access-key, secret-key and, in most methods, proxy headers, sends one HTTP request to a
 * path under settings.uri, and unmarshals the JSON reply into a type from Messages. Most methods
 * run inside audit, keyed by the region and either a description with optional name-value pairs or
 * the request object itself, and then pass the Future through handleErrors. Every method that
 * returns an Option turns a 404 reply into None. The S3 download instead uses Apache HttpClient to
 * stream the body into a temporary file, on the actor system's dispatcher.
 */
package com.soltevo.oncloud.simplicator.client.aws

import java.io.{File, FileOutputStream}
import java.net.URI

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.AuditSupport
import com.soltevo.oncloud.simplicator.client.AuditSupport._
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol.{asJson => _, _}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.RestClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.util.EntityUtils
import spray.client.pipelining._
import spray.http.StatusCodes.NotFound
import spray.http.Uri.Path
import spray.httpx.UnsuccessfulResponseException

import scala.concurrent.Future

/**
 * Helpers that turn a proxy URI into the text sent in the aws_proxy header.
 */
object RestAwsClient {

  /**
   * java.net.URI reports -1 when no port was given, so only a positive port is rendered. A port of
   * 3128 gives ":3128", and a missing port gives "".
   */
  def validPort(uri: URI) = if (uri.getPort > 0) s":${uri.getPort}" else ""

  /**
   * Keeps only scheme, host and port, so any user info, path or query in the URI is dropped.
   * Scheme "http", host "h" and port 8080 give "http" + "://" + "h" + ":8080", and without a port
   * the string ends after the host.
   */
  def asUrl(uri: URI) = s"${uri.getScheme}://${uri.getHost}${validPort(uri)}"
}

/**
 * Needs an implicit ActorSystem, which runs sendReceive and supplies the dispatcher for every
 * Future here, and SimplicatorSettings, whose uri is the base of every request. Within this class
 * the optional proxy is only ever sent as the aws_proxy header value; no connection is routed
 * through it here. With the default None, that header is sent as an empty string.
 */
class RestAwsClient(val auditService: AuditService)
    (implicit val system: ActorSystem, val settings: SimplicatorSettings, proxy: Option[URI] = None)
  extends AwsProtocol with RestClient with AuditSupport {

  import com.soltevo.oncloud.simplicator.client.aws.RestAwsClient._
  import system.dispatcher

  /**
   * Builds the suffix of the audit description: "with filter" when a filter is given, otherwise
   * "". The filter's key and value never appear in the description. With no filter, the
   * description keeps a trailing space after "Interfaces".
   */
  val fNetworkInterfaces = (filter: Option[Filter]) => filter.map(f => "with filter").getOrElse("")
  /**
   * Same suffix rule as fNetworkInterfaces, used for the instance listing's audit description.
   */
  val fInstances = (filter: Option[Filter]) => filter.map(f => "with filter").getOrElse("")

  /** Credential headers without the proxy header; called with empty credentials where none are needed */

  val addAwsCredentials = (credentials: AwsCredentials, region: String) => {
    // Request transformers chained with ~> are applied in order, so all three headers are added
    // before sending. Empty strings still produce headers, just with empty values.
    addHeader("aws_region", region) ~>
      addHeader("aws_access_key", credentials.accessKey) ~>
      addHeader("aws_secret_key", credentials.secretKey)
  }

  /**
   * Adds the same three headers plus aws_proxy. The proxy value is read from the class-level
   * implicit proxy through asUrl, and is the empty string when it is None.
   */
  val addAwsCredentialsAndProxy = (credentials: AwsCredentials, region: String, p: Option[URI]) => {
    addHeader("aws_region", region) ~>
      addHeader("aws_access_key", credentials.accessKey) ~>
      addHeader("aws_secret_key", credentials.secretKey) ~>
      addHeader("aws_proxy", proxy.map(asUrl).getOrElse(""))
  }

  /**
   * Runs without audit and sends empty credentials and region, so it can be called before any
   * account is known. No aws_proxy header is sent.
   */
  def regions(): Future[Seq[String]] = {
    // spray's unmarshal fails the Future with UnsuccessfulResponseException when the status is not
    // a success. That exception is what the Option lookups below match on to detect a 404.
    val pipeline = (addAwsCredentials(AwsCredentials("", ""), "")) ~> sendReceive ~> unmarshal[Seq[String]]
    pipeline {
      // withPath replaces any path already on settings.uri with this one.
      Get(settings.uri.withPath(Path("/aws/regions")))
    } handleErrors
  }

  /**
   * The audit label is a fixed description, with no extra name-value pairs because the request
   * carries nothing beyond the headers.
   */
  def availabilityZones(credentials: AwsCredentials, region: String): Future[Seq[String]] = audit(region, "Describe Availability Zones") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[String]]

    pipeline {
      Get(settings.uri.withPath(Path("/aws/availability_zones")))
    } handleErrors
  }

  /**
   * The reply body is unmarshalled as a single String.
   */
  def accountId(credentials: AwsCredentials, region: String): Future[String] = audit(region, "Describe Account Id") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]

    pipeline {
      Get(settings.uri.withPath(Path("/aws/account")))
    } handleErrors
  }

  def subnets(credentials: AwsCredentials, region: String): Future[Seq[Subnet]] = audit(region, "Describe Subnets") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Subnet]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/subnets")))
    } handleErrors
  }

  /**
   * The subnet id is passed to audit as an "id" pair and appended to the path as one segment.
   */
  def subnet(credentials: AwsCredentials, region: String, subnetId: String): Future[Option[Subnet]] = audit(region, "Describe Subnet", "id" -> subnetId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Option[Subnet]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/subnets") / subnetId))
    } recoverWith {
      // This recoverWith sits before handleErrors, so a 404 becomes a successful None. Any other
      // status or failure still reaches handleErrors unchanged.
      case e: UnsuccessfulResponseException if e.response.status == NotFound => Future(None)
    } handleErrors
  }

  def routeTables(credentials: AwsCredentials, region: String): Future[Seq[RouteTable]] = audit(region, "Describe Route Tables") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[RouteTable]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/route_tables")))
    } handleErrors
  }

  def connections(credentials: AwsCredentials, region: String): Future[Seq[ConnectionResponse]] = audit(region, "Describe Connections") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[ConnectionResponse]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/connections")))
    } handleErrors
  }

  /**
   * The audit description gains "with filter" only when a filter is present.
   */
  def networkInterfaces(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[NetworkInterface]] = audit(region, s"Describe Network Interfaces ${fNetworkInterfaces(filter)}") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[NetworkInterface]]

    // Both branches hit the same path. A filter only adds query parameters, and only one key/value
    // pair can be sent per call.
    filter match {
      case Some(filterValue) =>
        pipeline {
          // The filter becomes the query "key" and "value". A filter with key k and value v gives
          // "?key=k&value=v".
          Get(settings.uri.withPath(Path("/aws/network_interfaces")).withQuery("key" -> filterValue.key, "value" -> filterValue.value))
        } handleErrors
      case None =>
        pipeline {
          Get(settings.uri.withPath(Path("/aws/network_interfaces")))
        } handleErrors
    }
  }

  /**
   * No result type is declared, and the reply is unmarshalled as Any, so callers get no typed
   * value back. The whole request object, not a description string, is handed to audit.
   */
  def createTags(credentials: AwsCredentials, region: String, createTagsRequest: CreateTagsRequest) = audit(region, createTagsRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Any]
    pipeline {
      // The request object is marshalled as the JSON body through the implicits imported from
      // JsonProtocol.
      Post(settings.uri.withPath(Path("/aws/tags")), createTagsRequest)
    } handleErrors
  }

  def internetGateways(credentials: AwsCredentials, region: String): Future[Seq[InternetGateway]] = audit(region, "Describe Internet Gateways") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[InternetGateway]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/internet_gateways")))
    } handleErrors
  }

  def keyPairs(credentials: AwsCredentials, region: String): Future[Seq[KeyPair]] = audit(region, "Describe Key Pairs") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[KeyPair]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/key_pairs")))
    } handleErrors
  }

  /**
   * A missing DHCP options set comes back as None rather than a failure, by the same 404 rule as
   * subnet.
   */
  def dhcpOptions(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Option[DhcpOptions]] = audit(region, "Describe DHCP Options", "dhcpOptionsId" -> dhcpOptionsId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Option[DhcpOptions]]

    pipeline {
      Get(settings.uri.withPath(Path("/aws/dhcp_options") / dhcpOptionsId))
    } recoverWith {
      case e: UnsuccessfulResponseException if e.response.status == NotFound => Future(None)
    } handleErrors
  }

  def securityGroups(credentials: AwsCredentials, region: String): Future[Seq[SecurityGroup]] = audit(region, "Describe Security Groups") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[SecurityGroup]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/security_groups")))
    } handleErrors
  }

  /**
   * securityGroupId is taken from the request to build the path, and the same request is also sent
   * whole as the body.
   */
  def authorizeSecurityGroupIngress(credentials: AwsCredentials, region: String, authorizeSecurityIngressRequest: AuthorizeSecurityGroupRequest): Future[String] = audit(region, authorizeSecurityIngressRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/security_groups") / authorizeSecurityIngressRequest.securityGroupId / "authorizeIngress"),
        authorizeSecurityIngressRequest)
    } handleErrors
  }

  def createSecurityGroup(credentials: AwsCredentials, region: String, createSecurityGroupRequest: CreateSecurityGroupRequest): Future[String] = audit(region, createSecurityGroupRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/security_groups")), createSecurityGroupRequest)
    } handleErrors
  }

  def createSnapshot(credentials: AwsCredentials, region: String, createSnapshotRequest: CreateSnapshotRequest): Future[String] = audit(region, createSnapshotRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/snapshots")), createSnapshotRequest)
    } handleErrors
  }

  /**
   * Only volumeId from the request is sent, as the volume_id query parameter. A GET here carries
   * no body.
   */
  def snapshots(credentials: AwsCredentials, region: String, snapshotsRequest: DescribeSnapshotsRequest): Future[Seq[Snapshot]] = audit(region, snapshotsRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Snapshot]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/snapshots")).withQuery("volume_id" -> snapshotsRequest.volumeId))
    } handleErrors
  }

  /**
   * The snapshot id is both the last path segment and the "snapshotId" audit pair.
   */
  def deleteSnapshot(credentials: AwsCredentials, region: String, snapshotId: String): Future[String] = audit(region, "Delete Snapshot", "snapshotId" -> snapshotId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/snapshots") / snapshotId))
    } handleErrors
  }

  /**
   * Unlike networkInterfaces and instances, the audit description is the same whether or not a
   * filter is given.
   */
  def ebsVolumes(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[Volume]] = audit(region, "Describe Ebs Volumes") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Volume]]

    filter match {
      case Some(filterValue) =>
        pipeline {
          Get(settings.uri.withPath(Path("/aws/volumes")).withQuery("key" -> filterValue.key, "value" -> filterValue.value))
        } handleErrors
      case None =>
        pipeline {
          Get(settings.uri.withPath(Path("/aws/volumes")))
        } handleErrors
    }
  }

  def createEbsVolume(credentials: AwsCredentials, region: String, createVolumeRequest: CreateEbsVolumeRequest): Future[String] = audit(region, createVolumeRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/volumes")), createVolumeRequest)
    } handleErrors
  }

  /**
   * The declared result is Future[Any] even though the body is unmarshalled as a String.
   */
  def deleteEbsVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[Any] = audit(region, "Delete Ebs Volume", "volumeId" -> volumeId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/volumes") / volumeId))
    } handleErrors
  }

  /**
   * PUT to /aws/volumes/{volumeId}/attach, with the volume id read from the request that also
   * forms the body.
   */
  def attachEbsVolume(credentials: AwsCredentials, region: String, attachVolumeRequest: AttachEbsVolumeRequest): Future[String] = audit(region, attachVolumeRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/volumes") / attachVolumeRequest.volumeId / "attach"), attachVolumeRequest)
    } handleErrors
  }

  /**
   * Same shape as attachEbsVolume on the detach path. Here the reply is unmarshalled as Any and
   * the result type is inferred.
   */
  def detachEbsVolume(credentials: AwsCredentials, region: String, detachVolumeRequest: DetachEbsVolumeRequest) = audit(region, detachVolumeRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Any]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/volumes") / detachVolumeRequest.volumeId / "detach"), detachVolumeRequest)
    } handleErrors
  }

  /**
   * PUT to /aws/volumes/{volumeId}/modify. The request carries both the volume id and the new
   * policy in its body.
   */
  def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String, modifyVolumeDeletionPolicyRequest: ModifyVolumeDeletionPolicyRequest) = audit(region, modifyVolumeDeletionPolicyRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Any]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/volumes") / modifyVolumeDeletionPolicyRequest.volumeId / "modify"), modifyVolumeDeletionPolicyRequest)
    } handleErrors
  }

  def vpcs(credentials: AwsCredentials, region: String): Future[Seq[Vpc]] = audit(region, "Describe VPCs") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Vpc]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/vpcs")))
    } handleErrors
  }

  /**
   * Unlike its neighbours, this lookup is not wrapped in audit. It still sends the proxy header
   * and maps a 404 to None.
   */
  def vpcById(credentials: AwsCredentials, region: String, vpcId: String): Future[Option[Vpc]] = {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Option[Vpc]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/vpcs") / vpcId))
    } recoverWith {
      case e: UnsuccessfulResponseException if e.response.status == NotFound => Future(None)
    } handleErrors
  }

  def createVpc(credentials: AwsCredentials, region: String, createVpcRequest: CreateVpcRequest): Future[String] = audit(region, createVpcRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/vpcs")), createVpcRequest)
    } handleErrors
  }

  /**
   * The result type is inferred from audit and the Any unmarshaller, so callers should not rely on
   * the reply's content.
   */
  def deleteVpc(credentials: AwsCredentials, region: String, vpcId: String) = audit(region, "Delete Vpc", "vpcId" -> vpcId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Any]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/vpcs") / vpcId))
    } handleErrors
  }

  def vpnGateways(credentials: AwsCredentials, region: String): Future[Seq[VpnGateway]] = audit(region, "Describe VPN Gateways") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[VpnGateway]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/vpn_gateways")))
    } handleErrors
  }

  /**
   * The POST has no body: only the region and credential headers say where to create the gateway.
   */
  def createVpnGateway(credentials: AwsCredentials, region: String) = audit(region, "Create Vpn Gateway") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/vpn_gateways")))
    } handleErrors
  }

  def deleteVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayId: String): Future[Any] = audit(region, "Delete Vpn Gateway", "vpnGatewayId" -> vpnGatewayId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/vpn_gateways") / vpnGatewayId))
    } handleErrors
  }

  /**
   * PUT to the attach path of the gateway named in the request, with the request as body. The
   * reply is unmarshalled as a String.
   */
  def attachVpnGateway(credentials: AwsCredentials, region: String, attachVpnGatewayRequest: AttachVpnGatewayRequest) = audit(region, attachVpnGatewayRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/vpn_gateways") / attachVpnGatewayRequest.vpnGatewayId / "attach"), attachVpnGatewayRequest)
    } handleErrors
  }

  def detachVpnGateway(credentials: AwsCredentials, region: String, detachVpnGatewayRequest: DetachVpnGatewayRequest) = audit(region, detachVpnGatewayRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/vpn_gateways") / detachVpnGatewayRequest.vpnGatewayId / "detach"), detachVpnGatewayRequest)
    } handleErrors
  }

  def virtualInterfaces(credentials: AwsCredentials, region: String): Future[Seq[VirtualInterface]] = audit(region, "Describe Virtual Interfaces") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[VirtualInterface]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/virtual_interfaces")))
    } handleErrors
  }

  /**
   * The request is posted as the body to the collection path, and the reply is read as a String.
   */
  def allocateVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceRequest: VirtualInterfaceRequest) = audit(region, virtualInterfaceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/virtual_interfaces")), virtualInterfaceRequest)
    } handleErrors
  }

  /**
   * The interface id is both the path segment and the "virtualInterfaceId" audit pair.
   */
  def deleteVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceId: String) = audit(region, "Delete Virtual Interface", "virtualInterfaceId" -> virtualInterfaceId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/virtual_interfaces") / virtualInterfaceId))
    } handleErrors
  }

  /**
   * PUT to /aws/virtual_interfaces/{id}/confirm, with the id taken from the request.
   */
  def confirmPrivateVirtualInterface(credentials: AwsCredentials, region: String, confirmVirtualInterfaceRequest: ConfirmVirtualInterfaceRequest) = audit(region, confirmVirtualInterfaceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/virtual_interfaces") / confirmVirtualInterfaceRequest.virtualInterfaceId / "confirm"), confirmVirtualInterfaceRequest)
    } handleErrors
  }

  def createStack(credentials: AwsCredentials, region: String, createStackRequest: CreateStackRequest): Future[String] = audit(region, createStackRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/stacks")), createStackRequest)
    } handleErrors
  }

  def stacks(credentials: AwsCredentials, region: String): Future[Seq[Stack]] = audit(region, "Describe Stacks") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Stack]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/stacks")))
    } handleErrors
  }

  /**
   * The argument may be a name or an id. It becomes one path segment, and its audit pair is
   * labelled "name" in either case. A 404 yields None.
   */
  def stack(credentials: AwsCredentials, region: String, nameOrId: String): Future[Option[Stack]] = audit(region, "Describe Stack", "name" -> nameOrId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Option[Stack]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/stacks") / nameOrId))
    } recoverWith {
      case e: UnsuccessfulResponseException if e.response.status == NotFound => Future(None)
    } handleErrors
  }

  /**
   * The stack name is both the last path segment of the DELETE and the audit pair.
   */
  def deleteStack(credentials: AwsCredentials, region: String, name: String): Future[String] = audit(region, "Delete Stack", "name" -> name) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Delete(settings.uri.withPath(Path("/aws/stacks") / name))
    } handleErrors
  }

  /**
   * Events are fetched from a sub-path of the named stack. A missing stack is not turned into None
   * here, so a 404 fails the Future.
   */
  def stackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]] = audit(region, "Describe Stack Events", "name" -> stackName) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[StackEvent]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/stacks") / stackName / "events"))
    } handleErrors
  }

  /**
   * Same filter handling as networkInterfaces, with the audit description built by fInstances.
   */
  def instances(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[Instance]] = audit(region, s"Describe Instances ${fInstances(filter)}") {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[Instance]]

    filter match {
      case Some(filterValue) =>
        pipeline {
          Get(settings.uri.withPath(Path("/aws/instances")).withQuery("key" -> filterValue.key, "value" -> filterValue.value))
        } handleErrors
      case None =>
        pipeline {
          Get(settings.uri.withPath(Path("/aws/instances")))
        } handleErrors
    }
  }

  /**
   * Only instanceId from the request goes into the path, and the GET sends no body. The whole
   * request is still what audit receives.
   */
  def instanceStatus(credentials: AwsCredentials, region: String, instanceStatusRequest: DescribeInstanceStatusRequest): Future[InstanceStatusResponse] = audit(region, instanceStatusRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[InstanceStatusResponse]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/instances") / instanceStatusRequest.instanceId / "status"))
    } handleErrors
  }

  /**
   * PUT to the stop path of the instance named in the request, with the request also sent as the
   * body.
   */
  def stopInstance(credentials: AwsCredentials, region: String, stopInstanceRequest: StopInstanceRequest): Future[String] = audit(region, stopInstanceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/instances") / stopInstanceRequest.instanceId / "stop"), stopInstanceRequest)
    } handleErrors

  }

  def startInstance(credentials: AwsCredentials, region: String, startInstanceRequest: StartInstanceRequest): Future[String] = audit(region, startInstanceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/instances") / startInstanceRequest.instanceId / "start"), startInstanceRequest)
    } handleErrors

  }

  /**
   * The instance id appears in the path and as the "instanceId" audit pair. The console output is
   * unmarshalled into InstanceConsoleResponse.
   */
  def instanceConsoleLog(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceConsoleResponse] = audit(region, "Get System Log", "instanceId" -> instanceId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[InstanceConsoleResponse]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/instances") / instanceId / "console_log"))
    } handleErrors
  }

  /**
   * The instance id is read from the policy object, which is also sent whole as the PUT body.
   */
  def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceTerminationPolicy: InstanceTerminationPolicy): Future[String] = audit(region, instanceTerminationPolicy) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/instances") / instanceTerminationPolicy.instanceId / "modify_termination_protection"), instanceTerminationPolicy)
    } handleErrors
  }

  def instanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceTerminationPolicy] = audit(region, "Describe Instance Termination Policy", "instanceId" -> instanceId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[InstanceTerminationPolicy]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/instances") / instanceId / "termination_protection"))
    } handleErrors
  }

  /**
   * Posts to the fixed segment "run" under /aws/instances rather than to an instance id.
   */
  def runInstance(credentials: AwsCredentials, region: String, runInstanceRequest: RunInstanceRequest): Future[String] = audit(region, runInstanceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/instances") / "run"), runInstanceRequest)
    } handleErrors
  }

  /**
   * Posted to /aws/instances/allowed_to_run. The reply is a structured
   * AllowedToRunInstanceResponse rather than a String.
   */
  def allowedToRunInstance(credentials: AwsCredentials, region: String, allowedToRunInstanceRequest: AllowedToRunInstanceRequest): Future[AllowedToRunInstanceResponse] = audit(region, allowedToRunInstanceRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[AllowedToRunInstanceResponse]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/instances") / "allowed_to_run"), allowedToRunInstanceRequest)
    } handleErrors
  }

  /**
   * Termination is a PUT with no body, addressed only by the instance id in the path.
   */
  def terminateInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = audit(region, "Terminate Instance", "instanceId" -> instanceId) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Put(settings.uri.withPath(Path("/aws/instances") / instanceId / "terminate"))
    } handleErrors
  }

  /**
   * The route table id from the request selects the path, and the request is the body.
   */
  def propagateRouteTable(credentials: AwsCredentials, region: String, propagateRouteTableRequest: PropagateRouteTableRequest): Future[String] = audit(region, propagateRouteTableRequest) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[String]
    pipeline {
      Post(settings.uri.withPath(Path("/aws/route_tables") / propagateRouteTableRequest.routeTableId / "propagate"), propagateRouteTableRequest)
    } handleErrors
  }

  /**
   * The bucket name becomes one path segment, so the listing is for that bucket only.
   */
  def s3Objects(credentials: AwsCredentials, region: String, bucketName: String): Future[Seq[S3ObjectInfo]] = audit(region, "List S3 Objects", "bucketName" -> bucketName) {
    val pipeline = addAwsCredentialsAndProxy(credentials, region, proxy) ~> sendReceive ~> unmarshal[Seq[S3ObjectInfo]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/s3") / bucketName))
    } handleErrors
  }

  /**
   * The result is a local temporary file holding the object's bytes. The file is created by this
   * method, so removing it is left to the caller.
   */
  def downloadS3Object(credentials: AwsCredentials, region: String, bucketName: String, key: String): Future[File] = audit(region, "Download S3 Object", "bucketName" -> bucketName, "key" -> key) {
    // HttpClient blocks while it executes and reads, so the whole download runs in a Future on
    // system.dispatcher.
    Future {
      val httpParameters = new BasicHttpParams()
      // A new client is created for each download and shut down in the finally below, so no
      // connections are shared between calls.
      val httpclient = new DefaultHttpClient(httpParameters)
      try {
      // The bucket and the key are appended as two path segments under /aws/s3.
      val uri = settings.uri.withPath(Path("/aws/s3") / bucketName / key).toString
      val httpget = new HttpGet(uri)
      httpget.addHeader("aws_region", region)
      httpget.addHeader("aws_access_key", credentials.accessKey)
      httpget.addHeader("aws_secret_key", credentials.secretKey)
      // These headers are set one by one because this request skips addAwsCredentialsAndProxy. They must
      // match it, including an empty aws_proxy when no proxy is set.
      httpget.addHeader("aws_proxy", proxy.map(asUrl).getOrElse(""))
      // execute blocks until the status line and headers arrive. The body is read afterwards from
      // the entity.
      val response = httpclient.execute(httpget)

      // Any status other than exactly 200 counts as a failure, including other 2xx codes. The
      // response body is read into the exception message.
      if (response.getStatusLine.getStatusCode != 200) {
        throw new SimplicatorException("Request failed: " + response.getStatusLine + ", " + EntityUtils.toString(response.getEntity), None)
      }
      val entity = response.getEntity

      // A response with no entity counts as a failure, and the request URI is reported in the
      // message.
      if (entity != null) {
        using(entity.getContent) {
          inStream =>
            // The temporary file's name is built from "cost", "billing" and the extension that
            // getExtension takes from the key.
            val outputFile = FileUtils.createTempFile("cost", "billing", getExtension(key))
            using (new FileOutputStream(outputFile)) {
              outputStream => {
                // A 1 MiB buffer is reused for every read.
                val buffer = new Array[Byte](1024 * 1024)
                // Each read returns the number of bytes it filled, which may be less than the
                // buffer, and exactly that many are written. The stream stops at -1, end of
                // stream, so a 2.5 MiB body takes at least three reads.
                Stream.continually(inStream.read(buffer)).takeWhile(_ != -1).foreach(outputStream.write(buffer, 0, _))
                // The file becomes the value of both using blocks and so the result of the Future.
                outputFile
              }
            }
        }
      } else {
        throw new SimplicatorException("Empty response: " + uri, None)
      }
      } finally {
        // Runs whether the download succeeded or threw, releasing the client's connections in both
        // cases.
        httpclient.getConnectionManager.shutdown()
      }
    } handleErrors
  }

  /**
   * Like regions, this runs without audit and sends empty credentials, an empty region and no
   * proxy header. A 404 means no identity data and yields None.
   */
  override def identityData(): Future[Option[IdentityData]] = {
    val pipeline = (addAwsCredentials(AwsCredentials("", ""), "")) ~> sendReceive ~> unmarshal[Option[IdentityData]]
    pipeline {
      Get(settings.uri.withPath(Path("/aws/identity_data")))
    }. recoverWith {
      case e: UnsuccessfulResponseException if e.response.status == NotFound => Future(None)
    } handleErrors
  }
}
