/*
 * Updates a stored connection inside a Future on ec. It converts the request to an entity, checks
 * a changed name is free and asks isFasConnectionUpdatable whether the change is allowed against
 * the stored row. It then fills unset fields from that row and saves.
 */
package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.fasconnection.model.{FasConnectionResponse, UpdateFasConnectionRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException

import scala.concurrent.{ExecutionContext, Future}

trait UpdateFasConnection {
  val fasConnectionDao: FasConnectionDao

  implicit def ec: ExecutionContext

  def update(publicId: String, updateFasConnectionRequest: UpdateFasConnectionRequest): Future[FasConnectionResponse] = {
    Future {
      val updateFasConnection = UpdateFasConnectionRequest.asFasConnectionEntity(updateFasConnectionRequest)
      // A missing public id fails the future with ResourceNotFoundException.
      val dbFasConnection = fasConnectionDao.getConnectionByPublicId(publicId)
      // Keeping the same name skips the uniqueness check, which would otherwise find the
      // connection's own row and fail.
      if (updateFasConnection.name != dbFasConnection.name) {
        fasConnectionDao.verifyNameNotExists(updateFasConnection.name)
      }
      if (updateFasConnection.isFasConnectionUpdatable(dbFasConnection)) {
        // This runs before save so that fields the request left unpopulated take their stored
        // values.
        updateFasConnection.copyIfNotPopulated(dbFasConnection)
        FasConnectionResponse(fasConnectionDao.save(updateFasConnection))
      } else {
        // Like the lookup and name errors, this exception fails the returned future rather than
        // being thrown to the caller.
        throw new BadRequestException("Could not update the following fields: cidr, clusterAddress, " +
          "switchAddress, vlanRange, region, directConnectId while NPS connection is in use")
      }
    }
  }

}
