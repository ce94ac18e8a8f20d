/*
 * Defines the messages the AWS client exchanges: immutable case classes for requests and described
 * resources, the string-valued state enumerations they carry, and a JsonProtocol object of
 * spray-json formats for each. Most classes mix in the sealed AwsRequest trait, so they form one
 * closed family under AuditableMessage. Each enumeration is a sealed trait of case objects named
 * after the strings AWS reports. Its format writes obj.toString and reads by matching those exact
 * strings. Case-class formats are vals built with jsonFormatN, which take nested formats
 * implicitly, so a val must be declared after every val it relies on.
 */
package com.soltevo.oncloud.simplicator.client.aws

import com.amazonaws.auth.BasicAWSCredentials
import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import scala.concurrent.duration.Duration
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import spray.httpx.SprayJsonSupport
import spray.json._
import spray.json.DefaultJsonProtocol._
import com.soltevo.oncloud.simplicator.client.common.storage._
import spray.http.{ContentTypes, HttpEntity, HttpResponse}

/**
 * Keeps every AWS message and enumeration in one namespace. The wildcard imports bring the state
 * trait names in for field types. Several enumerations share member names such as pending and
 * available, so each format below imports its own enumeration inside its body to make those names
 * resolve to the right object.
 */
object Messages {


  import VpcStates._
  import VpcAttachmentStates._
  import VpnGatewayStates._
  import ResourceStatuses._
  import SubnetStates._
  import RouteStates._

  /**
   * Access key and secret key as plain strings. toAwsCredentials passes both unchanged to the
   * SDK's BasicAWSCredentials and builds a new object on each call. awsCredentialsFormat reads and
   * writes the keys accessKey and secretKey.
   */
  case class AwsCredentials(accessKey: String, secretKey: String) {
    def toAwsCredentials: BasicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey)
  }


  /**
   * Ties a VPC id to one attachment state. VpnGateway and InternetGateway hold lists of these, so
   * vpcAttachmentFormat has to be declared above vpnGatewayFormat and
   * internetGatewayRequestFormat.
   */
  case class VpcAttachment(vpcId: String, state: VpcAttachmentState) extends AwsRequest

  /**
   * The interface state is kept as a raw String rather than an enumeration, so any value the
   * service reports is accepted. virtualGatewayId is the only Option: spray-json reads a missing
   * key as None and leaves the key out when writing None.
   */
  case class VirtualInterface(virtualInterfaceId: String, vlan: Int, virtualInterfaceState: String,
                              virtualGatewayId: Option[String], amazonAddress: String, customerAddress: String,
                              virtualInterfaceType: String, connectionId: String) extends AwsRequest

  /**
   * jsonFormat6 takes JSON keys from the constructor parameter names, so the flag appears as
   * default_ in JSON, underscore included. Renaming any field here changes the wire format. tags
   * is written as a JSON object of string pairs.
   */
  case class Vpc(vpcId: String, state: VpcState, cidrBlock: String, tags: Map[String, String], default_ : Boolean, dhcpOptionsId: String) extends AwsRequest

  /**
   * vpcAttachments lists each VPC link with its own state and may be empty. availabilityZone is an
   * Option and is omitted from written JSON when None.
   */
  case class VpnGateway(vpnGatewayId: String, availabilityZone: Option[String], state: VpnGatewayState, vpcAttachments: Seq[VpcAttachment], tags: Map[String, String]) extends AwsRequest

  /**
   * resourceStatus accepts only the twelve ResourceStatus strings, a subset of the seventeen
   * StackStatus strings. An event carrying, say, UPDATE_ROLLBACK_IN_PROGRESS therefore fails to
   * read with IllegalArgumentException.
   */
  case class StackEvent(physicalResourceId: String, resourceType: String, resourceStatus: ResourceStatus, resourceStatusReason: String) extends AwsRequest

  /**
   * availableIps is a count held as an Int; state accepts only pending and available.
   */
  case class Subnet(subnetId: String, state: SubnetState, vpcId: String, cidrBlock: String, availabilityZone: String, tags: Map[String, String], availableIps: Int) extends AwsRequest

  /**
   * gatewayId is an Option, None when the key is missing. state must be blackhole or active, or
   * reading fails.
   */
  case class Route(gatewayId: Option[String], destinationCidrBlock: String, state: RouteState) extends AwsRequest

  /**
   * associations and propagatingVgws hold ids only, while routes embeds whole Route values, so
   * routeFormat must be declared above routeTableFormat. isMainTable is its own flag and is not
   * derived from associations.
   */
  case class RouteTable(routeTableId: String, vpcId: String, associations: Seq[String], propagatingVgws: Seq[String], tags: Map[String, String], routes: Seq[Route], isMainTable: Boolean) extends AwsRequest

  case class PropagateRouteTableRequest(routeTableId: String, vgwId: String) extends AwsRequest

  /**
   * fromPort and toPort bound a port range, and ipRanges lists ranges as strings. The same type
   * fills both rule lists of SecurityGroup and the list in AuthorizeSecurityGroupRequest, so
   * ipPermissionFormat must precede both of their formats.
   */
  case class IpPermission(ipProtocol: String, fromPort: Int, toPort: Int, ipRanges: Seq[String]) extends AwsRequest

  /**
   * vpcId is an Option. Ingress rules sit in ipPermissions and egress rules in
   * ipPermissionsEgress; either list may be empty.
   */
  case class SecurityGroup(securityGroupId: String, description: String, vpcId: Option[String], ipPermissions: Seq[IpPermission], ipPermissionsEgress: Seq[IpPermission], tags: Map[String, String], name: String) extends AwsRequest

  import ProductCodeTypes.ProductCodeType
  import StackStatuses.StackStatus

  /**
   * Sealed, so every subtype is declared in this file and the compiler can check a match on
   * AwsRequest for missing cases. Its sole parent is AuditableMessage.
   */
  sealed trait AwsRequest extends AuditableMessage

  case class CreateSecurityGroupRequest(name: String, vpcId: String, description: String) extends AwsRequest

  /**
   * Pairs a group id with the IpPermission rules for it. An empty list is still a valid message as
   * far as the format is concerned.
   */
  case class AuthorizeSecurityGroupRequest(securityGroupId: String, ipPermissions: Seq[IpPermission]) extends AwsRequest

  /**
   * Snapshot of a stack. status uses the seventeen StackStatus values, outputs and parameters are
   * string maps, and creationTime stays a raw String.
   */
  case class Stack(id: String,
                   name: String,
                   description: String,
                   status: StackStatus,
                   stackStatusReason: String,
                   outputs: Map[String,String],
                   creationTime:String,
                   parameters: Map[String,String])  extends AwsRequest{

    /**
     * Looks up the output keyed exactly InstanceId. The lookup is case-sensitive and gives None
     * when the stack has no such output.
     */
    def instanceId : Option[String] = outputs.get("InstanceId")
    /**
     * Same lookup for the ClusterMgmtIpAddress output, returning None when that key is absent.
     */
    def clusterMgmtIpAddress : Option[String] = outputs.get("ClusterMgmtIpAddress")

  }

  /**
   * All seven fields are required when reading. asn and vlan are Ints, and the two address fields
   * are kept as strings in whatever notation they arrive.
   */
  case class VirtualInterfaceRequest(accountId: String,
                                     connectionId: String,
                                     asn: Int,
                                     authKey : String,
                                     vlan: Int,
                                     amazonAddress: String,
                                     customerAddress : String) extends AwsRequest


  /**
   * Locates one object by bucket and key, with lastModified carried as a Long.
   */
  case class S3ObjectInfo(bucketName: String,
                          key: String, lastModified: Long) extends AwsRequest


  case class ConfirmVirtualInterfaceRequest(virtualInterfaceId: String, virtualGatewayId: String) extends AwsRequest

  /**
   * timeout goes through durationFormat: Some(30.minutes) is written as
   * {"length":30,"unit":"minutes"}, and None is left out. parameters maps template parameter names
   * to values, and disableRollback is required.
   */
  case class CreateStackRequest(name: String,
                                template: String,
                                parameters: Map[String,String],
                                timeout: Option[Duration],
                                disableRollback: Boolean) extends AwsRequest

 /**
  * Optional fields (name, public address and DNS name, devices) read as None when their keys are
  * missing, and devices also defaults to None when the class is built in code. The helpers below
  * look only at tags and state, so each is a pure lookup.
  */
 case class Instance(instanceId:String,
                     name: Option[String],
                     vpcId:String ,
                     state:InstanceStates.InstanceState,
                     instanceType:String,
                     imageId:String,
                     publicIpAddress : Option[String] ,
                     privateIpAddress: String ,
                     publicDnsName:Option[String] ,
                     privateDnsName: String,
                     subnetId:String ,
                     productCodes: Seq[ProductCode],
                     tags : Map[String,String],
                     devices : Option[Seq[String]]=None
                    ) extends AwsRequest {

        /**
         * True only when some tag has key exactly Name and value exactly the fixed support marker.
         * Both comparisons are case-sensitive, so a value differing only in letter case gives
         * false.
         */
        def isSupportInstance= {
              (tags exists {case (key, value)=> key=="Name" && value=="NetApp-Support"})
        }

        /**
         * Reads the aws:cloudformation:stack-name tag, which AWS puts on resources a stack
         * creates. Gives None when the instance carries no such tag.
         */
        def stackName : Option[String] = tags.get("aws:cloudformation:stack-name")

        /**
         * Value of the WorkingEnvironmentId tag, or None when the tag is absent.
         */
        def workingEnvironmentPublicId : Option[String] =  tags.get("WorkingEnvironmentId")

        /**
         * Only checks that some tag key equals WorkingEnvironment; the tag's value is ignored.
         */
        def isVsaInstance = tags.keys.exists(_=="WorkingEnvironment")

        /**
         * Compares with the running case object, so pending, stopping and every other state give
         * false.
         */
        def running =  state == InstanceStates.running
  }


  /**
   * productCodeType must read as devpay or marketplace; any other string fails the whole Instance
   * it belongs to.
   */
  case class ProductCode(productCodeId:String , productCodeType:ProductCodeType)

  case class DescribeInstanceStatusRequest(instanceId: String) extends AwsRequest
  /**
   * Not an AwsRequest. status is the lifecycle state, while instanceStatus and systemStatus are
   * separate InstanceStatus values, each one of ok, impaired, insufficient-data, not-applicable or
   * initializing.
   */
  case class InstanceStatusResponse(instanceId: String, status: InstanceStates.InstanceState,
                                    instanceStatus: InstanceStatuses.InstanceStatus,
                                    systemStatus: InstanceStatuses.InstanceStatus)

  /**
   * The start and stop requests carry only the instance id and have one-field formats.
   */
  case class StopInstanceRequest(instanceId: String) extends AwsRequest
  case class StartInstanceRequest(instanceId: String) extends AwsRequest


  /**
   * instanceId and deviceNumber are Options, read as None when missing. privateIpAddresses embeds
   * PrivateIpAddress values, whose format is declared above networkInterfaceFormat.
   */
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

  /**
   * isPrimary marks which of an interface's addresses is its primary one.
   */
  case class PrivateIpAddress(privateIpAddress: String,
                              isPrimary: Boolean) extends AwsRequest

  /**
   * size is a Capacity, read through the capacityFormat imported from the zapi protocol, and
   * attachment holds at most one VolumeAttachment. volumeType is a raw String here, unlike the
   * VolumeType enumeration used when creating a volume.
   */
  case class Volume(volumeId: String,
                    size: Capacity,
                    state: VolumeStates.VolumeState,
                    attachment: Option[VolumeAttachment],
                    tags: Map[String, String],
                    volumeType: String,
                    encrypted: Boolean) extends AwsRequest

  /**
   * state is one of five values, busy among them; device is the device name the volume is attached
   * under.
   */
  case class VolumeAttachment(instanceId: String,
                              state: VolumeAttachmentStates.VolumeAttachmentState,
                              device: String) extends AwsRequest

  /**
   * volumeType is written as standard, io1 or gp2, and size uses the shared Capacity format.
   * availabilityZone and encrypted are required fields.
   */
  case class CreateEbsVolumeRequest(size: Capacity,
                                    availabilityZone: String,
                                    volumeType: VolumeTypes.VolumeType,
                                    encrypted: Boolean) extends AwsRequest

  /**
   * Attach and detach take the same three ids, so both formats have the same JSON shape.
   */
  case class AttachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  case class DetachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  /**
   * Pairs a list of resource ids with one tag map; both may be empty as far as the format is
   * concerned.
   */
  case class CreateTagsRequest(resourceIds: Seq[String], tags: Map[String, String]) extends AwsRequest

  case class CreateVpcRequest(cidrBlock: String) extends AwsRequest

  case class CreateSnapshotRequest(volumeId: String) extends AwsRequest

  /**
   * deleteOnInstanceTermination is the flag to set for the volume mapped at deviceName on
   * instanceId. All four fields are required.
   */
  case class ModifyVolumeDeletionPolicyRequest(instanceId: String, volumeId: String, deviceName: String, deleteOnInstanceTermination: Boolean) extends AwsRequest

  case class DescribeSnapshotsRequest(volumeId: String) extends AwsRequest

  /**
   * A snapshot's tags are written as a JSON object of string pairs.
   */
  case class Snapshot(snapshotId: String, volumeId: String, tags: Map[String, String]) extends AwsRequest

  /**
   * Takes the same two ids as DetachVpnGatewayRequest, so the two formats share one JSON shape.
   */
  case class AttachVpnGatewayRequest(vpnGatewayId: String, vpcId: String) extends AwsRequest


  /**
   * Detaches the specified VPN gateway from the specified VPC.
   */
  case class DetachVpnGatewayRequest(vpnGatewayId: String, vpcId: String) extends AwsRequest

  /**
   * timeStamp and output are kept as plain strings, just as they arrive.
   */
  case class InstanceConsoleResponse(instanceId: String, timeStamp: String, output: String) extends AwsRequest

  /**
   * Not an AwsRequest, though it still has a format. Its vpcAttachments reuse VpcAttachment and so
   * depend on vpcAttachmentFormat being declared first.
   */
  case class InternetGateway(internetGatewayId: String, vpcAttachments: Seq[VpcAttachment],
                             tags: Map[String, String])

  /**
   * Pairs an instance id with its disableApiTermination flag.
   */
  case class InstanceTerminationPolicy(instanceId: String, disableApiTermination: Boolean) extends AwsRequest

  /**
   * state takes eight values, from ordering to rejected; bandwidth and location are kept as raw
   * strings.
   */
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

  /**
   * Holds only a key pair name; keyPairFormat reads and writes a JSON object with the single key
   * name.
   */
  case class KeyPair(name: String)

  /**
   * One launch names exactly one subnet and one security group. userData is passed as a String
   * exactly as given.
   */
  case class RunInstanceRequest(instanceType: String, imageId: String, keyName: String, userData: String,
                                subnetId: String, securityGroupId: String) extends AwsRequest

  /**
   * configurations maps each option key to a list of values; for example, a key with two servers
   * maps to a two-element List.
   */
  case class DhcpOptions(dhcpOptionsId: String, configurations: Map[String, List[String]],
                         tags: Map[String, String]) extends AwsRequest

  /**
   * Takes the instance type, image and subnet of a planned launch, a subset of
   * RunInstanceRequest's fields.
   */
  case class AllowedToRunInstanceRequest(instanceType: String, imageId: String, subnetId: String)
    extends AwsRequest

  /**
   * failureInfo is an Option: None is omitted when written, and a missing key reads as None.
   */
  case class AllowedToRunInstanceResponse(failureInfo: Option[String]) extends AwsRequest

  /**
   * Enumeration of volume types.
   */
  object VolumeTypes {

    /**
     * Each case object is named after its JSON string, so toString gives exactly what
     * VolumeTypeFormat writes and reads.
     */
    sealed trait VolumeType

    case object standard extends VolumeType

    case object io1 extends VolumeType

    case object gp2 extends VolumeType

  }

  /**
   * Enumeration of VPC states.
   */
  object VpcStates {

    /**
     * Only pending and available. The same names recur in SubnetStates, VpnGatewayStates and
     * others, kept apart by their enclosing objects.
     */
    sealed trait VpcState

    case object pending extends VpcState

    case object available extends VpcState

  }

  object RouteStates {

    /**
     * blackhole and active are the only route states RouteStateFormat accepts.
     */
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

    /**
     * Five states: besides the four attaching and detaching stages, available is accepted as well.
     */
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

  object VolumeStates {

    sealed trait VolumeState

    case object creating extends VolumeState

    case object available extends VolumeState

    /**
     * The hyphen requires backquotes, and toString still yields in-use, matching the string
     * VolumeStateFormat reads.
     */
    case object `in-use` extends VolumeState

    case object deleting extends VolumeState

    case object deleted extends VolumeState

    case object error extends VolumeState

  }

  object VolumeAttachmentStates {

    sealed trait VolumeAttachmentState

    case object attaching extends VolumeAttachmentState

    case object attached extends VolumeAttachmentState

    case object detaching extends VolumeAttachmentState

    case object detached extends VolumeAttachmentState

    /**
     * busy is the fifth attachment state, in addition to the four attach and detach stages.
     */
    case object busy extends VolumeAttachmentState

  }

  object InstanceStates {

    /**
     * Seven states. The hyphenated names shutting-down and not-found are backquoted so their
     * toString equals the JSON string.
     */
    sealed trait InstanceState

    case object pending extends InstanceState

    case object running extends InstanceState

    case object `shutting-down` extends InstanceState

    case object terminated extends InstanceState

    case object stopping extends InstanceState

    case object stopped extends InstanceState

    case object `not-found` extends InstanceState

  }

  object InstanceStatuses {

    /**
     * Five status values shared by both status fields of InstanceStatusResponse; the hyphenated
     * ones are backquoted.
     */
    sealed trait InstanceStatus

    case object ok extends InstanceStatus

    case object impaired extends InstanceStatus

    case object `insufficient-data` extends InstanceStatus

    case object `not-applicable` extends InstanceStatus

    case object initializing extends InstanceStatus

  }

  object NetworkInterfaceStatuses {

    /**
     * Four statuses; in-use is backquoted for its hyphen.
     */
    sealed trait NetworkInterfaceStatus

    case object available extends NetworkInterfaceStatus

    case object attaching extends NetworkInterfaceStatus

    case object `in-use` extends NetworkInterfaceStatus

    case object detaching extends NetworkInterfaceStatus

  }

  object ConnectionStates {

    /**
     * Eight connection states; ConnectionStateFormat accepts exactly these names.
     */
    sealed trait ConnectionState

    case object ordering extends ConnectionState

    case object requested extends ConnectionState

    case object pending extends ConnectionState

    case object available extends ConnectionState

    case object down extends ConnectionState

    case object deleting extends ConnectionState

    case object deleted extends ConnectionState

    case object rejected extends ConnectionState

  }

  object ResourceStatuses {

    /**
     * Twelve statuses covering create, delete, update and rollback, each in progress, failed or
     * complete.
     */
    sealed trait ResourceStatus

    case object CREATE_IN_PROGRESS extends ResourceStatus

    case object CREATE_FAILED extends ResourceStatus

    case object CREATE_COMPLETE extends ResourceStatus

    case object DELETE_IN_PROGRESS extends ResourceStatus

    case object DELETE_FAILED extends ResourceStatus

    case object DELETE_COMPLETE extends ResourceStatus

    case object UPDATE_IN_PROGRESS extends ResourceStatus

    case object UPDATE_FAILED extends ResourceStatus

    case object UPDATE_COMPLETE extends ResourceStatus

    case object ROLLBACK_IN_PROGRESS extends ResourceStatus

    case object ROLLBACK_FAILED extends ResourceStatus

    case object ROLLBACK_COMPLETE extends ResourceStatus

  }

  object StackStatuses {

    /**
     * The twelve ResourceStatus names plus five update-cleanup and update-rollback states,
     * seventeen in all. It is kept as a separate type, so ResourceStatusFormat rejects those five
     * extra names.
     */
    sealed trait StackStatus

    case object CREATE_IN_PROGRESS extends StackStatus

    case object CREATE_FAILED extends StackStatus

    case object CREATE_COMPLETE extends StackStatus

    case object DELETE_IN_PROGRESS extends StackStatus

    case object DELETE_FAILED extends StackStatus

    case object DELETE_COMPLETE extends StackStatus

    case object UPDATE_IN_PROGRESS extends StackStatus

    case object UPDATE_FAILED extends StackStatus

    case object UPDATE_COMPLETE extends StackStatus

    case object ROLLBACK_IN_PROGRESS extends StackStatus

    case object ROLLBACK_FAILED extends StackStatus

    case object ROLLBACK_COMPLETE extends StackStatus

    case object UPDATE_COMPLETE_CLEANUP_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_FAILED extends StackStatus

    case object UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_COMPLETE extends StackStatus

  }

  object ProductCodeTypes {

    /**
     * devpay and marketplace are the only product code types.
     */
    sealed trait ProductCodeType

    case object devpay extends ProductCodeType

    case object marketplace extends ProductCodeType

  }





  // JSON formats that map the AWS state and status strings to their enum values, plus the AwsRequest trait.

  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
    import scala.language.implicitConversions

    // Marks the response body as JSON so that it can be unmarshalled with spray-json.
    implicit def asJson: HttpResponse => HttpResponse = { response =>
      // withEntity keeps status and headers and swaps only the entity. response.entity.data keeps
      // the body bytes unchanged, while the declared type becomes application/json.
      response.withEntity(HttpEntity(ContentTypes.`application/json`, response.entity.data))
    }

    /**
     * Every enumeration format below follows one scheme: write emits obj.toString, and read
     * matches exact strings, throwing IllegalArgumentException for anything else, including
     * non-string JSON. A new case object therefore needs a new read case, and renaming one changes
     * what is written.
     */
    implicit object VpcStateFormat extends spray.json.RootJsonFormat[VpcStates.VpcState] {
      import VpcStates._
      def write(obj: VpcState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VpcState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        // The error is an IllegalArgumentException rather than spray's DeserializationException.
        case _ => throw new IllegalArgumentException(s"Invalid value in VpcState: $json")
      }
    }
    implicit object VolumeTypeFormat extends spray.json.RootJsonFormat[VolumeTypes.VolumeType] {
      import VolumeTypes._
      def write(obj: VolumeType): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeType = json match {
        case spray.json.JsString("standard") => standard
        case spray.json.JsString("io1") => io1
        case spray.json.JsString("gp2") => gp2
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeType: $json")
      }
    }
    implicit object RouteStateFormat extends spray.json.RootJsonFormat[RouteStates.RouteState] {
      import RouteStates._
      def write(obj: RouteState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): RouteState = json match {
        case spray.json.JsString("blackhole") => blackhole
        case spray.json.JsString("active") => active
        case _ => throw new IllegalArgumentException(s"Invalid value in RouteState: $json")
      }
    }
    implicit object SubnetStateFormat extends spray.json.RootJsonFormat[SubnetStates.SubnetState] {
      import SubnetStates._
      def write(obj: SubnetState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): SubnetState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case _ => throw new IllegalArgumentException(s"Invalid value in SubnetState: $json")
      }
    }
    implicit object VolumeStateFormat extends spray.json.RootJsonFormat[VolumeStates.VolumeState] {
      import VolumeStates._
      def write(obj: VolumeState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeState = json match {
        case spray.json.JsString("creating") => creating
        case spray.json.JsString("available") => available
        // Maps the hyphenated string to the backquoted object; the two spellings must stay
        // identical for write and read to round-trip.
        case spray.json.JsString("in-use") => `in-use`
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case spray.json.JsString("error") => error
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeState: $json")
      }
    }
    implicit object StackStatusFormat extends spray.json.RootJsonFormat[StackStatuses.StackStatus] {
      import StackStatuses._
      def write(obj: StackStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): StackStatus = json match {
        case spray.json.JsString("CREATE_IN_PROGRESS") => CREATE_IN_PROGRESS
        case spray.json.JsString("CREATE_FAILED") => CREATE_FAILED
        case spray.json.JsString("CREATE_COMPLETE") => CREATE_COMPLETE
        case spray.json.JsString("DELETE_IN_PROGRESS") => DELETE_IN_PROGRESS
        case spray.json.JsString("DELETE_FAILED") => DELETE_FAILED
        case spray.json.JsString("DELETE_COMPLETE") => DELETE_COMPLETE
        case spray.json.JsString("UPDATE_IN_PROGRESS") => UPDATE_IN_PROGRESS
        case spray.json.JsString("UPDATE_FAILED") => UPDATE_FAILED
        case spray.json.JsString("UPDATE_COMPLETE") => UPDATE_COMPLETE
        case spray.json.JsString("ROLLBACK_IN_PROGRESS") => ROLLBACK_IN_PROGRESS
        case spray.json.JsString("ROLLBACK_FAILED") => ROLLBACK_FAILED
        case spray.json.JsString("ROLLBACK_COMPLETE") => ROLLBACK_COMPLETE
        case spray.json.JsString("UPDATE_COMPLETE_CLEANUP_IN_PROGRESS") => UPDATE_COMPLETE_CLEANUP_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_IN_PROGRESS") => UPDATE_ROLLBACK_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_FAILED") => UPDATE_ROLLBACK_FAILED
        case spray.json.JsString("UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS") => UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_COMPLETE") => UPDATE_ROLLBACK_COMPLETE
        case _ => throw new IllegalArgumentException(s"Invalid value in StackStatus: $json")
      }
    }
    implicit object InstanceStateFormat extends spray.json.RootJsonFormat[InstanceStates.InstanceState] {
      import InstanceStates._
      def write(obj: InstanceState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): InstanceState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("running") => running 
        case spray.json.JsString("shutting-down") => `shutting-down`
        case spray.json.JsString("terminated") => terminated
        case spray.json.JsString("stopping") => stopping
        case spray.json.JsString("stopped") => stopped
        case spray.json.JsString("not-found") => `not-found`
        case _ => throw new IllegalArgumentException(s"Invalid value in InstanceState: $json")
      }
    }
    implicit object InstanceStatusFormat extends spray.json.RootJsonFormat[InstanceStatuses.InstanceStatus] {
      import InstanceStatuses._
      def write(obj: InstanceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): InstanceStatus = json match {
        case spray.json.JsString("ok") => ok
        case spray.json.JsString("impaired") => impaired 
        case spray.json.JsString("insufficient-data") => `insufficient-data`
        case spray.json.JsString("not-applicable") => `not-applicable`
        case spray.json.JsString("initializing") => initializing
        case _ => throw new IllegalArgumentException(s"Invalid value in InstanceStatus: $json")
      }
    }
    implicit object ResourceStatusFormat extends spray.json.RootJsonFormat[ResourceStatuses.ResourceStatus] {
      import ResourceStatuses._
      def write(obj: ResourceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ResourceStatus = json match {
        case spray.json.JsString("CREATE_IN_PROGRESS") => CREATE_IN_PROGRESS
        case spray.json.JsString("CREATE_FAILED") => CREATE_FAILED
        case spray.json.JsString("CREATE_COMPLETE") => CREATE_COMPLETE
        case spray.json.JsString("DELETE_IN_PROGRESS") => DELETE_IN_PROGRESS
        case spray.json.JsString("DELETE_FAILED") => DELETE_FAILED
        case spray.json.JsString("DELETE_COMPLETE") => DELETE_COMPLETE
        case spray.json.JsString("UPDATE_IN_PROGRESS") => UPDATE_IN_PROGRESS
        case spray.json.JsString("UPDATE_FAILED") => UPDATE_FAILED
        case spray.json.JsString("UPDATE_COMPLETE") => UPDATE_COMPLETE
        case spray.json.JsString("ROLLBACK_IN_PROGRESS") => ROLLBACK_IN_PROGRESS
        case spray.json.JsString("ROLLBACK_FAILED") => ROLLBACK_FAILED
        case spray.json.JsString("ROLLBACK_COMPLETE") => ROLLBACK_COMPLETE
        case _ => throw new IllegalArgumentException(s"Invalid value in ResourceState: $json")
      }
    }
    implicit object ProductCodeTypeFormat extends spray.json.RootJsonFormat[ProductCodeTypes.ProductCodeType] {
      import ProductCodeTypes._
      def write(obj: ProductCodeType): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ProductCodeType = json match {
        case spray.json.JsString("devpay") => devpay
        case spray.json.JsString("marketplace") => marketplace
        case _ => throw new IllegalArgumentException(s"Invalid value in ProductCodeType: $json")
      }
    }
    implicit object VpnGatewayStateFormat extends spray.json.RootJsonFormat[VpnGatewayStates.VpnGatewayState] {
      import VpnGatewayStates._
      def write(obj: VpnGatewayState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VpnGatewayState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case _ => throw new IllegalArgumentException(s"Invalid value in VpnGatewayState: $json")
      }
    }
    implicit object ConnectionStateFormat extends spray.json.RootJsonFormat[ConnectionStates.ConnectionState] {
      import ConnectionStates._
      def write(obj: ConnectionState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ConnectionState = json match {
        case spray.json.JsString("ordering") => ordering
        case spray.json.JsString("requested") => requested
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case spray.json.JsString("down") => down
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case spray.json.JsString("rejected") => rejected
        case _ => throw new IllegalArgumentException(s"Invalid value in ConnectionState: $json")
      }
    }
    implicit object VpcAttachmentStateFormat extends spray.json.RootJsonFormat[VpcAttachmentStates.VpcAttachmentState] {
      import VpcAttachmentStates._
      def write(obj: VpcAttachmentState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VpcAttachmentState = json match {
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("attached") => attached
        case spray.json.JsString("detaching") => detaching
        case spray.json.JsString("detached") => detached
        case spray.json.JsString("available") => available
        case _ => throw new IllegalArgumentException(s"Invalid value in VpcAttachmentState: $json")
      }
    }
    implicit object VolumeAttachmentStateFormat extends spray.json.RootJsonFormat[VolumeAttachmentStates.VolumeAttachmentState] {
      import VolumeAttachmentStates._
      def write(obj: VolumeAttachmentState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeAttachmentState = json match {
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("attached") => attached
        case spray.json.JsString("detaching") => detaching
        case spray.json.JsString("detached") => detached
        case spray.json.JsString("busy") => busy
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeAttachmentState: $json")
      }
    }
    implicit object NetworkInterfaceStatusFormat extends spray.json.RootJsonFormat[NetworkInterfaceStatuses.NetworkInterfaceStatus] {
      import NetworkInterfaceStatuses._
      def write(obj: NetworkInterfaceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): NetworkInterfaceStatus = json match {
        case spray.json.JsString("available") => available
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("in-use") => `in-use`
        case spray.json.JsString("detaching") => detaching
        case _ => throw new IllegalArgumentException(s"Invalid value in NetworkInterfaceStatus: $json")
      }
    }
  


  // Envelope object for JSON formatters
    import scala.concurrent.duration.Duration
    import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol.capacityFormat

    // A duration is written as its length and its lower-case time unit
    implicit val durationFormat = new RootJsonFormat[Duration] {
      // Writes length as a number and the time unit name in lower case, so 90 seconds becomes
      // {"length":90,"unit":"seconds"}.
      def write(obj: Duration): JsValue = JsObject(
        "length" -> JsNumber(obj.length),
        "unit" -> JsString(obj.unit.toString.toLowerCase()))

      // asJsObject throws a DeserializationException for non-object JSON. getFields returns only
      // the keys present, so a missing length or unit falls to the error case.
      def read(json: JsValue): Duration = json.asJsObject.getFields("length", "unit") match {
        // Duration(Long, String) parses the unit name, so the lower-case names written above read
        // back: 90 and seconds give 90 seconds. A fractional length is truncated by toLong.
        case Seq(JsNumber(length), JsString(unit)) ⇒ Duration(length.toLong, unit)
        case _                                     ⇒ throw new DeserializationException("Duration expected")
      }
    }

    /**
     * The case-class formats from here on are vals initialized top to bottom, and jsonFormatN
     * takes the field formats as implicit arguments at that moment. A val used by a later one must
     * stay above it.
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

    /**
     * jsonFormat14 needs productCodeFormat and InstanceStateFormat. productCodeFormat is the val
     * just above; the state format is an object, so it is ready whenever first used.
     */
    implicit val instanceFormat = jsonFormat14(Instance.apply)

    implicit val instanceStatusResponseFormat = jsonFormat4(InstanceStatusResponse.apply)

    implicit val vpcFormat = jsonFormat6(Vpc.apply)

    implicit val routeFormat = jsonFormat3(Route.apply)

    implicit val routeTableFormat = jsonFormat7(RouteTable.apply)

    implicit val subnetFormat = jsonFormat7(Subnet.apply)

    implicit val volumeAttachmentFormat = jsonFormat3(VolumeAttachment.apply)

    /**
     * Uses volumeAttachmentFormat from the line above and the zapi capacityFormat, whose first use
     * initializes the zapi JsonProtocol object.
     */
    implicit val volumeFormat = jsonFormat7(Volume.apply)

    implicit val vpnGatewayFormat = jsonFormat5(VpnGateway.apply)

    implicit val stackEventFormat = jsonFormat4(StackEvent.apply)

    /**
     * Needs StackStatusFormat for status; the two maps use spray's built-in map format with string
     * keys.
     */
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

    /**
     * IdentityData's three Option fields are omitted when None and read as None when absent.
     */
    implicit val identityDataFormat = jsonFormat14(IdentityData.apply)

    implicit val dhcpOptionsFormat = jsonFormat3(DhcpOptions.apply)
  


  }
}
