package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeStates.VolumeState
import com.soltevo.oncloud.simplicator.client.common.storage._

object Messages {
  /**
   * Every request type below mixes this in, so each one is also an AuditableMessage.
   */
  trait ZapiRequest extends AuditableMessage

  case class Credentials(ip: String, userName: String, password: String) {
    /**
     * The default case-class toString would print every field, including the password, wherever
     * these credentials are logged or interpolated. This override masks it, but equals, hashCode
     * and copy still use the real password.
     */
    override def toString =
      s"[ip=$ip, userName=$userName, password=*****]"
  }

  case class SvmCredentials(userName: String, password: String) {
    /**
     * The password is masked here for the same reason as in Credentials, so SVM credentials can
     * appear in strings without exposing the secret.
     */
    override def toString =
      s"[userName=$userName, password=*****]"
  }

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

  case class Aggregate(name: String,
                       availableCapacity: Capacity,
                       totalCapacity: Capacity,
                       state: String)

  case class ExportPolicy(name: String, svmName: String)

  case class OntapVersion(generation: Int, major: Int, minor: Int)

  case class ExportRule(svmName: String, exportPolicyName: String, ip: String)

  case class StopVolumeRequest(name: String, svm: String) extends ZapiRequest

  case class UnmountVolumeRequest(name: String, svm: String, force: Boolean) extends ZapiRequest

  case class RemoveVolumeRequest(name: String, svm: String) extends ZapiRequest

  case class GetSvmVolumes(svmName: String) extends ZapiRequest

  case class IpSpaceAndBroadcastDomain(ipSpace: String, broadcastDomain: String)

  case class VolumeEfficiencyRequest(volumeName: String, svmName: String,
    storageEfficiency: StorageEfficiencyPreferences)
    extends ZapiRequest

  case class EnableVolumeSisRequest(volumeName: String, svmName: String) extends ZapiRequest
}
