/*
 * Holds the JSON body for changing a user's AWS keys. Both fields carry @NotEmpty on the field
 * itself, so @Valid in the resource rejects a null or empty key.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations._
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel(value = "ChangeKeysRequest")
class ChangeKeysRequest (@(ApiModelProperty @field)(value = "AWS Access key", required = true)
                         @BeanProperty
                         @(NotEmpty @field)
                         var accessKey: String,

                         @(ApiModelProperty @field)(value = "AWS Secret key", required = true)
                         @BeanProperty
                         @(NotEmpty @field)
                         var secretKey: String) {
	/**
	 * The no-argument constructor lets the JSON reader create the object and then fill it through
	 * the bean setters. Until then both keys are null.
	 */
	def this () = this(null, null)
}
