/*
 * Holds the REST payload for creating a volume and turns it into storage-layer objects. The
 * companion's convert builds a StorageRequest from the request plus the SVM name and cluster
 * address. The two extract methods derive a capacity approval from approvedAllocation. The
 * automatic variant reads the aggregate from the request and rejects an approved request without
 * one, while the manual variant takes the aggregate from the caller. CreateVolumeResponse carries
 * back the request id and volume name as bean properties.
 */
package com.soltevo.oncloud.rest.volume.model

import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity, StorageEfficiencyPreferences}
import com.soltevo.oncloud.storage.execution.CreateVolume.{AutomaticAddVolumeApproval, AutomaticAddVolumePreApproval, AutomaticCapacityApproval, ManualAddVolumeApproval, ManualAddVolumePreApproval, ManualCapacityApproval}
import com.soltevo.oncloud.storage.execution.{ExportPolicyInfo, StorageRequest}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.apache.commons.lang.StringUtils

import scala.beans.BeanProperty

/**
 * Omitted arguments default to "none" for the snapshot and export policies, false for the flags, 0
 * for the disk count and null for the custom export policy and aggregate name.
 */
case class CreateVolumeRequest(
                                @ApiModelProperty(value = "Volume Name, unique within the SVM", required = true)
                                name: String,
                                @ApiModelProperty(value = "size in GB", required = true)
                                sizeGb: Int,
                                @ApiModelProperty(value = "Snapshot policy name", required = true)
                                snapshotPolicyName: String = "none",
                                @ApiModelProperty(value = "Access control type", required = true)
                                exportPolicy: String = "none",
                                @ApiModelProperty(value = "IP addresses allowed to access volume", required = false)
                                customExportPolicy: String = null,
                                @ApiModelProperty("Enable thin provisioning")
                                enableThinProvisioning: Boolean = false,
                                @ApiModelProperty("Enable compression")
                                enableCompression: Boolean = false,
                                @ApiModelProperty("Enable deduplication")
                                enableDeduplication: Boolean = false,
                                @ApiModelProperty(value = "Maximum number of 1TB disks approved to allocate", required = false)
                                maxNumOf1TbDisksApprovedToAdd: Int = 0,
                                @ApiModelProperty(value = "Allocation approved", required = false)
                                approvedAllocation: Boolean = false,
                                @ApiModelProperty(value = "Aggregate name", required = false)
                                aggregateName: String = null
                              ) {

  // no-arg constructor
  def this() {
    // Unlike the primary defaults, this sets snapshotPolicyName and exportPolicy to null rather
    // than "none", so an instance built this way keeps nulls until they are assigned.
    this(null, 0, null, null, null,
      enableThinProvisioning = false, enableCompression = false,
      enableDeduplication = false, 0, approvedAllocation = false, null)
  }
}

object CreateVolumeRequest {
  def convert(volumeRequest: CreateVolumeRequest, svmName: String, clusterAddress: String): StorageRequest = {
    // sizeGb becomes a gigabyte Capacity, so 100 yields a 100 GB capacity.
    // StorageEfficiencyPreferences takes deduplication before compression.
    new StorageRequest(volumeRequest.name, Capacity.CapacityInt(volumeRequest.sizeGb) gigabytes,
      clusterAddress, svmName, volumeRequest.snapshotPolicyName,
      new ExportPolicyInfo(volumeRequest.exportPolicy, volumeRequest.customExportPolicy),
      volumeRequest.enableThinProvisioning,
      StorageEfficiencyPreferences(volumeRequest.enableDeduplication, volumeRequest.enableCompression))
  }

  def extractAutomaticCapacityApproval(volumeRequest: CreateVolumeRequest): AutomaticCapacityApproval with Product with Serializable = {
    if (volumeRequest.approvedAllocation) {
      // isEmpty is true for both null and "", so either one triggers the BadRequestException.
      if (StringUtils.isEmpty(volumeRequest.aggregateName)) {
        throw new BadRequestException("Approved volume allocation should specify the approved aggregate to use for volume");
      }
      // For example, approvedAllocation true, aggregateName "aggr1" and a disk count of 2 give
      // AutomaticAddVolumeApproval("aggr1", 2).
      new AutomaticAddVolumeApproval(volumeRequest.aggregateName, volumeRequest.maxNumOf1TbDisksApprovedToAdd)
    } else {
      // Without approval, the request's aggregateName and disk count are ignored.
      AutomaticAddVolumePreApproval
    }
  }

  /**
   * The aggregate comes from the caller rather than the request and is not checked for emptiness,
   * unlike the automatic variant.
   */
  def extractManualCapacityApproval(volumeRequest: CreateVolumeRequest, aggregateName: String): ManualCapacityApproval with Product with Serializable = {
    if (volumeRequest.approvedAllocation) {
      new ManualAddVolumeApproval(aggregateName, volumeRequest.maxNumOf1TbDisksApprovedToAdd)
    } else {
      new ManualAddVolumePreApproval(aggregateName)
    }
  }
}

@ApiModel("Create Volume Response")
class CreateVolumeResponse() {

  /**
   * Delegates to the no-arg constructor, then fills both fields. An instance built with no
   * arguments leaves them null.
   */
  def this(@ApiModelProperty(value = "Request id", required = true) requestId: String,
           @ApiModelProperty(value = "Volume Name", required = true) name: String) {
    this ()
    this.requestId = requestId
    this.name = name
  }

  @BeanProperty
  var requestId: String = _
  @BeanProperty
  var name: String = _

}

object CreateVolumeResponse {
  /**
   * Lets callers write CreateVolumeResponse(id, name) without new.
   */
  def apply(requestId: String, name: String) = new CreateVolumeResponse(requestId, name)
}
