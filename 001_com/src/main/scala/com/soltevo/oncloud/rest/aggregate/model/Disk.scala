/*
 * Disk model for the REST layer. The companion's apply builds it from a zapi Messages.Disk, and
 * its var fields carry bean setters, so an instance can also be filled field by field.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty

object Disk {
  /**
   * Copies the four string fields one to one, with no conversion.
   */
  def apply(disk: Messages.Disk): Disk = new Disk(
    name = disk.name,
    position = disk.position,
    ownerNode = disk.ownerNode,
    device = disk.device)
}

@ApiModel(value = "Disk")
case class Disk(@(ApiModelProperty @field)(value = "Name", required = true)
                @BeanProperty var name: String,
                @(ApiModelProperty @field)(value = "Position", required = true)
                @BeanProperty var position: String,
                @(ApiModelProperty @field)(value = "Owner node", required = true)
                @BeanProperty var ownerNode: String,
                @(ApiModelProperty @field)(value = "Device", required = true)
                @BeanProperty var device: String) {
  /**
   * Starts with all four fields null; the var fields' bean setters can fill them in afterwards.
   */
  def this() = this(null, null, null, null)
}
