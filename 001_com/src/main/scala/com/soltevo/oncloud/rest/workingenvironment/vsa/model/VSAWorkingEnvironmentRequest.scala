/*
 * Describes the body of a request to create a Cloud ONTAP working environment as an immutable case
 * class, with Swagger field annotations documenting each parameter. The companion's one-argument
 * apply and the no-argument constructor give two partly filled instances for callers that start
 * from a nearly empty value.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.soltevo.oncloud.rest.aws.RestKeyPair
import com.soltevo.oncloud.rest.vsa.CloudType
import com.soltevo.oncloud.rest.volume.model.CreateVolumeRequest
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

object VSAWorkingEnvironmentRequest {

  /**
   * Sets only consumerId. The other String fields become empty strings, while vpcId, volume and
   * cloudType are null, keyPair and securityGroupId are None, and encryptVolume is false, so code
   * that reads vpcId, volume or cloudType from this value must handle null.
   */
  def apply(consumerId: String) = {
    new VSAWorkingEnvironmentRequest("" , "", "", null, "", null, "", consumerId, "", null, "", None, false, None)
  }
}

case class VSAWorkingEnvironmentRequest(
  @(ApiModelProperty @field)(value = "Working environment name", required = true)
  name: String,

  @(ApiModelProperty @field)(value = "Svm username", required = true)
  svmUserName: String,

  @(ApiModelProperty @field)(value = "Svm password", required = true)
  svmPassword: String,

  @(ApiModelProperty @field)(value = "VPC Id", required = true)
  vpcId: String,

  @(ApiModelProperty @field)(value = "Working environment description", required = false)
  description: String,

  @(ApiModelProperty @field)(value = "Volume request", required = false)
  volume: CreateVolumeRequest,

  @(ApiModelProperty @field)(value = "Region name", required = true)
  region: String,

  @(ApiModelProperty @field)(value = "Consumer id", required = true)
  consumerId: String,

  @(ApiModelProperty @field)(value = "Subnet Id", required = false)
  subnetId: String,

  @(ApiModelProperty @field)(value = "Cloud ONTAP type", required = true)
  cloudType: CloudType,

  @(ApiModelProperty @field)(value = "Cloud ONTAP Platform License", required = false)
  platformLicense: String,

  @(ApiModelProperty @field)(value = "Key-Pair for support instance creation", required = false)
  keyPair : Option[RestKeyPair],

  @(ApiModelProperty @field)(value = "Volume Encryption")
  encryptVolume: Boolean = false,

  @(ApiModelProperty @field)(value = "Security group ID", required = false)
  securityGroupId : Option[String]) {

  /**
   * Every field, consumerId included, is null except the two Options, which are None, and
   * encryptVolume, which is false. Unlike apply(consumerId), the String fields here are null
   * rather than empty.
   */
  def this() {
    this(null, null, null, null, null, null, null, null, null, null, null, None, false, None)
  }
}
