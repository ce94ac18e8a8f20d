/*
 * Turns an OnCloudAuthenticationException from a JAX-RS resource into a 401 Unauthorized response
 * whose error entity carries the exception's message.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

class AuthenticationExceptionMapper extends ExceptionMapper[OnCloudAuthenticationException] {
  override def toResponse(exception: OnCloudAuthenticationException): Response = {
    // Logs only the message, not the stack trace.
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.UNAUTHORIZED).
      entity(new ErrorResponse(exception.getMessage, exception)).
      build()
  }
}
