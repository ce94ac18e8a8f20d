/*
 * EBS volume model for the REST layer. The companion's apply converts it from an AWS
 * Messages.Volume, and the case class holds immutable values read through bean getters.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity._
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty

object EbsVolume {
  /**
   * Size goes through toBytes and is wrapped again with the Byte unit, so the REST value is stated
   * in bytes whatever unit the source used. The device comes from attachment.get, so the volume
   * must be attached: an empty attachment throws NoSuchElementException.
   */
  def apply(volume: Messages.Volume): EbsVolume = new EbsVolume(
    id = volume.volumeId,
    size = Capacity(volume.size.toBytes, capacityUnits.Byte),
    state = volume.state.toString,
    device = volume.attachment.get.device,
    diskType = volume.volumeType
  )
}

@ApiModel(value = "Volume")
case class EbsVolume(@(ApiModelProperty @field)(value = "Id", required = true)
                     @BeanProperty id: String,
                     @(ApiModelProperty @field)(value = "Size", required = true)
                     @BeanProperty size: Capacity,
                     @(ApiModelProperty @field)(value = "State", required = true)
                     @BeanProperty state: String,
                     @(ApiModelProperty @field)(value = "Device", required = true)
                     @BeanProperty device: String,
                     @(ApiModelProperty @field)(value = "Type", required = true)
                     @BeanProperty diskType: String)
