/*
 * Deletes a connection by public id through the audit group facade, refusing when the connection
 * is in use. Unlike create and update, delete returns Unit.
 */
package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.common.exception.DeleteResourceNotAllowedException
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId

import scala.concurrent.ExecutionContext

trait DeleteFasConnection {
  val fasConnectionDao: FasConnectionDao
  val auditGroupFacade: AuditGroupFacade

  implicit def ec: ExecutionContext

  implicit val requestId: RequestId

  def delete(connPublicId: String): Unit = {
    // Loading the entity first makes an unknown id raise ResourceNotFoundException. It also makes
    // an in-use connection raise DeleteResourceNotAllowedException before anything is removed.
    def internalDelete() = {
      val fasConnection = fasConnectionDao.getConnectionByPublicId(connPublicId)
      if (fasConnection.isFasConnectionInUse) {
        throw new DeleteResourceNotAllowedException(s"Deleting NPS connection with id: $connPublicId is not allowed because it been used by working environments")
      }
      // Removal uses the internal id of the loaded entity, not the public id.
      fasConnectionDao.removeById(fasConnection.id)
    }

    auditGroupFacade.endAuditGroup(internalDelete)
  }
}
