/*
 * Login request body holding an email and a password, both required to be non-empty; without
 * @BeanProperty it offers only Scala-style accessors.
 */
package com.soltevo.oncloud.rest.authentication.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty

@ApiModel("UserPassword")
class UserPassword(
  @NotEmpty
  @(ApiModelProperty @annotation.meta.field)(value = "Email address of the user attempting to login", required = true)
  var email: String,

  @NotEmpty
  @(ApiModelProperty @annotation.meta.field)(value = "Password of the user attempting to login", required = true)
  var password: String
  ) {
  def this() = this(null,  null)

  /**
   * Prints the email in clear but masks the password.
   */
  override def toString = s"[email=$email, password=*****]"
}
