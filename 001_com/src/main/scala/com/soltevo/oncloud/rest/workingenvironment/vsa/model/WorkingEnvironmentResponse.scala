/*
 * Defines the REST response that describes a working environment and builds it from facade
 * ExtendedWorkingEnvironment values. Fields are bean properties documented for Swagger. The
 * defaults are "amazon" for cloudProviderName, false for encryptVolume and an empty string for
 * instanceState, and encryptVolume alone is a var. The companion's apply dispatches on the
 * environment type, giving a VsaWorkingEnvironmentResponse for VSA and throwing for anything else,
 * and fromList maps apply over a sequence.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.soltevo.oncloud.facade.ExtendedWorkingEnvironment
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel("Working environment response")
class WorkingEnvironmentResponse(@(ApiModelProperty@field)(value = "Working environment public id", required = true)
                                 @BeanProperty val publicId: String,
                                 @(ApiModelProperty@field)(value = "Working Environment name", required = true)
                                 @BeanProperty val name: String,
                                 @(ApiModelProperty@field)(value = "Tenant public id", required = true)
                                 @BeanProperty val consumerId: String,
                                 @(ApiModelProperty@field)(value = "Cloud provider name", required = true)
                                 @BeanProperty val cloudProviderName: String = "amazon",
                                 @(ApiModelProperty@field)(value = "The region of working environment", required = true)
                                 @BeanProperty val regionName: String,
                                 @(ApiModelProperty@field)(value = "Number of instances", required = true)
                                 @BeanProperty val instancesCount: Int,
                                 @(ApiModelProperty@field)(value = "Working Environment Type", required = true)
                                 @BeanProperty val workingEnvironmentType: String,
                                 @(ApiModelProperty@field)(value = "SVM size", required = true)
                                 @BeanProperty val reservedSize: Capacity,
                                 @(ApiModelProperty@field)(value = "VPC id", required = true)
                                 @BeanProperty val vpcId: String,
                                 @(ApiModelProperty@field)(value = "SVM name", required = true)
                                 @BeanProperty val svmName: String,
                                 @(ApiModelProperty@field)(value = "Working environment state", required = true)
                                 @BeanProperty val status: String,
                                 @(ApiModelProperty@field)(value = "List of actions active in working environment")
                                 @NotEmpty @BeanProperty val activeActions: Seq[String],
                                 @ApiModelProperty(value = "Volume Encryption")
                                 @BeanProperty var encryptVolume: Boolean = false,
                                 @(ApiModelProperty@field)(value = "Amazon Instance State", required = true)
                                 @BeanProperty val instanceState: String ="") {
  /**
   * All 14 arguments are given by position, so cloudProviderName and instanceState become null
   * here rather than taking their defaults of "amazon" and ""; numeric and boolean fields get 0
   * and false.
   */
  def this() = this(null, null, null, null, null, 0, null, null, null, null, null, null, false, null)
}

object WorkingEnvironmentResponse {
  /**
   * vsaId and regionName come from the environment's storage, consumerId from its consumer, and
   * reservedSize, instancesCount, activeActions, encryptVolume and instanceState from the extended
   * wrapper. The remaining fields come straight from the working environment. The inferred result
   * type is VsaWorkingEnvironmentResponse, since the other branch only throws.
   */
  def apply(extendedWorkingEnvironment: ExtendedWorkingEnvironment) = extendedWorkingEnvironment.workingEnvironment.workingEnvironmentType match {
    case WorkingEnvironmentType.VSA => new VsaWorkingEnvironmentResponse(publicId = extendedWorkingEnvironment.workingEnvironment.publicId, name = extendedWorkingEnvironment.workingEnvironment.name, vsaId = extendedWorkingEnvironment.workingEnvironment.storage.publicId, consumerId = extendedWorkingEnvironment.workingEnvironment.consumer.publicId, regionName = extendedWorkingEnvironment.workingEnvironment.storage.region, reservedSize = extendedWorkingEnvironment.reservedSize, vpcId = extendedWorkingEnvironment.workingEnvironment.vpcId, svmName = extendedWorkingEnvironment.workingEnvironment.svmName, status = extendedWorkingEnvironment.workingEnvironment.status, instancesCount = extendedWorkingEnvironment.instancesCount, activeActions = extendedWorkingEnvironment.activeActions, encryptVolume = extendedWorkingEnvironment.encryptVolume, instanceState = extendedWorkingEnvironment.instanceState)
    // Any type other than VSA raises an IllegalArgumentException with no message.
    case _ => throw new IllegalArgumentException
  }

  /**
   * Keeps input order and returns an empty sequence for empty input. A single non-VSA element
   * makes the whole call throw, because apply throws and no element is skipped.
   */
  def fromList(extendedWorkingEnvironment: Seq[ExtendedWorkingEnvironment]) = {
    extendedWorkingEnvironment.map(WorkingEnvironmentResponse.apply)
  }
}
