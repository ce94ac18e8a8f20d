/*
 * Turns a SimplicatorAuthenticationException into an HTTP 400 response carrying an ErrorResponse
 * built from the exception's message and the exception.
 */
package com.soltevo.oncloud.common.exception

import com.soltevo.oncloud.rs.common.exception.ErrorResponse
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import org.slf4j.LoggerFactory

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

class SimplicatorAuthenticationExceptionMapper extends ExceptionMapper[SimplicatorAuthenticationException] {

  override def toResponse(exception: SimplicatorAuthenticationException): Response = {
    // Only the message is logged, at error level; unlike the bad-request mapper, no stack trace is
    // written at debug.
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(exception.getMessage, exception)).build
  }
}
