/*
 * Request body for creating a tenant. JSON is bound into the mutable bean properties and bean
 * validation requires a non-empty name. The companion's convert then turns the request into a
 * domain Consumer.
 */
package com.soltevo.oncloud.rest.consumer.model

import scala.beans.BeanProperty
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}
import org.hibernate.validator.constraints.NotEmpty
import com.soltevo.oncloud.consumer.model.Consumer

object ConsumerRequest {
  /**
   * Passes name, description and cost center to Consumer in that order, as they stand, including
   * any nulls left by the binder. No public id is supplied here.
   */
  def convert(consumerRequest : ConsumerRequest) = {
    Consumer(consumerRequest.name,
      consumerRequest.description,
      consumerRequest.costCenter
    )
  }
}

@ApiModel(value = "TenantRequest")
class ConsumerRequest {
  @BeanProperty
  @NotEmpty
  @ApiModelProperty(value = "Tenant name", required = true)
  var name: String = _
  @BeanProperty
  @ApiModelProperty(value = "Tenant description", required = false)
  var description: String = _
  @BeanProperty
  @ApiModelProperty(value = "Tenant cost center", required = false)
  var costCenter: String = _

  def this(@NotEmpty name: String,
           @NotEmpty description: String,
           @NotEmpty costCenter: String) {
    this()
    this.name = name
    this.description = description
    this.costCenter = costCenter
  }
}
