/*
 * Wraps ZAPI volume calls for a given storage VM. Cloning forwards a request built from its
 * arguments, and the two lookups return volumes with their capacities converted to GB. Credentials
 * are passed in on each call rather than stored.
 */
package com.soltevo.oncloud.workingenvironment.execution.operation.zapi

import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{CloneVolumeRequest, Credentials, Volume}
import com.soltevo.oncloud.zapi.{ZapiClient => Client}
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

trait ZapiVolume extends Client {
  implicit def ec: ExecutionContext

  private val logger = LoggerFactory.getLogger("ZapiVolume")

  def cloneVolume(volumeName: String,
                  parentVolume: String,
                  credentials: Credentials,
                  svmName: String): Future[Any] = {
    logger.info(s"Cloning volume $parentVolume to a new volume $volumeName on $svmName vserver")
    val cloneVolReq = CloneVolumeRequest(parentVolume, volumeName, svmName)
    // The client's future is returned as is, so completion and failure are left entirely to the
    // caller.
    zapiClient.cloneVolume(credentials, cloneVolReq)
  }

  def volume(clusterCredentials: Credentials, svmName: String, volumeName: Option[String]): Future[Option[Volume]] = {
    logger.debug(s"Retrieve volume $volumeName for cluster: ${clusterCredentials.ip} under svm $svmName")
    // The client may return several volumes, and each is converted to GB. headOption then keeps
    // only the first, so an empty result becomes None, and with two matches the second is dropped.
    zapiClient.volumes(clusterCredentials, svmName, volumeName)
      .map(_.map(VolumeUtils.convertVolumeCapacities(_, capacityUnits.GB))).map(_.headOption)
  }

  def volumes(clusterCredentials: Credentials, svmName: String): Future[Seq[Volume]] = {
    logger.debug(s"Retrieve all volumes for cluster: ${clusterCredentials.ip} under svm " +
      s"$svmName")
    // Same GB conversion as the single-volume lookup but with no name filter; an empty result
    // stays an empty sequence.
    zapiClient.volumes(clusterCredentials, svmName)
      .map(_.map(VolumeUtils.convertVolumeCapacities(_, capacityUnits.GB)))
  }

}
