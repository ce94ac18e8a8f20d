/*
 * JAX-RS request filter whose filter logic comes from CheckAuthentication; the container injects
 * resourceInfo for the matched resource.
 */
package com.soltevo.oncloud.security

import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, ResourceInfo}
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

@Provider
class AuthenticationFilter extends ContainerRequestFilter with CheckAuthentication {

  @Context
  var resourceInfo: ResourceInfo = _

}
