/*
 * Turns an AWS instance message into a flat REST response model whose fields carry Swagger
 * documentation annotations. The companion's apply copies each value across, turns the optional
 * name, public IP and public DNS into plain strings, and renders the state through its toString;
 * the OCCM flag comes from the caller rather than from the instance.
 */
package com.soltevo.oncloud.rest.aws.model

import scala.annotation.meta.field

import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.wordnik.swagger.annotations.ApiModel
import com.wordnik.swagger.annotations.ApiModelProperty

object InstanceResponse {
  /**
   * The OCCM flag defaults to false, so callers must pass true explicitly; absent optional values
   * become "", e.g. publicIpAddress None yields "".
   */
  def apply(instance: Instance, isOCCMInstance: Boolean = false): InstanceResponse = {
    InstanceResponse(
      instance.instanceId,
      instance.name getOrElse "",
      instance.instanceType,
      instance.state.toString,
      instance.publicIpAddress getOrElse "",
      instance.privateIpAddress,
      instance.publicDnsName getOrElse "",
      instance.privateDnsName,
      instance.imageId,
      instance.isSupportInstance,
      instance.isVsaInstance,
      isOCCMInstance)
  }
}

@ApiModel("InstanceResponse")
case class InstanceResponse(
  @(ApiModelProperty @field)(value = "Instance Id", required = true) id: String,
  @(ApiModelProperty @field)(value = "Instance name", required = false) name: String,
  @(ApiModelProperty @field)(value = "Instance type ", required = true) instanceType: String,
  @(ApiModelProperty @field)(value = "Instance state", required = true) state: String,
  @(ApiModelProperty @field)(value = "Public IP address that is assigned to the instance", required = false) publicIpAddress: String,
  @(ApiModelProperty @field)(value = "Private IP address that is assigned to the instance", required = true) privateIpAddress: String,
  @(ApiModelProperty @field)(value = "Public DNS", required = false) publicDnsName: String,
  @(ApiModelProperty @field)(value = "Private DNS name", required = true) privateDnsName: String,
  @(ApiModelProperty @field)(value = "Image Id", required = true) imageId: String,
  @(ApiModelProperty @field)(value = "Flag to indicate if the instance is a support instance", required = true) isSupportInstance: Boolean,
  @(ApiModelProperty @field)(value = "Flag to indicate if the instance is a VSA instance", required = true) isVsaInstance: Boolean,
  @(ApiModelProperty @field)(value = "Flag to indicate if the instance is a OCCM instance", required = true) isOCCMInstance: Boolean)
