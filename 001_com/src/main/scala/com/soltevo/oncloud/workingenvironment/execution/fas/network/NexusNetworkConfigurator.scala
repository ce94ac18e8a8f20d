/*
 * Sets up and tears down a per-VLAN network on a Nexus switch through nexusClient, deriving the
 * VRF and VLAN names from the VLAN number. Setup runs three stages in order: it creates the VRF
 * and VLAN, then configures ports, the VLAN interface and BGP, then saves the running
 * configuration. Teardown runs two stages: it removes BGP and the VLAN interface, then removes the
 * VLAN and the VRF. Failures during teardown are logged and recovered for each item. Implementers
 * must supply the actor system, execution context, client and logger.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.network

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model._
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.nexus.Messages.{NexusCredentials, _}
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success => SSuccess}

trait NexusNetworkConfigurator extends NetworkDefaults {

  implicit def actorSystem:ActorSystem

  implicit def ec: ExecutionContext

  val nexusClient: NexusProtocol

  val logger: Logger

  def configureNexusNetwork(credentials: NexusCredentials, networkConfig: NetworkConfig): Future[NetworkConfig] = {
    val vlan = networkConfig.vlan
    val cidr = networkConfig.cidr
    val bgpAuthKey = networkConfig.bgpAuthKey

    // For vlan 120 this gives "OnCloud-VRF120" and "OnCloud-VLAN120". deleteNexusNetwork builds
    // the VRF name with the same pattern, so both patterns must stay in step.
    val vrfName = s"OnCloud-VRF$vlan"
    val vlanName = s"OnCloud-VLAN$vlan"

    // Both requests run at the same time. Future.sequence fails if either one fails, and that
    // stops the later stages in the for-comprehension.
    def createVrfAndVlan(vlan: Int, vrfName: String, vlanName: String, credentials: NexusCredentials): Future[Seq[String]] = {
      Future.sequence(Seq(
        nexusClient.createVrf(credentials, vrfName),
        nexusClient.createVlan(credentials, CreateVlanRequest(vlan, vlanName))
      )).andThen {
        case SSuccess(_) =>
          logger.info(s"Successfully created $vrfName and $vlanName, starting to configure ports and interfaces for the new VLAN")
      }
    }

    // This stage runs only after VRF and VLAN creation has succeeded. The interface and BGP
    // settings both name that VRF. The SVM address is NetworkingUtils.ipInCidr(cidr, 1) combined
    // with svmNetmaskBits.
    def configureBgpAndVlanInterface(vlan: Int, cidr: String, bgpAuthKey: String, vrfName: String, credentials: NexusCredentials): Future[Seq[String]] = {
      Future.sequence(Seq(
        nexusClient.addVlanToAllInterfaces(credentials, vlan),
        nexusClient.createVlanInterface(credentials, CreateVlanInterfaceRequest(vrfName, vlan,
          s"$bgpCustomerIp/$bgpNetmaskBits", Seq(s"${NetworkingUtils.ipInCidr(cidr, 1)}/$svmNetmaskBits"))),
        nexusClient.configureBgp(credentials, ConfigureBgpRequest(vrfName, bgpAwsIp, cidr, bgpAuthKey, customerAsn, awsAsn))
      )).andThen {
        case SSuccess(_) =>
          logger.info(s"Successfully added vlan $vlan to all ports and create vlan interface and configure bgp")
      }
    }

    def saveConfiguration(credentials: NexusCredentials) = {
      // The save call is wrapped in Workflow.monitor, and only the first string of the reply is
      // passed on.
      Workflow.monitor(nexusClient.saveRunningConfiguration(credentials).map(_.headOption), 3).andThen {
        case SSuccess(_) =>
          logger.info(s"Nexus configuration successfully saved")
      }
    }

    // The stages run one after another, and the result is the unchanged networkConfig. A failure
    // in a later stage leaves the earlier switch changes in place.
    for {
      _ <- createVrfAndVlan(vlan, vrfName, vlanName, credentials)
      _ <- configureBgpAndVlanInterface(vlan, cidr, bgpAuthKey, vrfName, credentials)
      _ <- saveConfiguration(credentials)
    } yield networkConfig
  }

  def deleteNexusNetwork(credentials: NexusCredentials, vlan: Int): Future[String] = {
    // failures while removing a single item are logged and treated as success
    val handleFailure = (a: String) => PartialFunction[Throwable, String] {
      case ex =>
        logger.error(s"Could not remove $a", ex)
        Success
    }

    def deleteBgpAndVlanInterface(handleFailure: String => PartialFunction[Throwable, String], vrfName: String, credentials: NexusCredentials, vlan: Int): Future[Seq[String]] = {
      Future.sequence(Seq(
        nexusClient.deleteBgpConfig(credentials, DeleteBgpConfigRequest(vrfName, customerAsn)).recover(handleFailure("BGP")),
        deleteVlanInterfaceIfExists(credentials, vlan).recover(handleFailure("VLAN interface"))
      )).andThen {
        case SSuccess(_) =>
          logger.info(s"Successfully deleted BGP configuration on VRF $vrfName and deleted VlanInterface Vlan$vlan")
      }
    }

    def deleteVlanInterfaceIfExists(credentials: NexusCredentials, vlanId: Int): Future[String] = {
      nexusClient.vlanInterfaces(credentials).flatMap { interfaces =>
        // If there is no interface named "Vlan<id>", this completes with FSuccess and makes no
        // delete call, so repeated teardown is harmless.
        interfaces.find(_.name == s"Vlan$vlanId").fold(FSuccess) { _ =>
          nexusClient.deleteVlanInterface(credentials, vlanId)
        }
      }
    }

    def deleteVlanIfExists(credentials: NexusCredentials, vlanId: Int): Future[String] = {
      nexusClient.vlans(credentials).flatMap { vlans =>
        vlans.find(_.id == vlanId).fold(FSuccess) { _ =>
          nexusClient.deleteVlan(credentials, vlanId)
        }
      }
    }

    def deleteVrfIfExists(credentials: NexusCredentials, vrfName: String): Future[String] = {
      nexusClient.vrfs(credentials).flatMap { vrfs =>
        // The polling step runs after the delete, and also when the VRF was never present. In that
        // case the "not listed" check is met at once.
        vrfs.find(_ == vrfName).fold(FSuccess) { _ =>
          nexusClient.deleteVrf(credentials, vrfName)
        }.flatMap { _ =>
          // waits until the VRF no longer shows up on the switch
          Workflow.monitorTrue(nexusClient.vrfs(credentials).map(vrfList => !vrfList.exists(_ == vrfName)))
            .map(_ => Success)
        }
      }
    }

    def deleteVlanAndVrf(handleFailure: String => PartialFunction[Throwable, String], vrfName: String,
                         credentials: NexusCredentials, vlan: Int): Future[Seq[String]] = {
      Future.sequence(Seq(
        deleteVlanIfExists(credentials, vlan).recover(handleFailure("VLAN")),
        deleteVrfIfExists(credentials, vrfName).recover(handleFailure("VRF"))
      )).andThen {
        case SSuccess(_) =>
          logger.info(s"Successfully deleted Vlan $vlan from all ports on the switch and deleted Vlan interface with vlan $vlan on VRF $vrfName")
      }
    }

    // VLAN 0 is handled as having no network to remove, so this returns FSuccess without
    // contacting the switch.
    if (vlan == 0) {
      FSuccess
    } else {
      val vrfName = s"OnCloud-VRF$vlan"

      // BGP and the VLAN interface are removed before the VLAN and the VRF. Every removal is
      // recovered, so this normally yields Success even when individual items could not be
      // deleted.
      for {
        _ <- deleteBgpAndVlanInterface(handleFailure, vrfName, credentials, vlan)
        _ <- deleteVlanAndVrf(handleFailure, vrfName, credentials, vlan)
      } yield Success
    }
  }

}
