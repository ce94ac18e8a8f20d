/*
 * Implements the permission checks by building colon-separated permission strings and asking the
 * current Shiro subject, taken from SecurityUtils for the calling thread, whether it holds them.
 * The three check methods throw an authorization exception that names the denied string, while
 * isUserPermitted and hasRole return a Boolean instead. A working-environment id, when given, is
 * appended as an extra final segment.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.security.model.User
import org.apache.shiro.SecurityUtils

class ShiroPermissionValidator extends CommonPermissionValidator {
  override def checkPermissionsWithRole(resource: String, action: String, user: User, workingEnvironmentPublicId: Option[String] = None): Unit = {
    val roleName = user.role.name
    val consumerPublicId = user.getConsumerPublicIdForPermissionCheck
    // Example: resource "vsa", action "view", role "Admin", consumer "c1" and Some("we1") give
    // "vsa:view:Admin:c1:we1"; None drops the last segment.
    val permissionString = workingEnvironmentPublicId match {
      case None => s"$resource:$action:$roleName:$consumerPublicId"
      case Some(x) => s"$resource:$action:$roleName:$consumerPublicId:$x"
    }

    if (SecurityUtils.getSubject.isPermitted(permissionString) == false) {
      throw OnCloudAuthorizationException("Subject does not have permission: " + permissionString)
    }
  }

  override def checkPermissions(resource: String, action: String, consumerPublicId: String, workingEnvironmentPublicId: Option[String] = None): Unit = {
    val permissionString = workingEnvironmentPublicId match {
      case None => s"$resource:$action:$consumerPublicId"
      case Some(x) => s"$resource:$action:$consumerPublicId:$x"
    }
    if (SecurityUtils.getSubject.isPermitted(permissionString) == false) {
      throw OnCloudAuthorizationException("Subject does not have permission: " + permissionString)
    }
  }

  override def isUserPermitted(resource: String, action: String, user: User): Boolean = {
    // Unlike the other checks, this uses the user's public id in place of a consumer id and
    // includes no role segment.
    val publicId = user.getPublicId
    SecurityUtils.getSubject.isPermitted(s"$resource:$action:$publicId")
  }

  override def hasRole(roleType: String): Boolean = {
    SecurityUtils.getSubject.hasRole(roleType)
  }

  override def checkPermissionsWithNetworkConfiguration(resource: String, action: String, consumerPublicId: String, networkConfigurationId : String): Unit = {
    // The network configuration id is a required argument, so this string always has four
    // segments.
    val permissionString = s"$resource:$action:$consumerPublicId:$networkConfigurationId"
    if (SecurityUtils.getSubject.isPermitted(permissionString) == false) {
      throw OnCloudAuthorizationException("Subject does not have permission: " + permissionString)
    }
  }
}
