/*
 * Drives cluster network setup and teardown through zapiClient, chaining the remote calls as
 * Futures. Configuration creates every requested vlan port. Only after all of those succeed does
 * it optionally create an ipspace and then a broadcast domain from those ports. Teardown removes
 * every port with a given vlan id, or a matching broadcast domain along with its ipspace. Logging
 * happens only on success, and a failed call reaches the caller as a failed Future.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success => TrySuccess}

trait FasClusterNetworking {
  implicit def actorSystem: ActorSystem
  implicit def ec: ExecutionContext
  val logger: Logger
  val zapiClient: ZapiProtocol

  def configureFasNetworking(credentials: Credentials, vlanRequests: Seq[CreateVlanPortRequest], ipspaceAndBroadcastDomain: Option[IpSpaceAndBroadcastDomain]): Future[String] = {
    // Creates the ipspace, then a broadcast domain holding one port per requested vlan
    def createIpspaceAndBroadcastDomain(ipspaceName: String, broadcastDomainName: String): Future[String] = {
      val f = for {
        _ <- zapiClient.createIpSpace(credentials, ipspaceName)
        // Each port is named homePort-vlanId, so homePort e0a with vlanId 100 becomes e0a-100.
        // This call runs only after the ipspace is created.
        _ <- zapiClient.createBroadcastDomain(credentials, CreateBroadcastDomainRequest(broadcastDomainName, ipspaceName, 1500, vlanRequests.map { vr=> Port(s"${vr.homePort}-${vr.vlanId}", vr.homeNode)}))
      } yield Success
      f.andThen {
        case TrySuccess(_) => logger.info(s"IPSpace '$ipspaceName' and broadcast domain '$broadcastDomainName' set for working environmetn")
      }
    }

    // Every vlan call starts as soon as this val is built, and they run concurrently. The combined
    // Future fails if any call fails, but the other calls are not cancelled.
    val createVlanPorts = Future.sequence( vlanRequests.map {
      vlanReq =>
        zapiClient.createVlan(credentials, vlanReq)
          .andThen { case TrySuccess(result) =>
            logger.info(s"creating vlan port with id ${vlanReq.vlanId} on parent interface ${vlanReq.homePort} on node ${vlanReq.homeNode}")
          }
    })

    val f = for {
      _ <- createVlanPorts
      // With no ipspace requested, the chain ends with FSuccess right after the vlan ports.
      _ <- ipspaceAndBroadcastDomain.fold(FSuccess) {
        ipsbd => createIpspaceAndBroadcastDomain(ipsbd.ipSpace, ipsbd.broadcastDomain)
      }
    } yield Success
    f.andThen { case TrySuccess(resp) => logger.info(s"Vlan created on cluster nodes") }
  }

  def deleteNpsVlanFromAllPorts(credentials: Credentials, vlanId: Int): Future[Seq[Any]] = {
    // Deletes every found port concurrently. An empty lookup gives an empty Seq and deletes
    // nothing.
    val deleteVlanPorts = zapiClient.vlanPortsByVlanId(credentials, vlanId).flatMap {
      vlanPorts =>
        Future.sequence(vlanPorts.map {
          homePort =>
            zapiClient.deleteVlan(credentials, DeleteVlanPortRequest(vlanId, homePort.interfaceName, homePort.node)).andThen {
              case TrySuccess(_) => logger.info(s"deleting $homePort")
            }
        })
    }

    deleteVlanPorts.andThen {
      case TrySuccess(_) =>
        logger.info(s"Successfully deleted all vlan ports with vlan id $vlanId")
    }
  }

  def deleteIpSpaceAndBroadcastDomain(credentials: Credentials, ipSpaceAndBroadcastDomain: IpSpaceAndBroadcastDomain): Future[String] = {
    val f = for {
      // A domain is chosen only if both its name and its ipspace match. If none matches, nothing
      // is deleted, but the result is still Success and the message is logged.
      broadcastDomains <- zapiClient.broadcastDomains(credentials).map {
        bcs => bcs.find(bc => bc.broadcastDomain == ipSpaceAndBroadcastDomain.broadcastDomain && bc.ipSpace == ipSpaceAndBroadcastDomain.ipSpace)
      }
      _ <- broadcastDomains.fold[Future[Any]](FSuccess) {
        bc =>
          zapiClient.deleteBroadcastDomain(credentials, DeleteBroadcastDomainRequest(bc.broadcastDomain, bc.ipSpace))
            .flatMap(_ => zapiClient.deleteIpSpace(credentials, bc.ipSpace))
      }
    } yield Success

    f.andThen {
      case TrySuccess(_) => logger.info(s"IP space ${ipSpaceAndBroadcastDomain.ipSpace} and Broadcast domain ${ipSpaceAndBroadcastDomain.broadcastDomain} successfully deleted")
    }
  }
}
