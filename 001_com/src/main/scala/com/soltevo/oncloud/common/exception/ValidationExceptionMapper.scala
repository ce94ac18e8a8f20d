/*
 * Turns bean validation failures from a JAX-RS resource into a 400 response.
 */
package com.soltevo.oncloud.common.exception

import javax.validation.ValidationException
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

class ValidationExceptionMapper extends ExceptionMapper[ValidationException] {
  def toResponse(exception: ValidationException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage, exception)
    // The client sees a fixed text rather than the exception's message; details go only to the
    // log.
    Response.status(Status.BAD_REQUEST).entity(new ErrorResponse("Invalid input.", exception)).build
  }
}
