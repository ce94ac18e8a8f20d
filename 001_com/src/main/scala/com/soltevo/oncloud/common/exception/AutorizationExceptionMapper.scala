/*
 * Turns an OnCloudAuthorizationException from a JAX-RS resource into a 403 Forbidden response
 * whose error entity carries the exception's message.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

class AutorizationExceptionMapper extends ExceptionMapper[OnCloudAuthorizationException] {
  override def toResponse(exception: OnCloudAuthorizationException): Response = {
    // Logs only the message, not the stack trace.
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.FORBIDDEN).
      entity(new ErrorResponse(exception.getMessage, exception)).
      build()
  }
}
