/*
 * Defines the request and response messages of the zapi client, the enumerations they carry, and a
 * JsonProtocol object with spray-json formats for each. Requests mix in the sealed ZapiRequest
 * trait, while descriptive types such as Volume or Aggregate stand alone. Enumeration formats map
 * exact strings to case objects and otherwise throw IllegalArgumentException; a few also accept
 * extra spellings or an empty string, and Frequency keeps unknown names. The withName helpers run
 * the matching format's read on a JsString, so each format is the single list of accepted names.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeStates.VolumeState
import com.soltevo.oncloud.simplicator.client.common.storage._
import com.soltevo.oncloud.simplicator.audit._
import spray.httpx.SprayJsonSupport
import spray.json._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Frequencies.Frequency
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LifRoles.LifRole
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LifStatuses.LifStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.NfsStatuses.NfsStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SvmTypes.SvmType

/**
 * Holds every message and enumeration for this client. The VolumeState imported at the top is this
 * object's VolumeStates.VolumeState, not the AWS type of the same name.
 */
object Messages {



  /**
   * Login for one endpoint by ip. toString puts ***** in place of the password, so printing the
   * value hides it; credentialsFormat still reads and writes all three fields.
   */
  case class Credentials(ip: String, userName: String, password: String) {
    override def toString =
      s"[ip=$ip, userName=$userName, password=*****]"
  }

  /**
   * Same masking as Credentials, without the ip. CreateUserRequest embeds this type, so the
   * password stays hidden there too when printed.
   */
  case class SvmCredentials(userName: String, password: String) {
    override def toString =
      s"[userName=$userName, password=*****]"
  }

  /**
   * Describes one volume as reported: sizes and space savings are Capacity values, and state reads
   * through VolumeStateFormat. All fourteen fields are required when reading, since none is an
   * Option.
   */
  case class Volume(name: String,
                    svmName: String,
                    sizeTotal: Capacity,
                    usedSize: Capacity,
                    state: VolumeState,
                    isVserverRoot: Boolean,
                    junctionPath: String,
                    compressionSpaceSaved: Capacity,
                    deduplicationSpaceSaved: Capacity,
                    thinProvisioning: Boolean,
                    snapshotPolicy: String,
                    exportPolicy: String,
                    parentVolumeName: String,
                    aggregateName: String) {
  }

  /**
   * state is a raw String here, not the AggregateStates enumeration, so any reported value is
   * accepted.
   */
  case class Aggregate(name: String,
                       availableCapacity: Capacity,
                       totalCapacity: Capacity,
                       state: String)

  case class ExportPolicy(name: String, svmName: String)

  /**
   * Three-part version held as separate Ints in the order generation, major, minor.
   */
  case class OntapVersion(generation: Int, major: Int, minor: Int)

  /**
   * One rule entry: the policy it belongs to, given by SVM and name, and a single ip.
   */
  case class ExportRule(svmName: String, exportPolicyName: String, ip: String)

  /**
   * The volume requests below identify a volume by its name within one SVM. UnmountVolumeRequest
   * adds a force flag, which is required when reading JSON.
   */
  case class StopVolumeRequest(name: String, svm: String) extends ZapiRequest

  case class UnmountVolumeRequest(name: String, svm: String, force: Boolean) extends ZapiRequest

  case class RemoveVolumeRequest(name: String, svm: String) extends ZapiRequest

  case class GetSvmVolumes(svmName: String) extends ZapiRequest

  /**
   * Pairs an IPspace name with a broadcast domain name, both plain strings.
   */
  case class IpSpaceAndBroadcastDomain(ipSpace: String, broadcastDomain: String)

  /**
   * storageEfficiency is a StorageEfficiencyPreferences value, read through
   * storageEfficiencyFormat, which is declared well above volumeEfficiencyRequestFormat.
   */
  case class VolumeEfficiencyRequest(volumeName: String, svmName: String,
    storageEfficiency: StorageEfficiencyPreferences)
    extends ZapiRequest

  /**
   * Names only the volume and its SVM, with no settings.
   */
  case class EnableVolumeSisRequest(volumeName: String, svmName: String) extends ZapiRequest

  /*
   * Part of object Messages: the ZAPI request messages for
   * SVMs, VLANs, broadcast domains, LIFs and routes.
   * Members used here that other parts declare:
   *   case class Port(...)
   *   object NameServerSwitches
   *   object VolumeSecurityStyles
   *   object LifRoles
   *   object FirewallPolicies
   *   object Protocols
   */



  /**
    * Configures storage efficiency on a volume.
    *
    * @param volumeName  name of the volume.
    * @param svmName     name of the Vserver that contains the volume.
    * @param compression whether compression should be enabled on the volume.
    * @param schedule    the efficiency schedule.
    */
  case class ConfigureVolumeSisRequest(volumeName: String, svmName: String, compression: Boolean, schedule: String = "sun-sat@0") extends ZapiRequest

  /**
    * Represents a Vserver protocol configuration.
    *
    * @param svmName      name of the Vserver.
    * @param protocolName name of the protocol to configure.
    * @param enabled      true to enable and false to disable.
    */
  case class SvmProtocol(svmName: String, protocolName: String, enabled: Boolean) extends ZapiRequest

  /**
    * Request for the list of aggregates.
    */
  case object FindAggregates extends ZapiRequest

  /**
   * The search key is just the vlanId, the same Int a VlanConfiguration carries.
   */
  case class FindVlanConfigurations(vlanId: Int) extends ZapiRequest

  /**
    * Enable the protocols for the given vserver.
    *
    * @param svmName          name of the Vserver.
    * @param allowedProtocols the protocols to enable.
    */
  case class EnableSvmProtocols(svmName: String, allowedProtocols: Seq[Protocols.Protocol]) extends ZapiRequest

  /**
    * A VLAN configured over a physical port.
    *
    * @param vlanId        the vlan identifier.
    * @param interfaceName name of the physical port.
    * @param node          name of the physical node.
    *
    */
  case class VlanConfiguration(vlanId: Int, interfaceName: String, node: String)

  /**
    * Create a VLAN device over a physical port.
    *
    * @param vlanId   the vlan identifier.
    * @param homePort name of the physical port.
    * @param homeNode name of the physical node.
    *
    */
  case class CreateVlanPortRequest(vlanId: Int, homePort: String, homeNode: String) extends ZapiRequest

  /**
    * Associate network ports from the same IPspace to a broadcasting group.
    *
    * @param name    the broadcasting group name.
    * @param ipSpace name of the IPspace that the broadcast domain is part of.
    * @param mtu     the port's data field size in bytes.
    * @param ports   the ports that will be part of the broadcast domain.
    *
    */
  case class CreateBroadcastDomainRequest(name: String, ipSpace: String, mtu: Int, ports: Seq[Port]) extends ZapiRequest

  /**
   * Takes the same name and ipSpace as CreateBroadcastDomainRequest, but neither mtu nor ports.
   */
  case class DeleteBroadcastDomainRequest(name: String, ipSpace: String) extends ZapiRequest

  /**
    * Delete a Vlan port.
    *
    * @param vlanId   the vlan identifier.
    * @param homePort name of the physical port.
    * @param homeNode name of the physical node.
    *
    */
  case class DeleteVlanPortRequest(vlanId: Int, homePort: String, homeNode: String) extends ZapiRequest

  /**
    * Create a new logical interface.
    *
    * @param svmName        name of the Vserver.
    * @param name           logical interface name.
    * @param role           role of the interface.
    * @param homeNode       name of the physical node.
    * @param homePort       port number or name of the physical port.
    * @param ipAddress      an IP address representing either an IPv4 or IPv6 address.
    * @param netmask        netmask length for IPv6 address or a network mask for an IPv4 address.
    * @param firewallPolicy the firewall policy for the interface.
    * @param dataProtocols  the data protocols supported by this interface.
    *
    */
  case class CreateLifRequest(svmName: String, name: String, role: LifRoles.LifRole, homeNode: String,
                              homePort: String, ipAddress: String, netmask: String,
                              firewallPolicy: Option[FirewallPolicies.FirewallPolicy],
                              dataProtocols: Seq[Protocols.Protocol]) extends ZapiRequest

  /**
    * Create a new Vserver.
    *
    * @param svmName                the SVM name.
    * @param rootVolumeAggregate    the SVM's root volume aggregate.
    * @param rootVolume             the SVM's root volume name.
    * @param nameServerSwitch       the name server switch used for name resolution.
    * @param language               the SVM's Language.
    * @param quotaPolicy            the quota policy name.
    * @param rootVolumeSecurityStyle this is the root volume security style.
    * @param snapshotPolicy         the snapshot policy name.
    * @param ipSpace                the name of the IPspace to assign to this Vserver, if any.
    *
    */
  case class CreateSvmRequest(svmName: String, rootVolumeAggregate: String, rootVolume: String,
                              nameServerSwitch: NameServerSwitches.NameServerSwitch, language: String,
                              quotaPolicy: String, rootVolumeSecurityStyle: VolumeSecurityStyles.VolumeSecurityStyle,
                              snapshotPolicy: String, ipSpace: Option[String]) extends ZapiRequest

  /**
    * Set a static route configuration.
    *
    * @param destination the destination of the static route in CIDR notation.
    * @param gateway     the gateway address.
    * @param metric      the metric for this static route.
    * @param svmName     name of the Vserver.
    *
    */
  case class CreateNetworkRouteRequest(destination: String, gateway: String, metric: Option[Int], svmName: String) extends ZapiRequest

  /**
    * Set a static route configuration in a routing group.
    *
    * @param routingGroup the routing group of this route.
    * @param destination  the destination of the static route in CIDR notation.
    * @param gateway      the gateway address.
    * @param metric       the metric for this static route.
    * @param svmName      name of the Vserver.
    *
    */
  case class CreateRoutingGroupRouteRequest(routingGroup: String, destination: String, gateway: String,
                                            metric: Option[Int], svmName: String) extends ZapiRequest


  /**
   * application uses UserApplications, which has no service-processor value, whereas UserResponse
   * uses Applications, which does. An application read from a response may therefore not fit a
   * request.
   */
  case class CreateUserRequest(userCredentials: SvmCredentials,
                               application: UserApplications.UserApplication,
                               authMethod: AuthMethods.AuthMethod,
                               role: String,
                               svmName: String) extends ZapiRequest {
    /**
     * Lists each field by name. userCredentials prints through SvmCredentials.toString, so the
     * password shows as *****.
     */
    override def toString: String = s"[userCredentials=$userCredentials, application=$application, authMethod=$authMethod, role=$role, svmName=$svmName]"
  }

  /**
   * schedules embeds SnapshotPolicySchedule values, so snapshotPolicyScheduleFormat is declared
   * right above snapshotPolicyFormat.
   */
  case class SnapshotPolicy(name: String, schedules: Seq[SnapshotPolicySchedule], description: String)

  /**
   * frequency may be a fixed one or any other name through Frequencies.other; retention is an Int.
   */
  case class SnapshotPolicySchedule(frequency: Frequencies.Frequency, retention: Int)

  object CreateVolumeRequest {
    /**
     * Seven-argument overload for callers without a junction path. It derives one from the name
     * and leaves securityStyle and unixPermissions at their defaults.
     */
    def apply(volumeName: String,
              capacity: Capacity,
              svmName: String,
              snapshotPolicy: String,
              exportPolicy: String,
              spaceReserve: String,
              aggregateName: String): CreateVolumeRequest = {
      // volumeName vol1 gives junctionPath /vol1. The name is inserted as is, so a name already
      // starting with a slash gives a double slash.
      new CreateVolumeRequest(volumeName, capacity, svmName, snapshotPolicy, exportPolicy,
        spaceReserve, aggregateName, junctionPath = s"/$volumeName")
    }
  }

  /**
   * securityStyle defaults to mixed and unixPermissions to the Int 777 when built in code. JSON
   * reading ignores these defaults and requires all ten fields.
   */
  case class CreateVolumeRequest(volumeName: String,
                                 capacity: Capacity,
                                 svmName: String,
                                 snapshotPolicy: String,
                                 exportPolicy: String,
                                 spaceReserve: String,
                                 aggregateName: String,
                                 junctionPath: String,
                                 securityStyle: VolumeSecurityStyles.VolumeSecurityStyle = VolumeSecurityStyles.mixed,
                                 unixPermissions: Int = 777) extends ZapiRequest

  /**
   * Names only the volume and SVM; no sizing values travel with it.
   */
  case class SetVolumeAutosizeRequest(volumeName: String, svmName: String) extends ZapiRequest

  /**
   * The SVM stop and remove requests carry only the SVM name.
   */
  case class StopSvmRequest(svmName: String) extends ZapiRequest

  case class RemoveSvmRequest(svmName: String) extends ZapiRequest

  /**
   * svmState, svmType and each allowedProtocols entry read through their enumeration formats, so
   * one unknown protocol string fails the whole response.
   */
  case class SvmResponse(svmName: String,
                         svmState: SvmStates.SvmState,
                         svmType: SvmTypes.SvmType,
                         allowedProtocols: Seq[Protocols.Protocol])

  case class LifRequest(name: String)

  /**
   * dataProtocols and firewallPolicy are raw strings here, unlike CreateLifRequest, which uses the
   * Protocol and FirewallPolicy enumerations. Only status and role are read as enumerations.
   */
  case class LifResponse(interfaceName: String,
                         address: String,
                         status: LifStatuses.LifStatus,
                         dataProtocols: Seq[String],
                         firewallPolicy: String,
                         svmName: String,
                         role: LifRoles.LifRole) {
    /**
     * Turns the role into a display label; for example, role cluster_mgmt gives Cluster
     * Management. Only the data role also looks at firewallPolicy.
     */
    def lifTypeDesc: String = role match {
      case LifRoles.undef => "Undefined"
      // A data LIF is labelled by its firewall policy; any policy other than "mgmt" is labelled
      // "Data".
      case LifRoles.data => firewallPolicy match {
        // Role data with firewallPolicy mgmt gives Management; with data it gives Data.
        case "mgmt" => "Management"
        case _ => "Data"
      }
      case LifRoles.node_mgmt => "Node Management"
      case LifRoles.cluster_mgmt => "Cluster Management"
      case LifRoles.cluster => "Cluster"
      case LifRoles.intercluster => "Intercluster"
      // Reached by any LifRole value other than the six listed, which is possible because LifRole
      // is not sealed.
      case _ => throw new IllegalArgumentException(s"Invalid value in LifRole")
    }
  }

  /**
   * All five fields are raw strings, unlike Port, which carries only name and node.
   */
  case class DetailedPort(name: String, node: String, status: String, portType: String, role: String)

  /**
   * Identifies a port by name on a node. CreateBroadcastDomainRequest embeds a list of these, so
   * portResponseFormat must stay above createBroadcastDomainRequestFormat.
   */
  case class Port(name: String, node: String)

  /**
   * application uses Applications, which also accepts service-processor; role and svmName are
   * plain strings.
   */
  case class UserResponse(userName: String,
                          application: Applications.Application,
                          authMethod: AuthMethods.AuthMethod,
                          role: String,
                          svmName: String)

  /**
   * Define request and response messages
   */

  case class RoutingGroupRouteResponse(routingGroup: String, destinationAddress: String,
    gatewayAddress: String, svmName: String)

  /**
   * The export policy messages name a policy inside an SVM by svmName and exportPolicyName.
   * CreateExportRuleRequest carries one ip as well, and AssignExportPolicyRequest further below
   * pairs a volume with a policy by name.
   */
  case class CreateExportPolicyRequest(svmName: String, exportPolicyName: String) extends ZapiRequest
  case class CreateExportRuleRequest(svmName: String, exportPolicyName: String, ip: String) extends ZapiRequest
  case class DeleteExportPolicyRequest(svmName: String, exportPolicyName: String) extends ZapiRequest
  case class ModifySvmPasswordRequest(svmName: String, userName: String, newPassword: String) extends ZapiRequest
  case class CreateClusterRequest(clusterName: String) extends ZapiRequest
  /**
   * Deleting a LIF needs both lifName and svmName.
   */
  case class DeleteLifRequest(lifName: String, svmName: String) extends ZapiRequest
  /**
   * Creating an aggregate and adding disks to one share the same shape: a name and a list of disk
   * names.
   */
  case class CreateAggregateRequest(aggregateName: String, diskNames: Seq[String]) extends ZapiRequest
  case class DeleteAggregateRequest(aggregateName: String) extends ZapiRequest
  /**
   * Offline and delete take only the aggregate name.
   */
  case class OfflineAggregateRequest(aggregateName: String) extends ZapiRequest
  case class AddDisksToAggregateRequest(aggregateName: String, diskNames: Seq[String]) extends ZapiRequest
  /**
   * Several license strings travel in one request as a JSON array.
   */
  case class AddLicenseRequest(licenses: Seq[String]) extends ZapiRequest

  /**
   * Disk, ClusterInfo and ClusterActive carry reported values yet extend ZapiRequest, so they
   * belong to that sealed family as well.
   */
  case class Disk(name: String, position: String, ownerNode: String, device: String, aggregateName: String) extends ZapiRequest
  case class ClusterInfo(serialNumber: String, clusterName: String) extends ZapiRequest
  case class ClusterActive(isActive: Boolean) extends ZapiRequest

  import VolumeSecurityStyles.VolumeSecurityStyle

  /**
   * Sealed, so every ZapiRequest subtype is declared in this file; its only parent is
   * AuditableMessage.
   */
  sealed trait ZapiRequest extends AuditableMessage

  /**
   * systemId, systemVersion and serialNumber are all kept as strings.
   */
  case class SystemInfo(systemId: String, systemVersion: String, serialNumber: String) extends ZapiRequest

  /**
   * url and username travel here, while the password has its own message,
   * BackupSettingsPasswordRequest.
   */
  case class ModifyBackupSettingsRequest(url: String, username: String) extends ZapiRequest

  case class BackupSettingsPasswordRequest(password: String) extends ZapiRequest

  /**
   * One ipAddress with a list of domains for the SVM named svmName.
   */
  case class CreateSvmDnsRequest(ipAddress: String,
                                 domains: Seq[String],
                                 svmName: String) extends ZapiRequest

  case class VolumeSisPreferencesRequest(volumeName: String, svmName: String) extends ZapiRequest

  /**
   * isNodeHealthy is a Boolean; model and nodeName are strings.
   */
  case class ClusterNode(nodeName: String, model: String,
                         isNodeHealthy: Boolean) extends ZapiRequest

  /**
   * Names the source parentVolume and the new volumeName, both in the SVM svm.
   */
  case class CloneVolumeRequest(parentVolume: String, volumeName: String, svm: String) extends ZapiRequest

  /**
   * expirationTime is kept as the string it arrives as.
   */
  case class License(description: String, expirationTime: String)

  case class AssignExportPolicyRequest(volumeName: String, svmName: String, exportPolicyName: String) extends ZapiRequest

  /**
   * The proxy URL is given for one nodeName per request.
   */
  case class AsupModifyProxyUrlRequest(nodeName: String, proxyUrl: String) extends ZapiRequest


  case class VirtualMachineInstanceInfo(accountId: String) extends ZapiRequest

  /**
   * Frequency is not sealed: besides five fixed values it allows other(name), so any schedule name
   * can be represented.
   */
  object Frequencies {
    /**
     * Delegates to FrequencyFormat.read, which never throws for a string: hourly gives the hourly
     * object, and an unknown name such as 5min gives other("5min").
     */
    def withName(name: String): Frequency = JsonProtocol.FrequencyFormat.read(spray.json.JsString(name))
    trait Frequency

    case object hourly extends Frequency

    case object daily extends Frequency

    case object weekly extends Frequency

    case object monthly extends Frequency

    case object yearly extends Frequency

    // A schedule given by name that none of the fixed frequencies covers
    case class other(name: String) extends Frequency

  }

  /**
   * nis, file and ldap are the only accepted switch names.
   */
  object NameServerSwitches {
    trait NameServerSwitch

    case object nis extends NameServerSwitch

    case object file extends NameServerSwitch

    case object ldap extends NameServerSwitch

  }

  /**
   * mixed is the default security style of CreateVolumeRequest.
   */
  object VolumeSecurityStyles {
    trait VolumeSecurityStyle

    case object unix extends VolumeSecurityStyle

    case object ntfs extends VolumeSecurityStyle

    case object mixed extends VolumeSecurityStyle

  }

  /**
   * Six roles, each with a matching read case in LifRoleFormat and a label in
   * LifResponse.lifTypeDesc.
   */
  object LifRoles {

    trait LifRole

    case object undef extends LifRole

    case object data extends LifRole

    case object node_mgmt extends LifRole

    case object cluster_mgmt extends LifRole

    case object cluster extends LifRole

    case object intercluster extends LifRole

  }

  // Small enumerations of LIF status, firewall policy, protocol, application, authentication,
  // SVM type and state, aggregate state, NFS status and volume state.
object LifStatuses {
/**
 * Runs LifStatusFormat.read on the name, so anything but up, down or unknown throws
 * IllegalArgumentException.
 */
def withName(name: String): LifStatus = JsonProtocol.LifStatusFormat.read(spray.json.JsString(name))
sealed trait LifStatus
case object up extends LifStatus
case object down extends LifStatus
case object unknown extends LifStatus
}
/**
 * Shares the names data, cluster and intercluster with LifRoles; the enclosing objects keep them
 * distinct.
 */
object FirewallPolicies {
sealed trait FirewallPolicy
case object mgmt extends FirewallPolicy
case object data extends FirewallPolicy
case object cluster extends FirewallPolicy
case object intercluster extends FirewallPolicy
}
/**
 * Six protocols; ProtocolFormat reads exactly these lower-case names.
 */
object Protocols {
sealed trait Protocol
case object nfs extends Protocol
case object cifs extends Protocol
case object fcp extends Protocol
case object iscsi extends Protocol
case object ndmp extends Protocol
case object cdmi extends Protocol
}
/**
 * Same as Applications minus service-processor; used by CreateUserRequest.
 */
object UserApplications {
sealed trait UserApplication
case object console extends UserApplication
case object http extends UserApplication
case object ontapi extends UserApplication
case object snmp extends UserApplication
case object sp extends UserApplication
case object ssh extends UserApplication
}
/**
 * Six methods; AuthMethodFormat reads exactly these names.
 */
object AuthMethods {
sealed trait AuthMethod
case object community extends AuthMethod
case object password extends AuthMethod
case object publickey extends AuthMethod
case object domain extends AuthMethod
case object nsswitch extends AuthMethod
case object usm extends AuthMethod
}
/**
 * Five SVM types, read by SvmTypeFormat.
 */
object SvmTypes {
sealed trait SvmType
case object admin extends SvmType
case object node extends SvmType
case object cluster extends SvmType
case object data extends SvmType
case object system extends SvmType
}
object SvmStates {
/**
 * Runs SvmStateFormat.read, so an empty string gives undefined and an unknown name throws.
 */
def withName(name: String): SvmState = JsonProtocol.SvmStateFormat.read(spray.json.JsString(name))
sealed trait SvmState
case object running extends SvmState
case object stopped extends SvmState
case object starting extends SvmState
case object stopping extends SvmState
case object deleting extends SvmState
case object undefined extends SvmState
case object initializing extends SvmState
}
object AggregateStates {
sealed trait AggregateState
case object online extends AggregateState
case object offline extends AggregateState
}
/**
 * Seven applications: the six of UserApplications plus the backquoted service-processor.
 */
object Applications {
sealed trait Application
case object console extends Application
case object http extends Application
case object ontapi extends Application
case object snmp extends Application
case object sp extends Application
case object ssh extends Application
case object `service-processor` extends Application
}
/**
 * Two values; NfsStatusFormat also accepts true and false for them.
 */
object NfsStatuses {
sealed trait NfsStatus
case object enabled extends NfsStatus
case object disabled extends NfsStatus
}
object VolumeStates {
/**
 * Runs VolumeStateFormat.read, so both undefined and an empty string give undefined.
 */
def withName(name: String): VolumeState = JsonProtocol.VolumeStateFormat.read(spray.json.JsString(name))
sealed trait VolumeState
case object online extends VolumeState
case object restricted extends VolumeState
case object offline extends VolumeState
case object mixed extends VolumeState
case object undefined extends VolumeState
}






  /**
   * Implicit objects here are initialized on first use, so their place in the object does not
   * matter. The implicit vals further down are initialized top to bottom, and each jsonFormatN
   * captures its fields' formats when it runs, so a val must sit below every val it uses.
   */
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
    /**
     * Like every enumeration format here, write emits obj.toString and read matches exact strings,
     * throwing IllegalArgumentException for anything else, including non-string JSON.
     */
    implicit object SvmTypeFormat extends RootJsonFormat[SvmType] {
      def write(obj: SvmType) = JsString(obj.toString)

      def read(json: JsValue): SvmType = json match {
        case JsString("admin") => SvmTypes.admin
        case JsString("node") => SvmTypes.node
        case JsString("cluster") => SvmTypes.cluster
        case JsString("data") => SvmTypes.data
        case JsString("system") => SvmTypes.system
        case _ => throw new IllegalArgumentException("Invalid value in SvmType: " + json)
      }
    }

    /**
     * Accepts the six LifRoles names, the same set lifTypeDesc labels.
     */
    implicit object LifRoleFormat extends RootJsonFormat[LifRole] {
      def write(obj: LifRole) = JsString(obj.toString)

      def read(json: JsValue): LifRole = json match {
        case JsString("undef") => LifRoles.undef
        case JsString("data") => LifRoles.data
        case JsString("node_mgmt") => LifRoles.node_mgmt
        case JsString("cluster_mgmt") => LifRoles.cluster_mgmt
        case JsString("cluster") => LifRoles.cluster
        case JsString("intercluster") => LifRoles.intercluster
        case _ => throw new IllegalArgumentException("Invalid value in LifRole: " + json)
      }
    }

    implicit object SvmStateFormat extends RootJsonFormat[SvmStates.SvmState] {
      def write(obj: SvmStates.SvmState) = JsString(obj.toString)

      def read(json: JsValue): SvmStates.SvmState = json match {
        case JsString("running") => SvmStates.running
        case JsString("stopped") => SvmStates.stopped
        case JsString("starting") => SvmStates.starting
        case JsString("stopping") => SvmStates.stopping
        case JsString("deleting") => SvmStates.deleting
        case JsString("initializing") => SvmStates.initializing
        case JsString("undefined") => SvmStates.undefined
        // An empty string also reads as undefined, but writing undefined gives the string
        // undefined.
        case JsString("") => SvmStates.undefined
        case _ => throw new IllegalArgumentException("Invalid value in SvmState: " + json)
      }
    }

    implicit object ProtocolFormat extends RootJsonFormat[Protocols.Protocol] {
      def write(obj: Protocols.Protocol) = JsString(obj.toString)

      def read(json: JsValue): Protocols.Protocol = json match {
        case JsString("nfs") => Protocols.nfs
        case JsString("cifs") => Protocols.cifs
        case JsString("fcp") => Protocols.fcp
        case JsString("iscsi") => Protocols.iscsi
        case JsString("ndmp") => Protocols.ndmp
        case JsString("cdmi") => Protocols.cdmi
        case _ => throw new IllegalArgumentException("Invalid value in Protocol: " + json)
      }
    }

    implicit object LifStatusFormat extends RootJsonFormat[LifStatus] {
      def write(obj: LifStatus) = JsString(obj.toString)

      def read(json: JsValue): LifStatus = json match {
        case JsString("up") => LifStatuses.up
        case JsString("down") => LifStatuses.down
        case JsString("unknown") => LifStatuses.unknown
        case _ => throw new IllegalArgumentException("Invalid value in LifRole: " + json)
      }
    }

    /**
     * Reads any string, so it is the only enumeration format here that never throws on a JsString.
     */
    implicit object FrequencyFormat extends RootJsonFormat[Frequency] {
      def write(obj: Frequency) = obj match {
        // other writes its stored name rather than its toString: other("5min") writes 5min, not
        // other(5min).
        case Frequencies.other(name) => JsString(name)
        case _ => JsString(obj.toString)
      }

      def read(json: JsValue): Frequency = json match {
        case JsString("hourly") => Frequencies.hourly
        case JsString("daily") => Frequencies.daily
        case JsString("weekly") => Frequencies.weekly
        case JsString("monthly") => Frequencies.monthly
        case JsString("yearly") => Frequencies.yearly
        // Any unlisted string becomes other(x). Because the fixed names match first,
        // other("daily") written out reads back as the daily object.
        case JsString(x) => Frequencies.other(x)
        // Reached only for non-string JSON such as numbers or objects.
        case _ => throw new IllegalArgumentException("Invalid value in Frequency: " + json)
      }
    }

    implicit object NfsStatusFormat extends RootJsonFormat[NfsStatus] {
      def write(obj: NfsStatus) = JsString(obj.toString)

      def read(json: JsValue): NfsStatus = json match {
        // true and false are accepted as aliases, but write emits enabled or disabled, so a value
        // read from true is written back as enabled.
        case JsString("true") => NfsStatuses.enabled
        case JsString("false") => NfsStatuses.disabled
        case JsString("enabled") => NfsStatuses.enabled
        case JsString("disabled") => NfsStatuses.disabled
        case _ => throw new IllegalArgumentException("Invalid value in NfsStatus: " + json)
      }
    }

    implicit object AuthMethodFormat extends RootJsonFormat[AuthMethods.AuthMethod] {
      def write(obj: AuthMethods.AuthMethod) = JsString(obj.toString)

      def read(json: JsValue): AuthMethods.AuthMethod = json match {
        case JsString("community") => AuthMethods.community
        case JsString("password") => AuthMethods.password
        case JsString("publickey") => AuthMethods.publickey
        case JsString("domain") => AuthMethods.domain
        case JsString("nsswitch") => AuthMethods.nsswitch
        case JsString("usm") => AuthMethods.usm
        case _ => throw new IllegalArgumentException("Invalid value in AuthMethod: " + json)
      }
    }

    implicit object VolumeStateFormat extends RootJsonFormat[VolumeStates.VolumeState] {
      def write(obj: VolumeStates.VolumeState) = JsString(obj.toString)

      def read(json: JsValue): VolumeStates.VolumeState = json match {
        case JsString("online") => VolumeStates.online
        case JsString("restricted") => VolumeStates.restricted
        case JsString("offline") => VolumeStates.offline
        case JsString("mixed") => VolumeStates.mixed
        // An empty string reads as undefined, but writing undefined gives undefined, not an empty
        // string.
        case JsString("") => VolumeStates.undefined
        case JsString("undefined") => VolumeStates.undefined
        case _ => throw new IllegalArgumentException("Invalid value in VolumeStates: " + json)
      }
    }

    implicit object ApplicationFormat extends RootJsonFormat[Applications.Application] {
      def write(obj: Applications.Application) = JsString(obj.toString)

      def read(json: JsValue): Applications.Application = json match {
        case JsString("console") => Applications.console
        case JsString("http") => Applications.http
        case JsString("ontapi") => Applications.ontapi
        case JsString("snmp") => Applications.snmp
        case JsString("sp") => Applications.sp
        case JsString("ssh") => Applications.ssh
        // service-processor maps to the backquoted object, whose toString writes the same
        // hyphenated name.
        case JsString("service-processor") => Applications.`service-processor`
        case _ => throw new IllegalArgumentException("Invalid value in Application: " + json)
      }
    }

    /**
     * Accepts singular, plural and short spellings for each unit: gigabyte, gigabytes and GB all
     * read as GB. write emits the unit's toString.
     */
    implicit object CapacityUnitFormat extends RootJsonFormat[Capacity.capacityUnits.CapacityUnit] {

      import Capacity.capacityUnits._

      def write(obj: CapacityUnit) = JsString(obj.toString)

      def read(json: JsValue): CapacityUnit = json match {
        case JsString("megabyte") => MB
        case JsString("megabytes") => MB
        case JsString("MB") => MB
        case JsString("gigabyte") => GB
        case JsString("gigabytes") => GB
        case JsString("GB") => GB
        case JsString("byte") => Byte
        case JsString("bytes") => Byte
        case JsString("Byte") => Byte
        case JsString("kilobyte") => KB
        case JsString("kilobytes") => KB
        case JsString("KB") => KB
        case JsString("terabyte") => TB
        case JsString("terabytes") => TB
        case JsString("TB") => TB
        case _ => throw new IllegalArgumentException("Invalid value in CapacityUnits: " + json)
      }
    }

    /**
     * Read separately from LifRoleFormat although some names coincide, so data here yields
     * FirewallPolicies.data.
     */
    implicit object FirewallPolicyFormat extends RootJsonFormat[FirewallPolicies.FirewallPolicy] {
      def write(obj: FirewallPolicies.FirewallPolicy) = JsString(obj.toString)

      def read(json: JsValue): FirewallPolicies.FirewallPolicy = json match {
        case JsString("mgmt") => FirewallPolicies.mgmt
        case JsString("data") => FirewallPolicies.data
        case JsString("cluster") => FirewallPolicies.cluster
        case JsString("intercluster") => FirewallPolicies.intercluster
        case _ => throw new IllegalArgumentException("Invalid value in FirewallPolicy: " + json)
      }
    }

    /**
     * FindAggregates is a case object with no fields, so jsonFormatN cannot cover it. It is
     * written as the fixed string FindAggregates, and only that string reads back.
     */
    implicit object FindAggregatesFormat extends RootJsonFormat[FindAggregates.type] {
      def write(obj: FindAggregates.type) = JsString("FindAggregates")

      def read(json: JsValue): FindAggregates.type = json match {
        case JsString("FindAggregates") => FindAggregates
        case _ => throw new IllegalArgumentException("Invalid value in FindAggregates: " + json)
      }
    }

    /**
     * Unlike ApplicationFormat, rejects service-processor.
     */
    implicit object UserApplicationFormat extends RootJsonFormat[UserApplications.UserApplication] {
      def write(obj: UserApplications.UserApplication) = JsString(obj.toString)

      def read(json: JsValue): UserApplications.UserApplication = json match {
        case JsString("console") => UserApplications.console
        case JsString("http") => UserApplications.http
        case JsString("ontapi") => UserApplications.ontapi
        case JsString("snmp") => UserApplications.snmp
        case JsString("sp") => UserApplications.sp
        case JsString("ssh") => UserApplications.ssh

        case _ => throw new IllegalArgumentException("Invalid value in Application: " + json)
      }
    }

    implicit object NameServerSwitchFormat extends RootJsonFormat[NameServerSwitches.NameServerSwitch] {
      def write(obj: NameServerSwitches.NameServerSwitch) = JsString(obj.toString)

      def read(json: JsValue): NameServerSwitches.NameServerSwitch = json match {
        case JsString("nis") => NameServerSwitches.nis
        case JsString("file") => NameServerSwitches.file
        case JsString("ldap") => NameServerSwitches.ldap

        case _ => throw new IllegalArgumentException("Invalid value in NameServerSwitch: " + json)
      }
    }

    /**
     * Only unix, ntfs and mixed; mixed is also the default style in CreateVolumeRequest.
     */
    implicit object VolumeSecurityStyleFormat extends RootJsonFormat[VolumeSecurityStyles.VolumeSecurityStyle] {
      def write(obj: VolumeSecurityStyles.VolumeSecurityStyle) = JsString(obj.toString)

      def read(json: JsValue): VolumeSecurityStyles.VolumeSecurityStyle = json match {
        case JsString("unix") => VolumeSecurityStyles.unix
        case JsString("ntfs") => VolumeSecurityStyles.ntfs
        case JsString("mixed") => VolumeSecurityStyles.mixed

        case _ => throw new IllegalArgumentException("Invalid value in VolumeSecurityStyle: " + json)
      }
    }

  


    implicit val ipSpaceAndBroadcastDomainFormat = jsonFormat2(IpSpaceAndBroadcastDomain.apply)

    /**
     * Also imported by the AWS JsonProtocol, so both clients share this Capacity JSON shape; any
     * CapacityUnit field reads through CapacityUnitFormat.
     */
    implicit val capacityFormat = jsonFormat2(Capacity.apply)

    /**
     * Needs capacityFormat from the line above and VolumeStateFormat; Capacity appears in four
     * fields.
     */
    implicit val volumeFormat = jsonFormat14(Volume.apply)
    implicit val clusterNodeFormat = jsonFormat3(ClusterNode.apply)
    implicit val storageEfficiencyFormat = jsonFormat3(StorageEfficiencyPreferences.apply)
    /**
     * Writes the password field as is; only Credentials.toString masks it.
     */
    implicit val credentialsFormat = jsonFormat3(Credentials.apply)
    /**
     * Declared above createUserRequestFormat, which embeds SvmCredentials.
     */
    implicit val svmCredentialsFormat = jsonFormat2(SvmCredentials.apply)
    implicit val aggregateFormat = jsonFormat4(Aggregate.apply)
    implicit val exportPolicyFormat = jsonFormat2(ExportPolicy.apply)
    implicit val exportRuleFormat = jsonFormat3(ExportRule.apply)
    implicit val vlanConfigurationFormat = jsonFormat3(VlanConfiguration.apply)
    implicit val createVlanRequestFormat = jsonFormat3(CreateVlanPortRequest.apply)
    implicit val deleteVlanRequestFormat = jsonFormat3(DeleteVlanPortRequest.apply)
    implicit val svmProtocolFormat = jsonFormat3(SvmProtocol.apply)
    /**
     * The volume request formats use the keys name and svm exactly as the parameter names spell
     * them.
     */
    implicit val stopVolumeFormat = jsonFormat2(StopVolumeRequest.apply)
    implicit val removeVolumeFormat = jsonFormat2(RemoveVolumeRequest.apply)
    implicit val svmVolumesFormat = jsonFormat1(GetSvmVolumes.apply)
    implicit val unmountVolumeFormat = jsonFormat3(UnmountVolumeRequest.apply)

    /**
     * Relies on SvmStateFormat, SvmTypeFormat and ProtocolFormat, all implicit objects, so no val
     * order applies here.
     */
    implicit val svmResponseFormat = jsonFormat4(SvmResponse.apply)
    implicit val stopSvmRequestFormat = jsonFormat1(StopSvmRequest.apply)
    implicit val removeSvmRequestFormat = jsonFormat1(RemoveSvmRequest.apply)
    implicit val lifRequestFormat = jsonFormat1(LifRequest.apply)
    implicit val modifyBackupSettingsRequestFormat = jsonFormat2(ModifyBackupSettingsRequest.apply)
    implicit val backupSettingsPasswordRequestFormat = jsonFormat1(BackupSettingsPasswordRequest.apply)

    /**
     * Reads role through LifRoleFormat and status through LifStatusFormat.
     */
    implicit val lifResponseFormat = jsonFormat7(LifResponse.apply)
    implicit val portResponseFormat = jsonFormat2(Port.apply)
    implicit val detailedPortResponseFormat = jsonFormat5(DetailedPort.apply)
    /**
     * firewallPolicy is an Option and is left out of the JSON when None; role and dataProtocols
     * use the enumeration formats.
     */
    implicit val createLifRequestFormat = jsonFormat9(CreateLifRequest.apply)
    implicit val createNetworkRouteRequestFormat = jsonFormat4(CreateNetworkRouteRequest.apply)
    implicit val addRoutingGroupRouteFormat = jsonFormat5(CreateRoutingGroupRouteRequest.apply)
    implicit val createSvmRequestFormat = jsonFormat9(CreateSvmRequest.apply)
    implicit val enableProtocolsFormat = jsonFormat2(EnableSvmProtocols.apply)
    implicit val findVlanConfigurationsFormat = jsonFormat1(FindVlanConfigurations.apply)
    /**
     * Needs svmCredentialsFormat, declared above, plus UserApplicationFormat and AuthMethodFormat.
     */
    implicit val createUserRequestFormat = jsonFormat5(CreateUserRequest.apply)

    implicit val snapshotPolicyScheduleFormat = jsonFormat2(SnapshotPolicySchedule.apply)
    /**
     * Needs snapshotPolicyScheduleFormat from the line above and, through it, FrequencyFormat.
     */
    implicit val snapshotPolicyFormat = jsonFormat3(SnapshotPolicy.apply)

    /**
     * The companion's seven-argument apply is overloaded with the generated ten-argument one.
     * jsonFormat10 expects a ten-argument function, so the latter is used and JSON must carry all
     * ten fields.
     */
    implicit val createVolumeFormat = jsonFormat10(CreateVolumeRequest.apply)

    implicit val setVolumeAutosizeFormat = jsonFormat2(SetVolumeAutosizeRequest.apply)
    implicit val clusterInfoFormat = jsonFormat2(ClusterInfo.apply)
    implicit val clusterActiveFormat = jsonFormat1(ClusterActive.apply)
    implicit val systemInfoFormat = jsonFormat3(SystemInfo.apply)
    implicit val ontapVersionFormat = jsonFormat3(OntapVersion.apply)
    /**
     * Uses portResponseFormat for the ports list, which is why that val is declared above.
     */
    implicit val createBroadcastDomainRequestFormat = jsonFormat4(CreateBroadcastDomainRequest.apply)
    implicit val deleteBroadcastDomainRequestFormat = jsonFormat2(DeleteBroadcastDomainRequest.apply)
    /**
     * Needs storageEfficiencyFormat, declared near the top of the vals.
     */
    implicit val volumeEfficiencyRequestFormat = jsonFormat3(VolumeEfficiencyRequest.apply)
    implicit val enableVolumeSisRequestFormat = jsonFormat2(EnableVolumeSisRequest.apply)
    /**
     * spray-json does not apply Scala default arguments when reading, so JSON without schedule
     * fails instead of taking the default schedule.
     */
    implicit val ConfigureVolumeSisRequestFormat = jsonFormat4(ConfigureVolumeSisRequest.apply)

    /**
     * Reads application with ApplicationFormat, so service-processor is accepted here.
     */
    implicit val userResponseFormat = jsonFormat5(UserResponse.apply)
    implicit val routingGroupRouteResponseFormat = jsonFormat4(RoutingGroupRouteResponse.apply)
    implicit val createExportPolicyRequestFormat = jsonFormat2(CreateExportPolicyRequest.apply)
    implicit val deleteExportPolicyRequestFormat = jsonFormat2(DeleteExportPolicyRequest.apply)
    implicit val createExportRuleRequestFormat = jsonFormat3(CreateExportRuleRequest.apply)
    implicit val modifySvmPasswordRequestFormat = jsonFormat3(ModifySvmPasswordRequest.apply)
    implicit val createClusterRequestFormat = jsonFormat1(CreateClusterRequest.apply)
    implicit val deleteLifRequestFormat = jsonFormat2(DeleteLifRequest.apply)
    implicit val createAggregateRequestFormat = jsonFormat2(CreateAggregateRequest.apply)
    implicit val deleteAggregateRequestFormat = jsonFormat1(DeleteAggregateRequest.apply)
    implicit val offlineAggregateRequestFormat = jsonFormat1(OfflineAggregateRequest.apply)
    implicit val addDisksToAggregateRequestFormat = jsonFormat2(AddDisksToAggregateRequest.apply)
    implicit val addLicenseRequestFormat = jsonFormat1(AddLicenseRequest.apply)
    implicit val diskFormat = jsonFormat5(Disk.apply)
    implicit val createSvmDnsRequestFormat = jsonFormat3(CreateSvmDnsRequest.apply)
    implicit val volumeSisPreferencesRequestFormat = jsonFormat2(VolumeSisPreferencesRequest.apply)
    /**
     * These lines pass the companion object itself. A case-class companion without an explicit
     * definition is already a function of the constructor arguments, so no .apply is needed.
     */
    implicit val cloneVolumeRequestFormat = jsonFormat3(CloneVolumeRequest)
    implicit val licenseFormat = jsonFormat2(License)
    implicit val assignExportPolicyRequestFormat = jsonFormat3(AssignExportPolicyRequest)
    implicit val asupModifyProxyRequestFormat = jsonFormat2(AsupModifyProxyUrlRequest)
    /**
     * Reads and writes the single accountId field.
     */
    implicit val virtualMachineInstanceInfoFormat = jsonFormat1(VirtualMachineInstanceInfo.apply)
  


  }
}
