/*
 * Models the REST body for creating a working environment and turns a related request into the
 * facade's create command. The class carries the name, SVM credentials, and the optional VPC id,
 * description and volume, with a no-argument constructor that leaves every field null and a
 * toString that masks the password. The companion's convert reads a VSAWorkingEnvironmentRequest
 * instead. It builds a VsaWorkingEnvironment with a derived SVM name and a Vsa holding the
 * credentials, converts the optional volume against that SVM, and packs the result into a
 * CreateVsaWorkingEnvironmentRequest.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.facade.CreateVsaWorkingEnvironmentRequest
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.rest.volume.model.CreateVolumeRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.ApiModelProperty
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty

/**
 * Only name, svmUserName and svmPassword carry NotEmpty for bean validation; vpcId, description
 * and volume may arrive as null.
 */
class WorkingEnvironmentRequest(@(ApiModelProperty@field)(value = "Working environment name", required = true)
                                @(NotEmpty@field) @BeanProperty val name: String,
                                @(ApiModelProperty@field)(value = "Svm username", required = true)
                                @(NotEmpty@field) @BeanProperty val svmUserName: String,
                                @(ApiModelProperty@field)(value = "Svm password", required = true)
                                @(NotEmpty@field) @BeanProperty val svmPassword: String,
                                @(ApiModelProperty@field)(value = "VPC descriptor", required = false)
                                @BeanProperty val vpcId: String,
                                @(ApiModelProperty@field)(value = "Working environment description", required = false)
                                @BeanProperty val description: String,
                                @(ApiModelProperty@field)(value = "Volume request", required = false)
                                @BeanProperty val volume: CreateVolumeRequest) {
  def this() = this(null, null, null, null, null, null)
  override def toString: String = {
    // The password is always replaced by asterisks; name and svmUserName are appended even when
    // null, showing up as "null".
    var str = "[" + "name=" + name + ", svmUserName=" + svmUserName + ", svmPassword=*****"
    // Option(x).isDefined is a null check, so a null optional is left out. For example, with
    // description null and vpcId "vpc-1" the result is "[name=a, svmUserName=u, svmPassword=*****,
    // vpcId=vpc-1]". Description is printed before vpcId, unlike the constructor order.
    if (Option(description).isDefined) str = str.concat(", description=").concat(description)
    if (Option(vpcId).isDefined) str = str.concat(", vpcId=").concat(vpcId)
    if (Option(volume).isDefined) str = str.concat(", volume=").concat(volume.toString)
    str.concat("]")
  }
}

object WorkingEnvironmentRequest {
  /**
   * A None consumer becomes null on the environment rather than an Option, because the environment
   * field holds a plain Consumer.
   */
  def convert(workingEnvironmentRequest: VSAWorkingEnvironmentRequest, requestId: String, consumer : Option[Consumer]): CreateVsaWorkingEnvironmentRequest = {
    val workingEnvironment: VsaWorkingEnvironment = new VsaWorkingEnvironment

    workingEnvironment.name = workingEnvironmentRequest.name
    workingEnvironment.consumer = consumer match {
      case Some(con) => con
      case None      => null
    }
    // Depends on name being assigned first; a name of "prod" gives "svm_prod".
    workingEnvironment.svmName = "svm_"  + workingEnvironment.name
    workingEnvironment.vpcId = workingEnvironmentRequest.vpcId

    // The Vsa gets only the region and the SVM credentials here; its first and last constructor
    // arguments are left null.
    val vsa:Vsa = new Vsa(null, workingEnvironmentRequest.region, new ClusterCredentials(workingEnvironmentRequest.svmUserName, workingEnvironmentRequest.svmPassword), null)
    workingEnvironment.vsa = vsa

    // The volume is converted only when present, using the SVM name derived above, so this step
    // must stay after the svmName assignment.
    val storageRequest = if (Option(workingEnvironmentRequest.volume).isDefined) Option(CreateVolumeRequest.convert(workingEnvironmentRequest.volume, workingEnvironment.svmName, workingEnvironment.credentials.ip)) else None
    // The SVM credentials and vpcId go in twice, inside the environment and as separate arguments.
    // The optional key pair is rewrapped by name into Messages.KeyPair, and the other fields pass
    // through unchanged.
    new CreateVsaWorkingEnvironmentRequest(workingEnvironment,
                                           requestId,
                                           workingEnvironmentRequest.svmUserName,
                                           workingEnvironmentRequest.svmPassword,
                                           workingEnvironmentRequest.vpcId,
                                           storageRequest,
                                           workingEnvironmentRequest.cloudType,
                                           workingEnvironmentRequest.subnetId,
                                           workingEnvironmentRequest.platformLicense,
                                           workingEnvironmentRequest.keyPair.map(k => new Messages.KeyPair(k.name)),
                                           workingEnvironmentRequest.encryptVolume,
                                           workingEnvironmentRequest.securityGroupId
    )
  }
}
