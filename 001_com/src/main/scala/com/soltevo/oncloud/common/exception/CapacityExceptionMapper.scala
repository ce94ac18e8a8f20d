/*
 * Maps a CapacityException to an HTTP error. The approval-required case becomes 409 Conflict with
 * the disk details the client needs to approve the extra capacity. Every other case becomes a
 * plain 400 error.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rs.common.exception.{AdditionalDisksShouldBeAddedResponse, ErrorResponse}
import com.soltevo.oncloud.storage.execution.CreateVolume._
import org.slf4j.LoggerFactory

class CapacityExceptionMapper extends ExceptionMapper[CapacityException]{
  /**
   * Shared by both branches of toResponse.
   */
  val logger = LoggerFactory.getLogger("exception")
  override def toResponse(exception: CapacityException): Response = {
      exception match {
          // Destructures the four disk fields so they reach the 409 body, for example the disk
          // count and size.
          case CapacityApprovalRequiredException(numOfDisks, diskSize, aggregateName, newAggregate) =>
            logger.error(exception.getMessage)
            Response.status(Response.Status.CONFLICT).
              entity(new AdditionalDisksShouldBeAddedResponse(
                numOfDisks, diskSize, aggregateName, newAggregate, exception.getMessage, exception)).build()
          // Any other CapacityException subtype gets only the message.
          case _ =>
            logger.error(exception.getMessage)
            Response.status(Response.Status.BAD_REQUEST).
              entity(new ErrorResponse(exception.getMessage, exception)).
              build()
      }

  }
}
