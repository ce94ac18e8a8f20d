/*
 * Sets up networking for an SVM through a ZAPI client. createSvmNetworkResources starts enabling
 * NFS, CIFS and iSCSI at once, while handleRouting creates the management and data LIFs and then
 * adds a default route. Once both the routing and the protocol change have finished, the NFS
 * service is enabled and the result is futures.Success. When no IP space is given, the routing
 * group name returned by data LIF creation is used for the default route. Implementers supply the
 * logger, the ZAPI client and the implicit ActorSystem and ExecutionContext on which every future
 * step runs.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Credentials, _}
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils._
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model.NetworkConfig
import org.apache.commons.net.util.SubnetUtils
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait SvmNetworking {

  implicit def actorSystem: ActorSystem

  /**
   * Every map, flatMap and andThen in the trait runs on this context.
   */
  implicit def ec: ExecutionContext

  val logger: Logger

  val zapiClient: ZapiProtocol

  def createSvmNetworkResources(
      credentials: Credentials,
      svmName: String,
      vlanConfig: VlanConfiguration,
      networkConfig: NetworkConfig,
      optionIpSpaceBcDomain: Option[IpSpaceAndBroadcastDomain]): Future[String] = {

    // This is created before the for-comprehension so the protocol request runs at the same time
    // as LIF creation and routing. Inside the for, it would wait for routing to finish. A routing
    // failure fails the result but does not stop this request.
    val enableProtocolsFuture = enableDataProtocols(credentials, svmName)

    for {
      _ <- handleRouting(
        credentials, svmName, vlanConfig, networkConfig, optionIpSpaceBcDomain
      )
      // NFS is enabled only after both routing and the protocol change succeed, because
      // enableNfsService is chained on the protocol future.
      _ <- enableProtocolsFuture flatMap (_ => enableNfsService(credentials, svmName))

    } yield futures.Success
  }

  def createLifs(
      credentials: Credentials,
      svmName: String,
      vlanConfig: VlanConfiguration,
      networkConfig: NetworkConfig): Future[String] = {
    val netmask = new SubnetUtils(networkConfig.cidr).getInfo.getNetmask

    val mgmtLifFuture = createManagementLif(
      credentials,
      svmName,
      vlanConfig,
      networkConfig,
      netmask
    )

    val dataLifFuture = createDataLif(
      credentials,
      svmName,
      vlanConfig,
      networkConfig,
      netmask
    )

    // Both LIF requests are already in flight, so the for only waits on them. The management LIF's
    // value is discarded, but its failure still fails the whole future. The data LIF's routing
    // group name is what gets returned.
    for {
      _ <- mgmtLifFuture
      routingGroupName <- dataLifFuture
    } yield routingGroupName

  }

  def createDataLif(
      credentials: Credentials,
      svmName: String,
      vlanConfig: VlanConfiguration,
      networkConfig: NetworkConfig,
      netmask: String): Future[String] = {
    createLif(
      credentials,
      CreateLifRequest(
        svmName,
        s"${svmName}_data_lif",
        LifRoles.data,
        vlanConfig.node,
        vlanConfig.interfaceName,
        networkConfig.svmDataIp,
        netmask,
        Some(FirewallPolicies.data),
        Seq()
      ),
      svmName
    )
  }

  def createManagementLif(
      credentials: Credentials,
      svmName: String,
      vlanConfig: VlanConfiguration,
      networkConfig: NetworkConfig,
      netmask: String): Future[String] = {
    // This is the same request as the data LIF except for the _mgmt_lif name suffix, the
    // management IP and the mgmt firewall policy.
    createLif(
      credentials,
      CreateLifRequest(
        svmName,
        s"${svmName}_mgmt_lif",
        LifRoles.data,
        vlanConfig.node,
        vlanConfig.interfaceName,
        networkConfig.svmMgmtIp,
        netmask,
        Some(FirewallPolicies.mgmt),
        Seq()
      ),
      svmName
    )
  }

  def createLif(
      credentials: Credentials,
      createLifRequest: CreateLifRequest,
      svmName: String): Future[String] = {
    zapiClient
      .createLif(credentials, createLifRequest)
      .andThen {
        case Success(routingGroupName) =>
          logger.info(
            s"Lif ${createLifRequest.name} with role ${LifRoles.data.toString} created on svm $svmName with address ${createLifRequest.ipAddress}")
          routingGroupName
      }
  }

  private def addRoutingGroupRoute(
      createRouteGroupRequest: CreateRoutingGroupRouteRequest,
      credentials: Credentials) = {
    zapiClient.addRoutingGroupRoute(credentials, createRouteGroupRequest) andThen {
      case Success(x) =>
        logger.info(
          s"Routing group route ${createRouteGroupRequest.destination} -> ${createRouteGroupRequest.gateway} added to routing group ${createRouteGroupRequest.routingGroup} on svm ${createRouteGroupRequest.svmName}")
    }
  }

  private def addNetworkRoute(
      createNetworkRouteRequest: CreateNetworkRouteRequest,
      credentials: Credentials) = {
    zapiClient.addNetworkRoute(credentials, createNetworkRouteRequest) andThen {
      case Success(x) =>
        logger.info(
          s"Network route ${createNetworkRouteRequest.destination} -> ${createNetworkRouteRequest.gateway} added on svm ${createNetworkRouteRequest.svmName}")
    }
  }

  // Creates the LIFs, then adds a default route: a network route when an IP space is given, else a routing group route
  private def handleRouting(
      credentials: Credentials,
      svmName: String,
      vlanConfig: VlanConfiguration,
      networkConfig: NetworkConfig,
      optionIpSpaceBcDomain: Option[IpSpaceAndBroadcastDomain]): Future[String] = {
    optionIpSpaceBcDomain match {
      case Some(_) =>
        for {
          _ <- createLifs(credentials, svmName, vlanConfig, networkConfig)
          _ <- addNetworkRoute(
            CreateNetworkRouteRequest(
              "0.0.0.0/0",
              ipInCidr(networkConfig.cidr, 1),
              None,
              svmName
            ),
            credentials
          )
        } yield futures.Success
      case None =>
        for {
          routingGroupName <- createLifs(
            credentials,
            svmName,
            vlanConfig,
            networkConfig
          )
          // Without an IP space, the default route goes into the routing group returned by data
          // LIF creation.
          _ <- addRoutingGroupRoute(
            CreateRoutingGroupRouteRequest(
              routingGroupName,
              "0.0.0.0/0",
              ipInCidr(networkConfig.cidr, 1),
              None,
              svmName
            ),
            credentials
          )
        } yield futures.Success
    }
  }

  private def enableDataProtocols(credentials: Credentials, svmName: String) = {
    // All three protocols are set in one request.
    val enableSvmProtocolsRequest = EnableSvmProtocols(
      svmName,
      Seq(Protocols.nfs, Protocols.cifs, Protocols.iscsi)
    )
    zapiClient.setSvmProtocols(credentials, enableSvmProtocolsRequest) andThen {
      case Success(x) =>
        logger.info(
          s"Successfully enabled NFS, CIFS and iSCSI protocols on svm $svmName")
    }
  }

  private def enableNfsService(credentials: Credentials, svmName: String) = {
    // The ZAPI future is returned as is, with no logging.
    zapiClient.enableNfs(credentials, svmName)
  }
}
