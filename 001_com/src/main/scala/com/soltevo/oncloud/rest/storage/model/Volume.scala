/*
 * Describes a storage volume for the REST API: name, total and used capacity, thin provisioning
 * and whether it is the SVM root volume. Fields are mutable bean properties annotated for Swagger.
 * The companion builds one from a ZAPI volume message.
 */
package com.soltevo.oncloud.rest.storage.model

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Volume => ZapiVolume}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel(value = "Volume")
case class Volume(
  @BeanProperty
  @(ApiModelProperty @field)(value = "Name", required = true)
  var name: String,

  @BeanProperty
  @(ApiModelProperty @field)(value = "Volume total size", required = true)
  var totalSize: Capacity,

  @BeanProperty
  @(ApiModelProperty @field)(value = "Volume used size", required = true)
  var usedSize: Capacity,

  @BeanProperty
  @(ApiModelProperty @field)(value = "Is volume thin-provisioned", required = true)
  var thinProvisioned: Boolean,

  @BeanProperty
  @(ApiModelProperty @field)(value = "Is volume the root volume of the SVM", required = true)
  var isRootVolume: Boolean

) {
  /**
   * Empty constructor with null strings and capacities and false flags, so bean-style code can
   * create an instance and then fill it through the setters.
   */
  def this() = this(null, null, null, false, false)
}

object Volume {
  /**
   * Copies the name and both flags as they are, and wraps the ZAPI total and used sizes in
   * Capacity.
   */
  def apply(zapiVolume: ZapiVolume): Volume = Volume(
    zapiVolume.name,
    Capacity(zapiVolume.sizeTotal),
    Capacity(zapiVolume.usedSize),
    zapiVolume.thinProvisioning,
    zapiVolume.isVserverRoot
  )
}
