/*
 * Builds status reports for FAS connections by querying three backends per connection: an AWS
 * Direct Connect link, a Nexus switch and an ONTAP cluster. Each per-backend method starts its
 * remote calls at once, so they run concurrently, and recovers any failure into an information
 * object carrying the error message. A failing backend therefore shows up as a field in the
 * response rather than failing the whole request. `fasConnections` loads every stored connection,
 * queries each distinct set of credentials once, and joins the results back onto each connection.
 * `fasConnection` and `unitsInformation` do the same for a single connection.
 */
package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2RestCapacity
import com.soltevo.oncloud.rest.fasconnection.model.{ClusterInformation, DirectConnectInformation, FasConnectionResponse, SwitchInformation}
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, ConnectionResponse, ConnectionStates}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.simplicator.client.nexus.Messages.NexusCredentials
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager.AwsCredentialsWithRegion
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

trait RetrieveFasConnection {
  val fasConnectionDao: FasConnectionDao
  val logger: Logger
  val zapiClient: ZapiProtocol
  val awsClient: AwsProtocol
  val nexusClient: NexusProtocol
  implicit def ec: ExecutionContext

  def fasConnections(): Future[Seq[FasConnectionResponse]] = {
    val fasConnections = fasConnectionDao.getAll

    // Each distinct item is queried once, because duplicates collapse in `toSet`; the result is a
    // map from item to answer, built in parallel by `Future.traverse`.
    def collectInfo[A, B](iter: Iterable[A])(f: A => Future[B]): Future[Map[A, B]] =
      Future.traverse(iter.toSet)(s => f(s).map((s, _))).map(_.toMap)

    val directConnectCredentials = fasConnections.map(
      (fasConn) => AwsCredentialsWithRegion(fasConn.directConnectCredentials, fasConn.region))
    // These three futures are created before the for-comprehension, so switch, cluster and Direct
    // Connect lookups all run at the same time.
    val switchByCredsF = collectInfo(fasConnections.map(_.nexusCredentials))(switchInformation)
    val clusterByCredsF = collectInfo(fasConnections.map(_.ontapCredentials))(clusterInformation)
    val directConnectByCredsF = collectInfo(directConnectCredentials)(directConnectsInformation)
    for {
      switchByCreds <- switchByCredsF
      clusterByCreds <- clusterByCredsF
      directConnectByCreds <- directConnectByCredsF
    } yield fasConnections.map { fasConnection =>
      val directConnectsById =
        // The apply cannot miss, because the map keys were built from these same connections.
        directConnectByCreds(AwsCredentialsWithRegion(fasConnection.directConnectCredentials, fasConnection.region))
      // Lookup order: the connection's own id first, then the `None` entry that
      // `directConnectsInformation` stores when the AWS call failed, then a placeholder. For
      // example, a successful AWS call that lacks this id leaves no `None` key, so the result is
      // "No DX connections were found".
      FasConnectionResponse(fasConnection = fasConnection,
        directConnect = directConnectsById.getOrElse(Some(fasConnection.directConnectId),
        directConnectsById.getOrElse(None, DirectConnectInformation("", "No DX connections were found"))),
        cluster = clusterByCreds(fasConnection.ontapCredentials),
        `switch` = switchByCreds(fasConnection.nexusCredentials)
      )
    }
  }

  def fasConnection(fasConnectionPublicId: String): Future[FasConnectionResponse] = {
    retrieveFasInformationAndBuildResponse(fasConnectionDao.getConnectionByPublicId(fasConnectionPublicId))
  }

  def retrieveFasInformationAndBuildResponse(fasConnection: FasConnection): Future[FasConnectionResponse] = {
      unitsInformation(fasConnection).map( unitsInfo => FasConnectionResponse(fasConnection, unitsInfo))
  }

  def unitsInformation(fasConnection: FasConnection): Future[UnitsInformation] = {
    logger.info(s"Retrieve information for fas connection: ${fasConnection.name}")
    // All three lookups start here before the for-comprehension waits on them, so they run
    // concurrently.
    val directConnectInfo = directConnectInformation(fasConnection.directConnectCredentials,
      fasConnection.directConnectId, fasConnection.region)
    val nexus = switchInformation(fasConnection.nexusCredentials)
    val clusterInfo = clusterInformation(fasConnection.ontapCredentials)
    for {
      connectionInfo <- directConnectInfo
      nexusInfo <- nexus
      clusterInfo <- clusterInfo
    } yield UnitsInformation(connectionInfo, clusterInfo, nexusInfo)
  }

  def switchInformation(nexusCredentials: NexusCredentials): Future[SwitchInformation] = {
    logger.info(s"Retrieve information for nexus switch address: ${nexusCredentials.ip}")
    // The last field is null on success; the error constructor below fills in the address and
    // message instead.
    val switchInformation = nexusClient.information(nexusCredentials)
      .map(nexusInfo => SwitchInformation(nexusInfo.address, nexusInfo.name, nexusInfo.version, nexusInfo.model, null))
    // Any failure of the Nexus call becomes a `SwitchInformation` holding the credential IP and
    // the exception message.
    switchInformation.recover {
      case t: Throwable => SwitchInformation(nexusCredentials.ip, t.getMessage)
    }
  }

  def clusterPhysicalPortsByFasConnectionId(fasConnectionId: String, clusterAddress: String, clusterUsername: String, clusterPassword: String): Future[Seq[ClusterPhysicalPort]] =
    // Packs the three strings into ZAPI credentials and converts the returned port data with
    // `ClusterPhysicalPort`.
    zapiClient.physicalPorts(Credentials(clusterAddress, clusterUsername, clusterPassword)) map (ClusterPhysicalPort(_))

  def clusterInformation(clusterCredentials: Messages.Credentials): Future[ClusterInformation] = {
    logger.info(s"Retrieve information for cluster address: ${clusterCredentials.ip}")
    // The four ZAPI calls are started eagerly so they overlap; the for-comprehension below only
    // waits for them.
    val cluster = zapiClient.clusterInfo(clusterCredentials)
    val system = zapiClient.systemInfo(clusterCredentials)
    val node = zapiClient.nodes(clusterCredentials)
    val aggregates = zapiClient.aggregates(clusterCredentials)
    def clusterState(clusterAddress: String, clusterNodes: Seq[Messages.ClusterNode]) = {
      // A cluster is available only when no node is unhealthy. An empty node list also counts as
      // available.
      val notHealthyNodes: Seq[Messages.ClusterNode] = clusterNodes.filterNot(_.isNodeHealthy)
      if (notHealthyNodes.isEmpty) {
        logger.info(s"State cluster: $clusterAddress is available, all nodes are healthy")
        ClusterStates.available
      } else {
        logger.info(s"State cluster: $clusterAddress is not available, the following nodes are not healthy: " +
          s"${notHealthyNodes.map(_.nodeName)}")
        ClusterStates.notAvailable
      }
    }
    def assertCluster(state: String, clusterIp: String) = {
      if (state == ClusterStates.available)
        None
      else
        // Returns an error text for any state other than available; `None` means the cluster is
        // fine.
        Option(s"Cluster ip $clusterIp state is $state. Must be in available state")
    }

    val clusterInfo = for {
      clusterInfo <- cluster
      systemInfo <- system
      nodesInfo <- node
      aggrs <- aggregates
    } yield {
      // Capacity is summed over all aggregates and converted to GB. Used space is total minus
      // free: 1000 GB total with 400 GB free gives 600 GB used.
      val clusterTotalCapacityGB = aggrs.map(_.totalCapacity).sum.convertTo(capacityUnits.GB)
      val clusterFreeCapacityGB = aggrs.map(_.availableCapacity).sum.convertTo(capacityUnits.GB)
      val clusterUsedCapacityGB = clusterTotalCapacityGB - clusterFreeCapacityGB
      val state = clusterState(clusterCredentials.ip, nodesInfo)
      ClusterInformation(systemInfo.serialNumber, systemInfo.systemId, clusterInfo.clusterName,
        state,
        clusterUsedCapacityGB.prettify, clusterTotalCapacityGB.prettify, clusterCredentials.ip, systemInfo.systemVersion,
        assertCluster(state, clusterCredentials.ip).orNull)
    }
    // A failure in any of the four calls, or in building the result, becomes a
    // `ClusterInformation` with the IP and the error message.
    clusterInfo.recover {
      case t: Throwable => ClusterInformation(clusterCredentials.ip, t.getMessage)
    }
  }

  def directConnectInformation(awsCredentials: AwsCredentials, directConnectId: String, region: String): Future[DirectConnectInformation] = {
    def assertDirectConnect(connectionResponse: ConnectionResponse) = {
      if (connectionResponse.state == ConnectionStates.available)
        None
      else
        Some(s"Direct connect id ${connectionResponse.connectionId} state is ${connectionResponse.state.toString}. Must be in available state")
    }

    def getInfo(connection: Option[ConnectionResponse]) = {
      // A missing connection throws inside `map`, which fails the future; the `recover` below
      // turns that into error information for this id.
      val directConnectInfo = connection.getOrElse(throw new ResourceNotFoundException(s"Failed to get direct connect with id: $directConnectId"))
      logger.info(s"Retrieve information amazon connection: $directConnectInfo")
      directConnectInfo
    }
    awsClient.connections(awsCredentials, region)
      .map(_.find(_.connectionId == directConnectId))
      .map { connection =>
        // extract relevant information
        val conn = getInfo(connection)
        DirectConnectInformation(conn, assertDirectConnect(conn))
      }.recover {
      // Covers both AWS call failures and the not-found exception, keeping the requested id in the
      // result.
      case t: Throwable => DirectConnectInformation(directConnectId, t.getMessage)
    }
  }

  def directConnectsInformation(creds: AwsCredentialsWithRegion): Future[Map[Option[String], DirectConnectInformation]] = {
    def extractDirectConnectInformation(dx: Seq[ConnectionResponse]) = {
      // Keys are wrapped with `Option(...)`, so a null connection id maps to `None`. With
      // duplicate ids, `toMap` keeps the last one.
      dx.map(directConnect => (Option(directConnect.connectionId), DirectConnectInformation(directConnect))).toMap
    }
    val handleFailure: PartialFunction[Throwable, Map[Option[String], DirectConnectInformation]] = {
      // On failure the map holds only a `None` key; `fasConnections` falls back to it for every
      // connection that shares these credentials.
      case t: Throwable => Map(None -> DirectConnectInformation("", t.getMessage))
    }
    awsClient.connections(creds.credentials, creds.region)
      .map(extractDirectConnectInformation)
      .recover(handleFailure)
  }
}
