/*
 * Combines the create, retrieve, verify, update and delete connection traits into one operations
 * trait. It adds a port lookup that fills in any cluster address, user name or password passed as
 * null from the stored connection.
 */
package com.soltevo.oncloud.fasconnection

import com.soltevo.oncloud.fasconnection.operations._
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort

import scala.concurrent.Future

trait FasConnectionOperations extends RetrieveFasConnection with VerifyFasConnection with DeleteFasConnection with CreateFasConnection with UpdateFasConnection {

  def physicalPortsByFasConnectionId(fasConnectionId: String, newClusterAddress: String,
                                     newClusterUsername: String, newClusterPassword: String): Future[Seq[ClusterPhysicalPort]] = {
    // An unknown id throws ResourceNotFoundException here, synchronously, even when all three
    // overrides are supplied.
    val fasConnection = fasConnectionDao.getConnectionByPublicId(fasConnectionId)
    // Option(x) treats only null as missing. For example, a new address with a null user name and
    // password sends the new address with the saved credentials.
    clusterPhysicalPortsByFasConnectionId(fasConnectionId,
      Option(newClusterAddress) getOrElse fasConnection.clusterAddress,
      Option(newClusterUsername) getOrElse fasConnection.ontapCredentials.userName,
      Option(newClusterPassword) getOrElse fasConnection.ontapCredentials.password)
  }
}
