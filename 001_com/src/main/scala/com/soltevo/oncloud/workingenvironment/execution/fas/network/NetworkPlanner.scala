package com.soltevo.oncloud.workingenvironment.execution.fas.network

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.nexus.{Messages => NM, NexusProtocol}
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZM, ZapiProtocol}
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils._
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model.{NetworkConfig, NetworkConfigException}
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait NetworkPlanner {

  implicit def actorSystem: ActorSystem

  implicit def ec: ExecutionContext

  val nexusClient: NexusProtocol
  val zapiClient: ZapiProtocol

  val logger: Logger

  /**
    * Compute the next network configuration that should be used by the FAS system. Note that we need to query both the
    * Cisco switch and the FAS system to gather the necessary information for figuring out the next network
    * configuration.
    *
    * The next network switch configuration will be determined by the following inputs:
    *
    * - The inclusive range of VLAN IDs that can be used.  This range may be further restricted by the Cisco switch.
    * - An IP block that nested subnets will be derived from.
    *
    * The logic for figuring out the next network switch configuration is as follows:
    * 1. Get the subnets that are currently used by the Cisco switch;
    * 2. Get the Logical Interfaces (LIFs) that currently in use by the FAS;
    * 3. Get the VLANs that are currently in use by the Cisco switch;
    * 4. Get the VLANs that are currently in use by the FAS;
    * 5. Merge the two sets of VLANs retrieved from the step #3 and #4;
    * 6. Add the VLANs encoded in the names of the Cisco switch's OnCloud VRFs;
    * 7. Check that there is an unused VLAN;
    * 8. Merge the two sets of subnets/LIFs retrieved from the step #1 and #2;
    * 9. Figure out the next unused subnet from the merged set of subnets/LIFs retrieved from the step #8.
    *
    * Note that the returned future fails if there is no available VLAN that was found in the range of VLAN
    * IDs that were provided.
    *
    * @param  switchCredentials   the credentials to authenticate to the Cisco switch.
    * @param  clusterCredentials  the administrator credentials to authenticate to the FAS system.
    * @param  vlanRange           the inclusive range of VLAN IDs that can be used.  This range may be further
    *                             restricted by the Cisco switch.
    * @param  firstCidr           the subnet that the search will start from and that all the nested subnets (i.e. the
    *                             subnets that will be returned by this method) will be derived from.
    * @return the next available <code>NetworkConfig</code> that can be used to provision a new User SVM.
    */
  def nextNetworkConfig(
                         switchCredentials: NM.NexusCredentials,
                         clusterCredentials: ZM.Credentials,
                         vlanRange: (Int, Int),
                         firstCidr: String
                       ) : Future[NetworkConfig] = {

    // Find the next available VLAN
    val nextVlanFuture = nextAvailableVlan(
      switchCredentials, clusterCredentials, vlanRange
    )

    // Find the next available CIDR
    val nextCidrFuture = nextAvailableCidr(
      switchCredentials, clusterCredentials, firstCidr
    )

    // Both futures are created above this point, so the VLAN and CIDR lookups run concurrently. If
    // either fails, this future fails with the same exception, including the
    // NetworkConfigException for an exhausted VLAN range.
    val nc = for {
      nextVlan <- nextVlanFuture
      nextCidr <- nextCidrFuture
    } yield {
      // The management and data addresses use offsets 2 and 3 of the chosen subnet, so the two
      // never coincide.
      NetworkConfig(
        vlan       = nextVlan,
        cidr       = nextCidr,
        svmMgmtIp  = ipInCidr(nextCidr, 2),
        svmDataIp  = ipInCidr(nextCidr, 3)
      )
    }

    // andThen only adds logging on success. It returns a future with the same result as nc, so
    // failures reach the caller unchanged.
    nc andThen {
      case Success(s) => logger.info(s"Found next network switch configuration: $s")
    }

  }

  /**
    * Compute the next available VLAN ID to be used as the FCP VLAN ID.
    *
    * To figure out the available VLANs, both the Cisco switch and the FAS systems have to be checked.  Once all used
    * VLAN IDs are known, the available VLAN IDs can be derived.
    *
    * @param  switchCredentials  the credentials to authenticate to the Cisco switch.
    * @param  clusterCredentials the administrator credentials to authenticate to the FAS system.
    * @param  vlanRange          the inclusive range of VLAN IDs that can be used.  This range may be further
    *                            restricted by the Cisco switch.
    * @return the next available VLAN ID.
    */
  def nextAvailableVlan(
                         switchCredentials: NM.NexusCredentials,
                         clusterCredentials: ZM.Credentials,
                         vlanRange: (Int, Int)
                       ) : Future[Int] = {

    // Extract the range of VLANs that may be used.
    val (minVlan, maxVlan) = vlanRange

    // A VRF named with this prefix carries its VLAN ID as the suffix: "OnCloud-VRF120" marks VLAN
    // 120 as used. A non-numeric suffix makes toInt throw, which fails the whole VLAN lookup.
    val vrfPrefix = "OnCloud-VRF"

    // The three queries run one after another: VRFs, then switch VLANs, then FAS VLAN ports. The
    // first failure short-circuits the rest and fails allVlans.
    val allVlans =
      // Get all the VRFs that currently used by the Cisco switch
      nexusClient.vrfs(switchCredentials) flatMap { switchVrfs =>
        // Get all the VLANs that currently used by the Cisco switch
        nexusClient.vlans(switchCredentials) map {
          // Only the switch VLAN IDs are kept, so they can be merged with the FAS and VRF IDs as
          // plain Ints.
          _.map(_.id)
        } flatMap { switchVlans =>
          // Get all the VLANs that currently used by the FAS system
          zapiClient.vlanPorts(clusterCredentials) map { clusterVlanPorts =>
            (switchVlans ++ clusterVlanPorts.map(_.vlanId) ++ switchVrfs.filter(_.startsWith(vrfPrefix)).map(_.substring(vrfPrefix.length).toInt)).distinct
          }
        }
      }

    allVlans map { vlans =>

      NetworkingUtils.nextAvailableVlan(minVlan, maxVlan, vlans.toSet) match {
        // Throwing inside map turns the result into a failed future carrying this exception,
        // rather than throwing to the caller.
        case None =>
          throw NetworkConfigException(s"No available VLAN was found between $minVlan and $maxVlan")
        case Some(vlan) => vlan
      }

    }

  }

  /**
    * Compute the next available subnet (IPv4 CIDR to be precise).
    *
    * @param  switchCredentials   the credentials to authenticate to the Cisco switch.
    * @param  clusterCredentials  the administrator credentials to authenticate to the FAS system.
    * @param  firstCidr           the subnet that the search will start from.
    * @return the next available subnet.
    */
  def nextAvailableCidr(
                         switchCredentials: NM.NexusCredentials,
                         clusterCredentials: ZM.Credentials,
                         firstCidr: String
                       ) : Future[String] = {

    val allLifs =
      // Get all the LIFs that are currently used by the Cisco switch
      nexusClient.vlanInterfaces(switchCredentials) flatMap { switchLifs =>
        // Get all the LIFs that are currently used by the FAS system
        zapiClient.lifs(clusterCredentials, None) map { clusterLifs =>
          // A switch interface can carry several addresses, so they are flattened. Each FAS LIF
          // contributes one address.
          switchLifs.map(_.addresses).flatten ++ clusterLifs.map(_.address)
        }
      }

    allLifs map { lifs =>
      // The search starts at firstCidr and must avoid every address gathered from both the switch
      // and the FAS.
      nextAvailableCidrBlock(firstCidr, lifs)
    }

  }

}
