/*
 * Creates and removes a storage virtual machine through the ZAPI client, chaining each cluster
 * call on the future of the one before. Creation resolves a VLAN, picks an aggregate for the root
 * volume, creates the SVM, then adds network and then security resources. Deletion stops the SVM
 * and orders its volumes so children come before parents. Non-root volumes are then unmounted and
 * taken offline together, destroyed one at a time, and followed by the root volume and the SVM
 * itself. Implementers supply the aggregate and VLAN lookups, the network and security steps, and
 * the implicit execution context the futures run on.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.simplicator.client.common.storage._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model.NetworkConfig
import org.slf4j.Logger

import scala.annotation.tailrec
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait SvmResources {

implicit def actorSystem: ActorSystem
implicit def ec: ExecutionContext

val zapiClient: ZapiProtocol
val logger: Logger

/**
 * These defaults are passed unchanged into every CreateSvmRequest built below.
 */
val languageDefault = "C.UTF-8"
val snapshotPolicyDefault = "default"
val quotaPolicyDefault = "default"

def findAggregate(credentials: Credentials, requiredCapacity: Capacity): Future[Aggregate]

def findVlan(credentials: Credentials, vlanId: Int): Future[VlanConfiguration]

def createSvmNetworkResources(credentials: Credentials,
                              svmName: String,
                              vlanConfig: VlanConfiguration,
                              networkConfig: NetworkConfig,
                              optionIpSpaceBcDomain: Option[IpSpaceAndBroadcastDomain]): Future[String]

def createSvmSecurityResources(clusterCredentials: Credentials,
                               svmCredentials: SvmCredentials,
                               svmName: String,
                               subnetCidr: String): Future[String]

  def createSvmAndResources(clusterCredentials: Credentials,
                            svmName: String,
                            svmCredentials: SvmCredentials,
                            rootVolumeName: String,
                            networkConfig: NetworkConfig,
                            subnetCidr: String,
                            optionVlanConfig: Option[VlanConfiguration],
                            optionIpSpaceBcDomain: Option[IpSpaceAndBroadcastDomain]): Future[String] = {
    logger.info(s"Starting to create svm $svmName")

    def createSvmRequest(rootVolumeAggregate: Aggregate) = {
      CreateSvmRequest(svmName, rootVolumeAggregate.name, rootVolumeName, NameServerSwitches.file, languageDefault,
        quotaPolicyDefault, VolumeSecurityStyles.mixed, snapshotPolicyDefault, optionIpSpaceBcDomain.map(_.ipSpace))
    }

    val f = for {
      // A VLAN configuration already given is only wrapped in a future; otherwise it is looked up
      // by networkConfig.vlan.
      vlanConfig <- optionVlanConfig.map(Future(_)).getOrElse(findVlan(clusterCredentials, networkConfig.vlan))
      // The root volume only needs an aggregate that can hold 1 gigabyte.
      rootVolumeAggr <- findAggregate(clusterCredentials, 1 gigabyte)
      _ <- zapiClient.createSvm(clusterCredentials, createSvmRequest(rootVolumeAggr))
      _ <- createSvmNetworkResources(clusterCredentials, svmName, vlanConfig, networkConfig, optionIpSpaceBcDomain)
      _ <- createSvmSecurityResources(clusterCredentials, svmCredentials, svmName, subnetCidr)
    } yield com.soltevo.oncloud.futures.Success
    // andThen only logs, so the returned future keeps the result or failure of the chain. A
    // failing step skips the later ones, and nothing already created is undone here.
    f.andThen { case Success(_) => logger.info(s"svm $svmName created successfully") }
  }

  /**
   * Orders volumes so that volumes without a parent volume come last and every volume comes before its parent.
   * @param volumes list of volumes to order
   * @param ordered a list of volumes where each volume is prerequisite for volume before
   */
  @tailrec
  final def orderVolumes(volumes: List[Volume], ordered: List[Volume]): List[Volume] = {
    // Example: A with no parent, B under A, C under B. The first pass gives ordered [A] and leaves
    // [B, C]. The next passes give [B, A] and then [C, B, A], after which no volumes remain.
    if (volumes.isEmpty) {
      ordered
    } else if (ordered.isEmpty) {
      // The first pass seeds the result with the volumes that have no parent. If none has an empty
      // parent, the volumes are returned as given.
      if (!volumes.exists(_.parentVolumeName.isEmpty)) volumes
      else orderVolumes(volumes.filterNot(_.parentVolumeName.isEmpty), volumes.filter(_.parentVolumeName.isEmpty))
    } else {
      val orderedNames: List[String] = ordered.map(_.name)
      // Volumes whose parent is already placed are moved next. They are prepended, so they come
      // before their parents.
      val toMove = volumes.filter(vol => orderedNames.contains(vol.parentVolumeName))
      // When no volume can be placed, the rest are prepended in their given order, for example
      // those whose parent is missing from the list.
      if (toMove.isEmpty) volumes ::: ordered
      else orderVolumes(volumes.filterNot(toMove.contains(_)), toMove ::: ordered)
    }
  }

  /**
   * The strategy for deleting svm is:
   *  1 stop svm
   *  2 umount (forced) and offline non root volumes
   *  3 delete non root volumes one after another
   *  4 offline root volume
   *  5 delete root volume
   *  6 delete vserver
   * If no svm with the given name exists, nothing is deleted.
   * @param clusterCredentials credentials of the cluster where the svm is to be deleted
   * @param svmName name of the svm to delete
   */
  def deleteSvmAndDependencies(clusterCredentials: Credentials, svmName: String): Future[String] ={
    //destroy volumes in proper order
    def deleteNonRootVolumes(volumes: Seq[Volume]) = {
      // All unmounts start at once, and each volume is offlined only after its own unmount. If any
      // call fails, the combined future fails and no volume is destroyed.
      val calls = Future.sequence(volumes.map(volume =>
        zapiClient.unmountVolume(clusterCredentials, UnmountVolumeRequest(volume.name, svmName, force = true))
          .flatMap(_ => zapiClient.offlineVolume(clusterCredentials, StopVolumeRequest(volume.name, svmName)))
      ))
      calls.flatMap { _ =>
        // The fold chains the destroys so that each starts only after the previous one succeeds.
        // They follow orderVolumes, so a child is destroyed before its parent.
        volumes.foldLeft[Future[Any]](Future()) {
          case (accum, vol) => accum.flatMap { _ =>
            zapiClient.destroyVolume(clusterCredentials, RemoveVolumeRequest(vol.name, svmName))
              .andThen { case Success(_) => logger.info(s"successfully destroyed volume ${vol.name} on svm $svmName")}
          }
        }
      }
    }

    def deleteRootVolume(volume: Volume) = {
      // The root volume is offlined without being unmounted first.
      zapiClient.offlineVolume(clusterCredentials, StopVolumeRequest(volume.name, svmName)).flatMap { _ =>
        zapiClient.destroyVolume(clusterCredentials, RemoveVolumeRequest(volume.name, svmName))
          .andThen { case Success(_) => logger.info(s"successfully detroyed root volume ${volume.name} on svm $svmName")}
      }
    }

    def stopSvm = {
      zapiClient.stopSvm(clusterCredentials, svmName).andThen {
        case Success(_) => logger.info(s"svm $svmName successfully stopped")
      }
    }

    zapiClient.svms(clusterCredentials).flatMap { svms =>
      // The SVM must match the given name exactly; only a match starts the deletion chain.
      svms.find(_.svmName == svmName) match {
        case Some(_) => for {
          _ <- stopSvm
          svmVolumes <- zapiClient.volumes(clusterCredentials, svmName).map(volumes => orderVolumes(volumes.toList, Nil))
          _ <- deleteNonRootVolumes(svmVolumes.filter(!_.isVserverRoot))
          // If the listing has no root volume, get throws inside the chain. The returned future
          // then fails before destroySvm is called.
          _ <- deleteRootVolume(svmVolumes.find(_.isVserverRoot).get)
          _ <- zapiClient.destroySvm(clusterCredentials, svmName)
        } yield {
          logger.info(s"Successfully deleted svm $svmName and its dependencies")
          com.soltevo.oncloud.futures.Success
        }
        case None => logger.info(s"Svm with name $svmName was not found. Skipping svm deletion")
          // No further cluster calls are made when the SVM is missing.
          FSuccess
      }
    }
  }

  def optCreateIpspaceAndBc(credentials: Credentials, workingEnvironmentName: String): Future[Option[IpSpaceAndBroadcastDomain]] = {
    for {
      ontapVersion <- zapiClient.ontapVersion(credentials)
    } yield {
      // && binds tighter than ||, so 8.3 and any later generation qualify, while 8.2 and earlier
      // give None.
      if (ontapVersion.generation == 8 && ontapVersion.major > 2 || ontapVersion.generation > 8) {
        // Only names are built here, from the working environment name. For "we1" they are
        // occm_ips_we1 and occm_bc_we1.
        Some(IpSpaceAndBroadcastDomain(s"occm_ips_$workingEnvironmentName", s"occm_bc_$workingEnvironmentName"))
      } else None
    }
  }
}
