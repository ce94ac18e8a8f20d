package com.soltevo.oncloud.workingenvironment.execution.fas.aws

import com.amazonaws.services.directconnect.model.VirtualInterfaceState
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.Workflow.{monitor, monitorTrue}
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model.NetworkConfig
import akka.actor.ActorSystem
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

/**
 * Provision and delete direct connect virtual interface resources for VPCs
 */
trait DirectConnectResources {

  val logger: Logger
  val awsClient: AwsProtocol

  implicit def actorSystem: ActorSystem

  implicit def ec: ExecutionContext

  /**
   * Create and confirm a virtual interface between the VPC's virtual private gateway
   * and the provider's direct connect connection
   * @param tenantCredentials aws credentials from the tenant's aws account
   * @param vpcId id of the vpc to connect with
   * @param providerCredentials the provider's aws credentials, for allocating the virtual interface
   * @param region the region of the direct connect gateway
   * @param dcConnectionId the ID of the provider's direct connect connection
   * @param networkConfig network config attributes for allocating a virtual interface
   * @param vgwId the virtual private gateway ID
   * @return a Future of the success marker, a Failure on error
   */
  def createAndConfirmVirtualInterface(tenantCredentials: AwsCredentials, vpcId: String, providerCredentials: AwsCredentials, region: String, dcConnectionId: String, networkConfig: NetworkConfig, vgwId: String)(implicit requestId: RequestId): Future[String] = {

    def createInterface(accountId: String) = {
      logger.info(s"Creating virtual interface for account $accountId on $dcConnectionId")
      // The provider account allocates the interface on behalf of the tenant account ID. The
      // tenant then confirms it with its own credentials.
      awsClient.allocateVirtualInterface(
        AwsCredentials(providerCredentials.accessKey, providerCredentials.secretKey), // provider account creates the interface
        region,
        VirtualInterfaceRequest(
          accountId, dcConnectionId, networkConfig.customerAsn, networkConfig.bgpAuthKey, networkConfig.vlan,
          s"${networkConfig.bgpAwsIp}/${networkConfig.bgpNetmaskBits}",
          s"${networkConfig.bgpCustomerIp}/${networkConfig.bgpNetmaskBits}"))
    }

    def confirmInterface(interfaceId: String) = {
      logger.info(s"Confirming virtual interface $interfaceId from $dcConnectionId to $vgwId")
      confirmDcPrivateVirtualInterface(
        tenantCredentials, // owner of vgw, creating vgw interface
        region,
        ConfirmVirtualInterfaceRequest(interfaceId, vgwId))
    }

    // Order is forced by data. The tenant account ID is needed to allocate the interface, and the
    // allocated ID is needed to confirm it. Any failure stops the later steps.
    val f = for {
      accountId <- awsClient.accountId(tenantCredentials, region)
      interfaceId <- createInterface(accountId)
      confirmationResult <- confirmInterface(interfaceId)
    } yield Success

    // Only logs on success. The future's result and any failure pass through unchanged.
    f andThen {
      case scala.util.Success(value) =>
        logger.info("creation and confirmation of virtual interface succeeded. interface is in state 'Available'")
    }

  }

  /**
   * For a Direct Connect Private interface, accepts ownership of a virtual interface create from another account.
   *
   * After confirmation, the owner of the virtual interface can associate the virtual interface with the target virtual
   * private gateway. Waits until the virtual interface is in state 'Available'.
   * @param credentials the virtual private gateway owner's aws credentials
   * @param region aws region
   * @param confirmVirtualInterfaceRequest confirm request object
   * @return a virtual interface result, or Failure upon confirmation failure.
   */
  def confirmDcPrivateVirtualInterface(credentials: AwsCredentials, region: String, confirmVirtualInterfaceRequest: ConfirmVirtualInterfaceRequest)(implicit requestId: RequestId): Future[VirtualInterface] = {

    // The confirm call's result is discarded. Readiness is judged only by the listing below.
    awsClient.confirmPrivateVirtualInterface(credentials, region, ConfirmVirtualInterfaceRequest(confirmVirtualInterfaceRequest.virtualInterfaceId, confirmVirtualInterfaceRequest.virtualGatewayId)) flatMap { _ =>
      // The lookup yields Some only once the confirmed ID is listed in state Available.
      monitor[VirtualInterface](
        awsClient.virtualInterfaces(credentials, region).map { vits =>
          vits.find { virtualInterface =>
            virtualInterface.virtualInterfaceId == confirmVirtualInterfaceRequest.virtualInterfaceId &&
              virtualInterface.virtualInterfaceState == VirtualInterfaceState.Available.toString
          }
        }) // todo: exception on limit of attempts reached?
    }
  }

  /**
   * Deletes the virtual interface for the given vlan if it exists on the direct connect connection, otherwise does
   * nothing. Upon completion, no virtual interface for the vlan on the connection is left in a state other than deleted.
   * @param credentials the virtual interface owner's aws credentials
   * @param region aws region
   * @param vlanId vlan of the virtual interface
   * @param dcConnectionId direct connect connection from which to delete the virtual interface
   * @return the deleted virtual interface ID, or a skip message if no interface was found
   */
  def deleteVirtualInterface(credentials: AwsCredentials, region: String, vlanId: Int, dcConnectionId: String)(implicit requestId: RequestId): Future[String] = {

    // An interface is identified by connection and vlan, not by interface ID, because the ID is
    // not known to the caller.
    def isMyVirtualInterface(virtualInterface: VirtualInterface) = {
      virtualInterface.connectionId == dcConnectionId && virtualInterface.vlan == vlanId
    }

    def delete(virtualInterface: VirtualInterface) = {
      awsClient.deleteVirtualInterface(credentials, region, virtualInterface.virtualInterfaceId) flatMap { _ =>
        monitorTrue(
          awsClient.virtualInterfaces(credentials, region).map { vits =>
            // Completes only when every interface on this connection and vlan is Deleted or no
            // longer listed. An empty list passes, and interfaces on other vlans or connections
            // are ignored.
            vits.forall { vit =>
              !isMyVirtualInterface(vit) || vit.virtualInterfaceState == VirtualInterfaceState.Deleted.toString
            }
          }) map (_ => virtualInterface.virtualInterfaceId) andThen {
          case scala.util.Success(value) => logger.info(s"Successfully deleted virtual interface with id ${virtualInterface.virtualInterfaceId} on connection $dcConnectionId")
        }
      }
    }

    awsClient.virtualInterfaces(credentials, region).flatMap { vis =>
      // Already deleted entries are skipped here, so a repeated call takes the skip branch. Only
      // the first matching non-deleted interface is deleted.
      vis.find(vi => isMyVirtualInterface(vi) && vi.virtualInterfaceState != VirtualInterfaceState.Deleted.toString) match {
        case Some(interfaceToDelete) => delete(interfaceToDelete)
        case None =>
          logger.info(s"No virtual interface with vlan $vlanId found on dc connection $dcConnectionId. Skipping virtual interface deletion")
          // A missing interface completes successfully with a message rather than failing, so
          // deleting twice does no harm.
          Future.successful("no interface found. skipping")
      }
    } andThen {
      case scala.util.Success(result) => logger.info(s"delete interface result: $result")
    }
  }

}
