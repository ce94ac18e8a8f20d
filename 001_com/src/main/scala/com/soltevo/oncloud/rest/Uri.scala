/*
 * Swagger model wrapping a single mutable uri string, which the secondary constructor sets
 * directly.
 */
package com.soltevo.oncloud.rest

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty

import scala.beans.BeanProperty

@ApiModel("Uri")
class Uri {

  def this(@ApiModelProperty(value = "URI of the Simplicator", required = true) @NotEmpty uri: String) {
    this()
    this.uri = uri
  }

  @BeanProperty var uri: String = _
}
