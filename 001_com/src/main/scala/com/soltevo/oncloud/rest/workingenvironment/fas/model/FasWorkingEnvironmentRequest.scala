/*
 * Holds the body for creating a Data ONTAP working environment, with bean validation on the
 * required fields, a no-argument constructor and a companion factory with named defaults.
 */
package com.soltevo.oncloud.rest.workingenvironment.fas.model

import com.soltevo.oncloud.rest.volume.model.CreateVolumeRequest
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field

class FasWorkingEnvironmentRequest(
  @(NotEmpty @field)
  val name: String,
  @(NotEmpty @field)
  val region: String,
  @(NotEmpty @field)
  val vpcId: String,
  @(NotEmpty @field)
  val subnetId: String,
  @(NotEmpty @field)
  val svmUserName: String,
  @(NotEmpty @field)
  val svmUserPassword: String,
  val description: String,
  @(NotEmpty @field)
  val consumerId: String,
  @(NotEmpty @field)
  val fasConnectionId: String,
  val volume: CreateVolumeRequest
  ) {

  /**
   * Leaves all ten fields null.
   */
  def this() {
    this(null, null, null, null, null, null, null, null, null, null)
  }

  override def toString(): String = {
    // Prints only name, subnetId, region, consumerId and fasConnectionId, the last labelled
    // providerId. vpcId, svmUserName, svmUserPassword and description are left out.
    var str = s"[name=$name, subnetId=$subnetId, region=$region, consumerId=$consumerId, providerId=$fasConnectionId"
    if (Option(volume).isDefined) str = str.concat(", volume=".concat(volume.toString))
    str.concat("]")
  }

}

object FasWorkingEnvironmentRequest {
  /**
   * Only name is required and omitted arguments become null; for example,
   * FasWorkingEnvironmentRequest("we1") yields a request whose other nine fields are null.
   */
  def apply(
             name: String,
             svmUserName: String = null,
             svmUserPassword: String = null,
             consumerId: String = null,
             fasConnectionId: String = null,
             vpcId: String = null,
             subnetId: String = null,
             description: String = null,
             region: String = null,
             volume: CreateVolumeRequest = null
           ): FasWorkingEnvironmentRequest = {
    new FasWorkingEnvironmentRequest(
      name = name,
      subnetId = subnetId,
      vpcId = vpcId,
      region = region,
      svmUserName = svmUserName,
      svmUserPassword = svmUserPassword,
      description = description,
      consumerId = consumerId,
      fasConnectionId = fasConnectionId,
      volume = volume)
  }

}
