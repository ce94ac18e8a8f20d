/*
 * Request body carrying a new AWS access key and secret key, both required to be non-empty, with
 * bean getters and setters for JSON binding.
 */
package com.soltevo.oncloud.rest.authentication.model

import scala.beans.BeanProperty

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field

@ApiModel("ChangeAWSKeys")
class ChangeAwsKeys(
  @(ApiModelProperty @field)(value = "AWS access key", required = true)
  @NotEmpty
  @BeanProperty
  var accessKey: String,

  @(ApiModelProperty @field)(value = "AWS secret key", required = true)
  @NotEmpty
  @BeanProperty
  var secretKey: String
) {
  def this() = this(null, null)

  /**
   * Masks both keys, so logging this object reveals neither.
   */
  override def toString: String = s"[accessKey=*****, secretKey=*****]"
}
