/*
 * Bundles the EBS volume, stack, instance and network-interface operation traits and adds failure
 * auditing, address lookup and snapshot cleanup on top of them. Stack creation and deletion wrap
 * the underlying calls so that a failure fetches the stack's events, joins the failed resources'
 * reasons, writes a failed audit record and then fails the future. Cluster setup addresses come
 * from an instance's network interfaces, chosen by their "Network" tag, with port names picked by
 * interface device number. Implementers must supply the timeout, actor system, execution context
 * and audit facade that these methods use.
 */
package com.soltevo.oncloud.workingenvironment.execution.operation

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupRecord, status2String}
import com.soltevo.oncloud.aws.{AwsEbsVolumeOperations, AwsInstanceOperations, AwsNetworkInterfacesOperations, AwsStackOperations}
import com.soltevo.oncloud.aws.AwsInstanceOperations.InstanceInitializationFailureException
import com.soltevo.oncloud.aws.AwsStackOperations.{StackCreationFailedWithMessageException, StackDeletionFailedException}
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.workingenvironment.execution.operation.AwsOperations.{AddressAndPort, ClusterSetupAddresses}
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager.AwsCredentialsWithRegion

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

trait AwsOperations extends AwsEbsVolumeOperations with AwsStackOperations with AwsInstanceOperations
with AwsNetworkInterfacesOperations {

  implicit val timeout: Timeout

  implicit def actorSystem: ActorSystem

  implicit def ec: ExecutionContext

  val auditGroupFacade: AuditGroupFacade

  def createStackWithEvents(credentials: AwsCredentials, region: String, stackName: String, template: String, parameters: Map[String, String], disableRollback: Boolean, timeout: Option[Duration]): Future[Stack] = {

    val stack = createStack(credentials, region, stackName, template, parameters, timeout, disableRollback)

    // The filter turns any status other than CREATE_COMPLETE into a NoSuchElementException, and
    // only that exception is recovered, so failures raised by createStack itself pass through
    // without events or audit. The reasons are joined by mkString with no separator, and the throw
    // inside map yields a failed future.
    stack.filter(_.status == StackStatuses.CREATE_COMPLETE).recoverWith {
      case e: NoSuchElementException => stackEvents(credentials, region, stackName).map(stackEvents => {
        val failureReasons = stackEvents.
          filter(_.resourceStatus == ResourceStatuses.CREATE_FAILED).
          map(_.resourceStatusReason).
          mkString
        auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Create Stack", AuditActionStatus.Failed, stackName, failureReasons))
        throw new StackCreationFailedWithMessageException(failureReasons)
      })
    }
  }

  def deleteStackWithEvents(credentials: AwsCredentials, region: String, instanceName: String): Future[String] = {
    // Only StackDeletionFailedException is recovered; other failures pass through without an audit
    // record. The rethrown exception carries the same stack, so the joined reasons reach only the
    // audit record.
    deleteStack(credentials, region, instanceName).recoverWith {
      case e: StackDeletionFailedException =>
        stackEvents(credentials, region, e.stack.name).map(stackEvents => {
          val failureReasons = stackEvents.
            filter(_.resourceStatus == ResourceStatuses.DELETE_FAILED).
            map(_.resourceStatusReason).
            mkString
          auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Delete Stack", AuditActionStatus.Failed, e.stack.name, failureReasons))
          throw new StackDeletionFailedException(e.stack)
        })
    }
  }

  def cidrBlock(awsCredentials: AwsCredentialsWithRegion, subnetId: String): Future[String] = {
    Workflow.monitor(awsClient.subnet(awsCredentials.credentials, awsCredentials.region, subnetId)).map(_.cidrBlock)
  }

  def clusterSetupAddresses(awsCredentials: AwsCredentialsWithRegion, subnetId: String, instanceId: String): Future[ClusterSetupAddresses] = {
    // The interfaces are fetched once, and the same future feeds both tag lookups.
    val interfaces = networkInterfacesByInstanceId(awsCredentials.credentials, awsCredentials.region, instanceId)
    val nodeManagementInterface = networkInterfacesByTag(interfaces, Filter("Network", "NodeMgmt"))
    val clusterManagementInterface = networkInterfacesByTag(interfaces, Filter("Network", "ClusterMgmtAndData"))

    // device number of the interface -> port name
    val ports = Map(
      0 -> "e0a",
      1 -> "e0b"
    )

    // Steps run in order over futures, and the first failed lookup fails the whole result. ports
    // only knows device numbers 0 and 1; device number 2 makes the lookup throw
    // NoSuchElementException. The node-management secondary reuses the primary interface's port,
    // and additionalIps(0) to (2) are safe because privateAddresses rejects fewer than three.
    for {
      nodeManagementPrimary <- privateAddress(nodeManagementInterface, isPrimary = true)
      nodeManagementId <- nodeManagementInterface.map(_.networkInterfaceId)
      nodeManagementPrimaryDeviceNumber <- deviceNumber(nodeManagementInterface)
      nodeManagementSecondary <- privateAddress(nodeManagementInterface, isPrimary = false)
      clusterManagementPrimary <- privateAddress(clusterManagementInterface, isPrimary = true)
      clusterManagementId <- clusterManagementInterface.map(_.networkInterfaceId)
      clusterManagementPrimaryNumber <- deviceNumber(clusterManagementInterface)
      additionalIps <- privateAddresses(clusterManagementInterface, isPrimary = false)
    } yield ClusterSetupAddresses(
      nodeManagementPrimary = AddressAndPort(
        address = nodeManagementPrimary,
        port = ports(nodeManagementPrimaryDeviceNumber),
        id = nodeManagementId
      ),
      nodeManagementSecondary = AddressAndPort(
        address = nodeManagementSecondary,
        port = ports(nodeManagementPrimaryDeviceNumber)
      ),
      clusterManagementPrimary = AddressAndPort(
        address = clusterManagementPrimary,
        port = ports(clusterManagementPrimaryNumber),
        id = clusterManagementId
      ),
      svmManagement = AddressAndPort(
        address = additionalIps(0),
        port = ports(clusterManagementPrimaryNumber)
      ),
      svmData = AddressAndPort(
        address = additionalIps(1),
        port = ports(clusterManagementPrimaryNumber)
      ),
      interclusterPort = AddressAndPort(
        address = additionalIps(2),
        port = ports(clusterManagementPrimaryNumber)
      )
    )

  }

  def privateAddress(interface: Future[NetworkInterface], isPrimary: Boolean): Future[String] = {
    // Takes the first address whose primary flag matches, so with isPrimary false any extra
    // secondaries are ignored; no match fails the future.
    interface.map(i => i.privateIpAddresses.find(_.isPrimary == isPrimary).getOrElse(throw new InstanceInitializationFailureException("Failed to find private address on network interface " + i.networkInterfaceId)).privateIpAddress)
  }

  def privateAddresses(interface: Future[NetworkInterface], isPrimary: Boolean): Future[Seq[String]] = {
    // For example, a primary plus four secondaries gives four addresses when isPrimary is false,
    // while only two secondaries fail the lookup.
    interface.map(_.privateIpAddresses.filter(_.isPrimary == isPrimary)).map(addresses => {
      // Fewer than three non-primary addresses fail the lookup.
      if (addresses.size < 3) {
        throw new InstanceInitializationFailureException("Insufficient ip addresses")
      }
      addresses.map(_.privateIpAddress)
    })
  }

  def deviceNumber(interface: Future[NetworkInterface]): Future[Int] = {
    // A missing device number fails the future with a RuntimeException naming the interface.
    interface.map(i => i.deviceNumber.getOrElse(throw new RuntimeException(s"Network interface ${i.networkInterfaceId} does not have a deviceNumber")))
  }

  def deleteSnapshots(credentials: AwsCredentials, region: String, instanceId: String): Future[Seq[String]] = {
    // An instance with no volumes yields an empty sequence without calling the snapshot API.
    volumesByInstanceId(credentials, region, instanceId).flatMap { volumes =>
      // Snapshot listings for every volume are awaited together and flattened into one list before
      // any deletion starts; one failed listing fails the whole call.
      Future.sequence[Seq[Snapshot], Seq](volumes.map(volume => {
        awsClient.snapshots(credentials, region, DescribeSnapshotsRequest(volume.volumeId))
      })).map(_.flatten).flatMap(snapshots => {
        // The result holds whatever deleteSnapshot returns for each snapshot, in the order of the
        // flattened list.
        Future.sequence(snapshots.map(snapshot => awsClient.deleteSnapshot(credentials, region, snapshot.snapshotId))).map(snapshotIds => {
          snapshotIds
        })
      })
    }
  }

}

object AwsOperations {

  /**
   * Six addresses: two on the node-management interface and four on the cluster-management
   * interface, three of them taken from its secondary addresses.
   */
  case class ClusterSetupAddresses(nodeManagementPrimary: AddressAndPort,
                                   nodeManagementSecondary: AddressAndPort,
                                   clusterManagementPrimary: AddressAndPort,
                                   svmManagement: AddressAndPort,
                                   svmData: AddressAndPort,
                                   interclusterPort: AddressAndPort)

  /**
   * id defaults to null and is set only for the primary addresses, where the interface id is
   * known.
   */
  case class AddressAndPort(address: String, port: String, id: String = null)

}
