/*
 * Turns a DeleteResourceNotAllowedException into a 405 Method Not Allowed response whose error
 * entity carries the exception's message, logging only that message.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

class DeleteNotAllowedExceptionMapper extends ExceptionMapper [DeleteResourceNotAllowedException]{
  override def toResponse(exception: DeleteResourceNotAllowedException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.METHOD_NOT_ALLOWED).
      entity(new ErrorResponse(exception.getMessage, exception)).
      build()
  }
}
