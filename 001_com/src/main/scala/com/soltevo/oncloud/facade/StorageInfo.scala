/*
 * Gathers cluster, system and network-interface details for one stored working environment by
 * asking ONTAP directly. Implementers provide the ZAPI client service and the lookup from public
 * id to working environment. The three queries run concurrently and are joined into a single
 * OntapAdvancedInfo.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.ZapiClientService
import com.soltevo.oncloud.facade.StorageInfo.OntapAdvancedInfo
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterInfo, LifResponse, SystemInfo}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait StorageInfo {
  var zapiClientService: ZapiClientService
  var workingEnvironmentDao: WorkingEnvironmentDao

  def workingEnvByPublicId(storageId: String): WorkingEnvironment

  /**
   * The working-environment lookup runs synchronously on the calling thread, so any error it
   * throws escapes before a Future is returned.
   */
  def getAdvancedInfo(storageId: String): Future[OntapAdvancedInfo] = {
    val zapiClient = zapiClientService.zapiClient()
    val workingEnvironment: WorkingEnvironment = workingEnvByPublicId(storageId)
    val zapiCredentials = workingEnvironment.credentials

    // Call ONTAP right now
    val clusterInfoF: Future[ClusterInfo] = zapiClient.clusterInfo(workingEnvironment.credentials)
    // The three futures are created before the for-comprehension, so the calls run in parallel. A
    // null svmName becomes None through Option. If several calls fail, the result carries the
    // failure that comes first in the order cluster, lifs, system.
    val lifsF: Future[Seq[LifResponse]] = zapiClient.lifs(zapiCredentials, Option(workingEnvironment.svmName))
    val systemInfoF: Future[SystemInfo] = zapiClient.systemInfo(zapiCredentials)

    for {
      clusterInfo <- clusterInfoF
      lifs <- lifsF
      systemInfo <- systemInfoF
    } yield OntapAdvancedInfo(clusterInfo, systemInfo, lifs)
  }
}

object StorageInfo {

  /**
   * Field order differs from the fetch order: system info comes second and LIFs last.
   */
  case class OntapAdvancedInfo(clusterInfo: ClusterInfo, systemInfo: SystemInfo, lifs: Seq[LifResponse])

}
