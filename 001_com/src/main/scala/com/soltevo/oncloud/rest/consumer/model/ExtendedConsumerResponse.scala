/*
 * Extended tenant response that adds three aggregates computed in ExtendedConsumer to the four
 * basic tenant fields inherited from ConsumerResponse. The aggregates are the region count, the
 * total reserved capacity and the working-environment count.
 */
package com.soltevo.oncloud.rest.consumer.model

import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.facade.ExtendedConsumer
import scala.annotation.meta.field
import scala.beans.BeanProperty

object ExtendedConsumerResponse {
  /**
   * Unpacks the wrapped consumer's fields in the constructor's order: name, publicId, costCenter,
   * description. The three aggregates are passed through unchanged. The source's
   * workingEnvironmentCount lands in the property named workingEnvironmentsCount.
   */
  def apply(extendedConsumer: ExtendedConsumer) = new ExtendedConsumerResponse(
    extendedConsumer.consumer.name, extendedConsumer.consumer.publicId, extendedConsumer.consumer.costCenter, extendedConsumer.consumer.description,
    extendedConsumer.regionsCount, extendedConsumer.totalReservedSize, extendedConsumer.workingEnvironmentCount)
}

@ApiModel(value = "ExtendedTenantResponse", description =
  "Represents the extended information of a tenant. Which includes calculations " +
    "based upon the working environments related to this tenant.")
/**
 * The first four parameters are not vals and are only forwarded to the superclass. Their accessors
 * and Swagger annotations therefore come from ConsumerResponse.
 */
class ExtendedConsumerResponse(name: String, publicId: String, costCenter: String, description:String,
                              @(ApiModelProperty @field)(value = "Number of regions for which working environments exist over this tenant")
                              @BeanProperty val regionsCount : Int,
                              @(ApiModelProperty @field)(value = "Total reserved size of all working environments created over this tenant")
                              @BeanProperty val totalReservedSize: Capacity,
                              @(ApiModelProperty @field)(value = "Number of working environments created over this tenant")
                              @BeanProperty val workingEnvironmentsCount : Int)
extends ConsumerResponse(name, publicId, costCenter, description) {
}
