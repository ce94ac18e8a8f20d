package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity

object Messages {

  /**
   * Only messages extending this trait are auditable; the response and LIF types here are not.
   */
  trait ZapiRequest extends AuditableMessage

  case class CreateUserRequest(userCredentials: SvmCredentials,
                               application: UserApplications.UserApplication,
                               authMethod: AuthMethods.AuthMethod,
                               role: String,
                               svmName: String) extends ZapiRequest {
    /**
     * Prints the fields without the class name. The credentials appear however their own toString
     * renders them.
     */
    override def toString: String = s"[userCredentials=$userCredentials, application=$application, authMethod=$authMethod, role=$role, svmName=$svmName]"
  }

  case class SnapshotPolicy(name: String, schedules: Seq[SnapshotPolicySchedule], description: String)

  case class SnapshotPolicySchedule(frequency: Frequencies.Frequency, retention: Int)

  object CreateVolumeRequest {
    /**
     * This seven-argument overload exists beside the case class's own apply, which also takes the
     * junction path.
     */
    def apply(volumeName: String,
              capacity: Capacity,
              svmName: String,
              snapshotPolicy: String,
              exportPolicy: String,
              spaceReserve: String,
              aggregateName: String): CreateVolumeRequest = {
      // Mounts the volume at the root of the namespace under its own name, so "vol1" gets junction
      // path "/vol1". The security style and permissions keep their defaults.
      new CreateVolumeRequest(volumeName, capacity, svmName, snapshotPolicy, exportPolicy,
        spaceReserve, aggregateName, junctionPath = s"/$volumeName")
    }
  }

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

  case class SetVolumeAutosizeRequest(volumeName: String, svmName: String) extends ZapiRequest

  case class StopSvmRequest(svmName: String) extends ZapiRequest

  case class RemoveSvmRequest(svmName: String) extends ZapiRequest

  case class SvmResponse(svmName: String,
                         svmState: SvmStates.SvmState,
                         svmType: SvmTypes.SvmType,
                         allowedProtocols: Seq[Protocols.Protocol])

  case class LifRequest(name: String)

  case class LifResponse(interfaceName: String,
                         address: String,
                         status: LifStatuses.LifStatus,
                         dataProtocols: Seq[String],
                         firewallPolicy: String,
                         svmName: String,
                         role: LifRoles.LifRole) {
    def lifTypeDesc: String = role match {
      case LifRoles.undef => "Undefined"
      // A data LIF is labelled by its firewall policy; any policy other than "mgmt" or "data"
      // matches no case and raises a MatchError.
      case LifRoles.data => firewallPolicy match {
        case "mgmt" => "Management"
        case "data" => "Data"
      }
      case LifRoles.node_mgmt => "Node Management"
      case LifRoles.cluster_mgmt => "Cluster Management"
      case LifRoles.cluster => "Cluster"
      case LifRoles.intercluster => "Intercluster"
      // Reached only for LifRole values not listed above.
      case _ => throw new IllegalArgumentException(s"Invalid value in LifRole")
    }
  }

  case class DetailedPort(name: String, node: String, status: String, portType: String, role: String)

  case class Port(name: String, node: String)

  case class UserResponse(userName: String,
                          application: Applications.Application,
                          authMethod: AuthMethods.AuthMethod,
                          role: String,
                          svmName: String)

}
