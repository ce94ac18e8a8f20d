package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit._

object Messages {

  import VolumeSecurityStyles.VolumeSecurityStyle
  import Frequencies.Frequency

  /**
   * Sealed, so every request type must be declared in this file, and matches over ZapiRequest are
   * checked for exhaustiveness.
   */
  sealed trait ZapiRequest extends AuditableMessage

  case class SystemInfo(systemId: String, systemVersion: String, serialNumber: String) extends ZapiRequest

  case class ModifyBackupSettingsRequest(url: String, username: String) extends ZapiRequest

  case class BackupSettingsPasswordRequest(password: String) extends ZapiRequest

  case class CreateSvmDnsRequest(ipAddress: String,
                                 domains: Seq[String],
                                 svmName: String) extends ZapiRequest

  case class VolumeSisPreferencesRequest(volumeName: String, svmName: String) extends ZapiRequest

  case class ClusterNode(nodeName: String, model: String,
                         isNodeHealthy: Boolean) extends ZapiRequest

  case class CloneVolumeRequest(parentVolume: String, volumeName: String, svm: String) extends ZapiRequest

  /**
   * Unlike its neighbours this is not a ZapiRequest, so it is neither part of the sealed hierarchy
   * nor an AuditableMessage.
   */
  case class License(description: String, expirationTime: String)

  case class AssignExportPolicyRequest(volumeName: String, svmName: String, exportPolicyName: String) extends ZapiRequest

  case class AsupModifyProxyUrlRequest(nodeName: String, proxyUrl: String) extends ZapiRequest


  case class VirtualMachineInstanceInfo(accountId: String) extends ZapiRequest

  object Frequencies {
    /**
     * Not sealed, so a match over Frequency is never checked for missing cases. Lower-case object
     * names bind as fresh variables in a bare pattern, so match them qualified, as
     * Frequencies.hourly, or in backticks.
     */
    trait Frequency

    case object hourly extends Frequency

    case object daily extends Frequency

    case object weekly extends Frequency

    case object monthly extends Frequency

    case object yearly extends Frequency

    // A schedule given by name that none of the fixed frequencies covers
    case class other(name: String) extends Frequency

  }

  object NameServerSwitches {
    trait NameServerSwitch

    case object nis extends NameServerSwitch

    case object file extends NameServerSwitch

    case object ldap extends NameServerSwitch

  }

  object VolumeSecurityStyles {
    trait VolumeSecurityStyle

    case object unix extends VolumeSecurityStyle

    case object ntfs extends VolumeSecurityStyle

    case object mixed extends VolumeSecurityStyle

  }

  object LifRoles {

    trait LifRole

    case object undef extends LifRole

    case object data extends LifRole

    case object node_mgmt extends LifRole

    case object cluster_mgmt extends LifRole

    case object cluster extends LifRole

    case object intercluster extends LifRole

  }

}
