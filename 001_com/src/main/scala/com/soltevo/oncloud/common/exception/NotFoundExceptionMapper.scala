/*
 * Turns a ResourceNotFoundException into a 404 Not Found response whose error entity carries the
 * exception's message. It logs only the message.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

class NotFoundExceptionMapper extends ExceptionMapper [ResourceNotFoundException]{
  override def toResponse(exception: ResourceNotFoundException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.NOT_FOUND).
      entity(new ErrorResponse(exception.getMessage, exception)).
      build()
  }
}
