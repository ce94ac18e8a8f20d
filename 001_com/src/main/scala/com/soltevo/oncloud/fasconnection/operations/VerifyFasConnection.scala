package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.rest.fasconnection.model.{FasConnectionResponse, UpdateFasConnectionRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException

import scala.concurrent.{ExecutionContext, Future}

/**
  * NPS already containing cluster connection related information will be handled by this class.
  * All the Fas connection configurations information will be validated here
  */
trait VerifyFasConnection {

	def fasConnection(fasConnectionPublicId: String): Future[FasConnectionResponse]

	val fasConnectionDao: FasConnectionDao

	def retrieveFasInformationAndBuildResponse(fasConnection: FasConnection): Future[FasConnectionResponse]

	implicit def ec: ExecutionContext

	/**
	  * Verifying connectivity of Fas Connection by its public ID
	  *
	  * @param fasConnectionId : Fas Connection public ID
	  * @return FasConnection Representation after verification
	  */
	def verifyFasConnection(fasConnectionId: String): Future[FasConnectionResponse] = {

		// Collects the error messages of the three unit sections and fails the call if any of them
		// is set.
		def assertNoUnitErrorMsgs(fasConn: FasConnectionResponse) = {
			// Option turns a null message into None, so flatten drops it and a null is never
			// joined.
			val errorMessages = Seq(
				Option(fasConn.clusterInformation.errorMessage),
				Option(fasConn.directConnectInfo.errorMessage),
				Option(fasConn.networkSwitchInfo.errorMessage)
			)

			def assertErrorMsgs(errorMsgs: Seq[Option[String]], fasConnectionResponse: FasConnectionResponse): FasConnectionResponse = {
				// For example, messages "a", null and "b" join to "a, b".
				val unifiedError: String = errorMsgs.flatten.mkString(", ")
				if (unifiedError.nonEmpty) {
					// Thrown inside the map, so the returned Future fails with this exception
					// instead of throwing to the caller.
					throw new BadRequestException(s"Failed verify NPS connection ${fasConnectionResponse.name}. Reason: $unifiedError")
				} else
					fasConnectionResponse
			}

			assertErrorMsgs(errorMessages, fasConn)
		}

		fasConnection(fasConnectionId) map assertNoUnitErrorMsgs
	}

	/**
	  * Build the FasConnectionResponse using already retrieve information at
	  * FasConnection DB object and queries against existing NPS connection
	  *
	  * @param fasConnectionPublicId      : Public ID of fas connection that needs to be updated
	  * @param updateFasConnectionRequest : Connection update request
	  * @return
	  */
	def verifyExistFasConnectionResources(fasConnectionPublicId: String,
	                                      updateFasConnectionRequest: UpdateFasConnectionRequest): Future[FasConnectionResponse] = {
		val updateFasConnection = UpdateFasConnectionRequest.asFasConnectionEntity(updateFasConnectionRequest)
		// The stored connection is applied to the entity built from the request before the
		// response is built from that same entity.
		updateFasConnection.copyIfNotPopulated(fasConnectionDao.getConnectionByPublicId(fasConnectionPublicId))
		retrieveFasInformationAndBuildResponse(updateFasConnection)
	}
}
