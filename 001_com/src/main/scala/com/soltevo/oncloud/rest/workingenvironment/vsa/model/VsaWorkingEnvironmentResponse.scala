/*
 * Builds the response that describes a Cloud ONTAP working environment by passing its constructor
 * arguments to WorkingEnvironmentResponse, with the type fixed to
 * WorkingEnvironmentType.VSA.toString. The one field it adds, vsaId, is a val with a JavaBean
 * getter, is marked NotEmpty for validation and is documented for Swagger.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import org.hibernate.validator.constraints.NotEmpty
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field
import scala.beans.BeanProperty

/**
 * cloudProviderName defaults to "amazon" and instancesCount to 4, but both come before parameters
 * that have no defaults, so a caller can rely on those defaults only by passing the later
 * arguments by name. Apart from vsaId, every parameter is handed straight to the superclass.
 */
class VsaWorkingEnvironmentResponse(
                                     publicId: String,
                                     name: String,
                                     consumerId: String,
                                     cloudProviderName: String = "amazon",
                                     regionName: String,
                                     instancesCount: Int = 4,
                                     reservedSize: Capacity,
                                     vpcId: String,
                                     svmName: String,
                                     status: String,
                                     activeActions: Seq[String],
                                     encryptVolume: Boolean,
                                     instanceState: String,
                                     @NotEmpty
                                     @(ApiModelProperty @field)(value = "Cloud ONTAP public id", required = true)
                                     @BeanProperty val vsaId: String)
  extends WorkingEnvironmentResponse (
    publicId,
    name,
    consumerId,
    cloudProviderName,
    regionName,
    instancesCount,
    WorkingEnvironmentType.VSA.toString,
    reservedSize,
    vpcId,
    svmName,
    status,
    activeActions,
    encryptVolume,
    instanceState
  )
