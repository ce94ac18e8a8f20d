/*
 * Creates a connection inside a Future on ec by checking the name is free, saving the converted
 * request and wrapping the saved entity in a response. The same future goes to the audit group
 * facade and back to the caller.
 */
package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.fasconnection.model.{FasConnectionRequest, FasConnectionResponse}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId

import scala.concurrent.{ExecutionContext, Future}

trait CreateFasConnection {
  val fasConnectionDao: FasConnectionDao
  val auditGroupFacade: AuditGroupFacade

  implicit def ec: ExecutionContext

  implicit val requestId: RequestId

  def create(fasConnectionRequest: FasConnectionRequest): Future[FasConnectionResponse] = {
    // A duplicate name fails the future with BadRequestException before save, so nothing is
    // stored.
    val fasConnectionResponse = Future {
      fasConnectionDao.verifyNameNotExists(fasConnectionRequest.name)
      FasConnectionResponse(fasConnectionDao.save(FasConnectionRequest.asFasConnectionEntity(fasConnectionRequest)))
    }
    // The facade receives the very future returned below, not a copy or a continuation.
    auditGroupFacade.endAuditGroup(fasConnectionResponse)
    fasConnectionResponse
  }
}
