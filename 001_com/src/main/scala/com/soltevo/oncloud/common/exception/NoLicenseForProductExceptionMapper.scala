/*
 * Turns a NoLicenseForProductException into a 400 response whose entity carries the exception's
 * failureInfo as well as its message. It logs only the message.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.facade.NoLicenseForProductException
import com.soltevo.oncloud.rs.common.exception.NoLicenseForProductResponse
import org.slf4j.LoggerFactory

class NoLicenseForProductExceptionMapper extends ExceptionMapper[NoLicenseForProductException]{
  override def toResponse(exception: NoLicenseForProductException): Response = {
    LoggerFactory.getLogger("exception").error(exception.getMessage)
    Response.status(Response.Status.BAD_REQUEST).
      entity(new NoLicenseForProductResponse(exception.failureInfo, exception.getMessage, exception)).
      build()
  }
}
