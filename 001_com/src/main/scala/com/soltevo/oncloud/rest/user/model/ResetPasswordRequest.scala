/*
 * Holds the JSON body for resetting a password. Its single field must be non-empty under @Valid.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations._
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel(value = "ResetPasswordRequest")
class ResetPasswordRequest(@(ApiModelProperty @field)(value = "New password", required = true)
                           @BeanProperty
                           @(NotEmpty @field)
                           var password: String) {
	/**
	 * Starts the password as null so the JSON reader can set it.
	 */
	def this () = this(null)
}
