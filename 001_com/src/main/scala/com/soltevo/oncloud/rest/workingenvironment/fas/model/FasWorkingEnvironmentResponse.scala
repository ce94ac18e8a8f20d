/*
 * Builds the REST response for a NewFasWorkingEnvironment by copying its fields. Reserved capacity
 * and instance count come from the caller or are set to zero. Neither factory passes
 * cloudProviderName or workingEnvironmentType, so every response built through them keeps those
 * defaults.
 */
package com.soltevo.oncloud.rest.workingenvironment.fas.model

import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits

/**
 * consumerId and fasConnectionId hold the public ids of the linked consumer and FAS connection.
 * regionName takes the environment's region.
 */
case class FasWorkingEnvironmentResponse(name: String, regionName: String, vpcId: String, subnetId: String, description: String,
                                         consumerId: String, fasConnectionId: String, publicId: String, reservedSize: Capacity,
                                         instancesCount: Int, vlanNumber: Int, status: String, cidrBlock: String, cloudProviderName: String = "amazon",
                                         workingEnvironmentType: String = "NewFAS")

object FasWorkingEnvironmentResponse {

  def apply(fasWorkingEnvironment: NewFasWorkingEnvironment, requestId: String, reservedSize: Capacity, instanceCount: Int) =
    new FasWorkingEnvironmentResponse(fasWorkingEnvironment.name, fasWorkingEnvironment.region, fasWorkingEnvironment.vpcId,
      fasWorkingEnvironment.subnetId, fasWorkingEnvironment.description, fasWorkingEnvironment.consumer.publicId, fasWorkingEnvironment.fasConnection.publicId,
      fasWorkingEnvironment.publicId, reservedSize, instanceCount, fasWorkingEnvironment.vlanNumber, fasWorkingEnvironment.status, fasWorkingEnvironment.cidrBlock)

  /**
   * For callers without usage figures, reservedSize becomes 0 GB and instancesCount becomes 0, so
   * the response reports zero capacity rather than leaving those fields empty.
   */
  def apply(fasWorkingEnvironment: NewFasWorkingEnvironment) =
    new FasWorkingEnvironmentResponse(fasWorkingEnvironment.name, fasWorkingEnvironment.region, fasWorkingEnvironment.vpcId,
      fasWorkingEnvironment.subnetId, fasWorkingEnvironment.description, fasWorkingEnvironment.consumer.publicId, fasWorkingEnvironment.fasConnection.publicId,
      fasWorkingEnvironment.publicId, Capacity(0, capacityUnits.GB), 0, fasWorkingEnvironment.vlanNumber, fasWorkingEnvironment.status, fasWorkingEnvironment.cidrBlock)

}
