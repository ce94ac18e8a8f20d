/*
 * Decides whether a request may reach its resource, using Shiro's current subject and the
 * resource's class and method, which the implementing filter supplies.
 */
package com.soltevo.oncloud.security

import javax.ws.rs.container.{ContainerRequestContext, ResourceInfo}

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import org.apache.shiro.SecurityUtils
import com.soltevo.oncloud.common.exception.OnCloudAuthenticationException

trait CheckAuthentication {

  var resourceInfo: ResourceInfo

  def filter(ctx: ContainerRequestContext): Unit = {
    // Rejects the request only when all three conditions hold: the resource package name contains
    // the rest prefix, the method lacks ExcludeAuthentication, and the subject is unauthenticated.
    // For example, any resource outside that package is never checked.
    if (resourceInfo.getResourceClass.getPackage.getName.contains("com.soltevo.oncloud.rest") &&
      resourceInfo.getResourceMethod.getAnnotation(classOf[ExcludeAuthentication]) == null &&
      !SecurityUtils.getSubject.isAuthenticated) {
      throw new OnCloudAuthenticationException("Authentication required")
    }
  }

}
