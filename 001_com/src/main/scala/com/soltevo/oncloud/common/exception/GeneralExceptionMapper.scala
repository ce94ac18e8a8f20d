/*
 * Fallback mapper for any Exception that no more specific mapper claims. JAX-RS picks the mapper
 * with the nearest superclass, so the dedicated mappers win over this one. It logs the full stack
 * trace, then picks a status from the exception type and its cause.
 */
package com.soltevo.oncloud.common.exception

import javax.ejb.EJBException
import javax.validation.ConstraintViolationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.fasterxml.jackson.core.JsonParseException
import com.soltevo.oncloud.rs.common.exception._
import org.slf4j.LoggerFactory
import spray.can.Http.ConnectionAttemptFailedException

class GeneralExceptionMapper extends ExceptionMapper[Exception] {

  override def toResponse(exception: Exception): Response = {

    LoggerFactory.getLogger("exception").error(exception.getMessage, exception)

    exception match {
      // An EJB that wraps a ConstraintViolationException yields 400 with a fixed text. Any other
      // wrapped cause yields 404 with the root message.
      case ex: EJBException => ex.getCause match {
        case cause: ConstraintViolationException =>
          Response.status(Response.Status.BAD_REQUEST).
            entity(new ErrorResponse("Invalid input.", exception)).
            build()
        case _ =>
          Response.status(Response.Status.NOT_FOUND).
            entity(new ErrorResponse(findErrorMessage(ex), ex)).
            build()
      }
      case ex: JsonParseException =>
        Response.status(Response.Status.BAD_REQUEST).
          entity(new ErrorResponse("Bad request, please check your input.", ex)).
          build()
      // Reports a failed outgoing connection as 400, with its message prefixed.
      case ex: ConnectionAttemptFailedException =>
        Response.status(Response.Status.BAD_REQUEST).
          entity(new ErrorResponse(s"Connection Timeout: ${ex.getMessage}", exception)).
          build()
      // Unknown errors expose only "Server Fault" to the client.
      case _ =>
        Response.status(Response.Status.INTERNAL_SERVER_ERROR).
          entity(new ErrorResponse("Server Fault", exception)).
          build()
    }
  }

  /**
   * Uses the root message, or the root exception's toString when that message is null.
   */
  def findErrorMessage(ex: Exception): String = {
    val extractor = RootExceptionExtractor(ex)
    if (extractor.message == null) extractor.exception.toString
    else extractor.message
  }

}
