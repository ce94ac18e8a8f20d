/*
 * Maps a BadRequestException to an HTTP 400 response whose body is an ErrorResponse built from the
 * exception's message and the exception.
 */
package com.soltevo.oncloud.common.exception

import com.soltevo.oncloud.rs.common.exception.{ErrorResponse, BadRequestException}
import org.slf4j.LoggerFactory

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

class BadRequestExceptionMapper  extends ExceptionMapper[BadRequestException]{

  override def toResponse(exception: BadRequestException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    // Only the message is logged at error level; the stack trace is written just when debug is
    // enabled.
    LoggerFactory.getLogger("exception").debug(exception.getMessage, exception)
    Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(exception.getMessage, exception)).build
  }
}
