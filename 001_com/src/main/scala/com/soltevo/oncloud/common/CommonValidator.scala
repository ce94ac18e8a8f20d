/*
 * Static input checks for email addresses, SVM user names and passwords, and mandatory fields,
 * each returning nothing on success and throwing an exception with a readable message on failure.
 * The name and password checks throw the bad-request exception type declared here. The trait at
 * the end declares the permission checks that a concrete validator supplies, some throwing and
 * some returning a Boolean.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.facade.UserFacade._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import org.apache.commons.lang.{StringUtils => SU}

class CommonValidator {
}

object CommonValidator {

  def validateEmail(email: String): Unit = {
    val emailRegex = """^[a-zA-Z0-9_\+-]+(\.[a-zA-Z0-9_\+-]+)*@[a-zA-Z0-9-]+(\.[a-zA-Z0-9-]+)*\.([a-z]{2,4})$""".r
    val matcher = emailRegex findFirstIn email
    if (matcher.isEmpty)
      throw InvalidEmailException(s"$email is not a valid email address")
  }

  def validateSvmUserName(userName: String) = {
    //Ensures user name length >= 3 characters
    if (userName.length < 3)
      throw new SVMUserPasswordValidationException("User name must contain at least 3 characters")
  }

  def validateVsaSvmUserName(userName: String) = {
    if (userName != "admin") {
      throw new SVMUserPasswordValidationException("Only 'admin' is supported for VSA svm username")
    }
  }

  def validateSvmUserPassword(userName: String, password: String) = {
    // This runs before the pattern check, so user "admin" with password "adminPass1" fails on this
    // rule even though the password meets the length rule.
    if (password.contains(userName))
      throw new SVMUserPasswordValidationException("Password cannot contain the user name")
    //Regex: Ensures password length > 7 characters with at least one letter and one digit.
    val svmPasswordCompiledRegEx = """^(?=.*\d)(?=.*[a-zA-Z]).{8,}$""".r
    // Example: "abcdefg1" passes, while "abcdefgh" fails for lack of a digit and "1234567" fails
    // on length.
    if (!(svmPasswordCompiledRegEx findFirstIn password).isDefined)
      throw new SVMUserPasswordValidationException("Password must be at least 8 characters with at least one char and one digit")
  }

  case class SVMUserPasswordValidationException(message: String) extends BadRequestException(message)

  def validateFieldNotNull(field: String, fieldName: String): Unit = {
    // A null or empty value fails here, but a blank value such as "  " is not empty and passes.
    if (SU.isEmpty(field))
      throw MandatoryFieldException(s"$fieldName is mandatory")
  }
}

trait CommonPermissionValidator {

  def checkPermissionsWithRole(resource: String, action: String, user: User, workingEnvironmentPublicId: Option[String] = None): Unit

  def checkPermissions(resource: String, action: String, consumerPublicId: String, wePublicId: Option[String] = None): Unit

  def checkPermissionsWithNetworkConfiguration(resource: String, action: String, consumerPublicId: String, networkConfigurationId: String): Unit

  def isUserPermitted(resource: String, action: String, user: User): Boolean

  def hasRole(roleType: String): Boolean

}
