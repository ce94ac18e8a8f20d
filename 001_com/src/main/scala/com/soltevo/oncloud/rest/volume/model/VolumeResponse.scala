/*
 * Defines the REST response body for a storage volume, annotated for Swagger, plus a companion
 * factory that builds it from the client-side Volume message. The factory wraps each raw size in
 * Capacity, maps the vserver-root flag to isRootVolume and turns the state into text.
 */
package com.soltevo.oncloud.rest.volume.model

import scala.annotation.meta.field

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

@ApiModel("VolumeResponse")
case class VolumeResponse(
    @(ApiModelProperty @field)(value = "Volume name", required = true)
    val name: String,
    @(ApiModelProperty @field)(value = "Volume total size", required = true)
    val size: Capacity,
    @(ApiModelProperty @field)(value = "Volume used size", required = true)
    val usedSize: Capacity,
    @(ApiModelProperty @field)(value = "The junction path at which this volume is mounted", required = true)
    val junctionPath: String,
    @(ApiModelProperty @field)(value = "The total disk capacity that is saved by compressing blocks", required = true)
    val compressionSpaceSaved: Capacity,
    @(ApiModelProperty @field)(value = "The disk space capacity that is saved by deduplication and file cloning", required = true)
    val deduplicationSpaceSaved: Capacity,
    @(ApiModelProperty @field)(value = "AMI Id", required = true)
    val thinProvisioning: Boolean,
    @(ApiModelProperty @field)(value = "The name of the snapshot policy", required = true)
    val snapshotPolicy: String,
    @(ApiModelProperty @field)(value = "Name of the parent flexible volume for the clone", required = true)
    val parentVolumeName: String,
    @(ApiModelProperty @field)(value = "Flag to indicate if the volume is a SVM root", required = true)
    val isRootVolume: Boolean,
    @(ApiModelProperty @field)(value = "Volume state", required = true)
    val state: String)

object VolumeResponse {
  /**
   * Arguments are positional, so their order must track the constructor; swapping two same-typed
   * fields such as junctionPath and snapshotPolicy would still compile.
   */
  def apply(volume: Volume): VolumeResponse = {
    // Calling state.toString keeps the client's state type out of the response schema.
    VolumeResponse(
      volume.name,
      Capacity(volume.sizeTotal),
      Capacity(volume.usedSize),
      volume.junctionPath,
      Capacity(volume.compressionSpaceSaved),
      Capacity(volume.deduplicationSpaceSaved),
      volume.thinProvisioning,
      volume.snapshotPolicy,
      volume.parentVolumeName,
      volume.isVserverRoot,
      volume.state.toString)
  }
}
