/*
 * Read model of a tenant, built by the companion from an optional domain Consumer. Field-targeted
 * Swagger annotations document the model, and bean getters expose its values for serialization.
 */
package com.soltevo.oncloud.rest.consumer.model

import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}
import com.soltevo.oncloud.consumer.model.Consumer
import scala.annotation.meta.field
import scala.beans.BeanProperty

object ConsumerResponse {

  /**
   * A missing consumer is not an error: None gives a response whose four fields are all empty
   * strings. The constructor order is name, publicId, costCenter, description, which differs from
   * the declaration order elsewhere.
   */
  def apply(consumer: Option[Consumer]) = consumer match {
    case Some(tenant) => new ConsumerResponse(tenant.name, tenant.publicId, tenant.costCenter, tenant.description)
    case None => new ConsumerResponse("", "", "", "")
  }

}

@ApiModel(value = "BasicTenantResponse", description =
  "Represents the basic information of a tenant.")
class ConsumerResponse(@(ApiModelProperty @field)(value="Tenant name")
                      @BeanProperty val name: String,
                      @(ApiModelProperty @field)(value="Tenant public id")
                      @BeanProperty val publicId: String,
                      @(ApiModelProperty @field)(value="Tenant cost center")
                      @BeanProperty val costCenter: String,
                      @(ApiModelProperty @field)(value="Tenant description")
                      @BeanProperty val description : String) {
}
