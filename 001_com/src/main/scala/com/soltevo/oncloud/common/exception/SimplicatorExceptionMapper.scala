/*
 * Turns a SimplicatorException thrown from a JAX-RS resource into an HTTP error response carrying
 * its message.
 */
package com.soltevo.oncloud.common.exception

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import org.slf4j.LoggerFactory

import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status
import javax.ws.rs.ext.ExceptionMapper
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

class SimplicatorExceptionMapper extends ExceptionMapper[SimplicatorException] {
  override def toResponse(exception: SimplicatorException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    // Every such exception becomes 404, whatever its cause, and only the message is logged,
    // without a stack trace.
    Response.status(Status.NOT_FOUND).entity(new ErrorResponse(exception.getMessage, exception)).build()
  }
}
