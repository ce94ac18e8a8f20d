/*
 * Request body for changing the current user's password, holding the old and new values, each
 * checked as non-empty and exposed through bean getters and setters.
 */
package com.soltevo.oncloud.rest.authentication.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty
import annotation.meta.field
import scala.beans.BeanProperty

@ApiModel("ResetPassword")
class ResetPassword(
                          @NotEmpty
                          @(ApiModelProperty @field)(value = "User's current password", required = true)
                          @BeanProperty var oldPassword: String,

                          @NotEmpty
                          @(ApiModelProperty @field)(value = "User's new password", required = true)
                          @BeanProperty var newPassword: String
                        ) {
  def this() = this(null,  null)
}
