/*
 * Provisions a FAS working environment as a chain of asynchronous steps. It picks the next VLAN
 * and CIDR, persists them, and builds the VPC resources. It then configures the Nexus switch,
 * creates and confirms a Direct Connect virtual interface, sets up ONTAP IPspace, VLAN ports and
 * an SVM, and may create a volume. The implementing class supplies the DAO and the audit facade,
 * and the mixed-in traits supply the steps. A failed step fails the whole result, except volume
 * creation, which is audited and recovered.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Credentials, CreateVlanPortRequest, Port, SvmCredentials}
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.audit.AuditGroupRecord
import com.soltevo.oncloud.audit.AuditActionStatus.Failed
import com.soltevo.oncloud.audit.status2String
import com.soltevo.oncloud.workingenvironment.execution.fas.aws.{DirectConnectResources, VpcResources}
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model.NetworkConfig
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.storage.execution.{CreateVolume, StorageRequest}
import com.soltevo.oncloud.workingenvironment.execution.fas.network.{NetworkPlanner, NexusNetworkConfigurator}
import com.soltevo.oncloud.workingenvironment.execution.fas.svm.{FasClusterNetworking, SvmResources}
import scala.concurrent.Future
import scala.collection.JavaConversions._
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId

trait FasWorkingEnvironmentCreator extends NetworkPlanner
                                      with NexusNetworkConfigurator
                                      with DirectConnectResources
                                      with SvmResources
                                      with VpcResources
                                      with FasClusterNetworking
                                      with CreateVolume {

  val fasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao

  val auditGroupFacade: AuditGroupFacade

  def createFasWorkEnv(fasWorkingEnvironment: NewFasWorkingEnvironment,
                       subnetCidr: String,
                       tenantCredentials: AwsCredentials,
                       svmCredentials: SvmCredentials,
                       volumeRequest: Option[StorageRequest])(implicit requestId: RequestId): Future[NetworkConfig] = {

    val fasConnection = fasWorkingEnvironment.fasConnection
    val region = fasWorkingEnvironment.region
    val workingEnvironmentName = fasWorkingEnvironment.name
    val publicId = fasWorkingEnvironment.publicId
    // For a working environment named "prod" this gives "svm_prod", and the SVM root volume below
    // becomes "svm_prod_root".
    val svmName = s"svm_$workingEnvironmentName"
    val workingEnvironmentTags = Map(
      "WorkingEnvironment" -> workingEnvironmentName,
      "WorkingEnvironmentId" -> publicId)

    // vlanRange is stored as "<first>-<last>"
    val vlanRangeArr = fasConnection.vlanRange.split("-")
    // "100-200" becomes (100, 200). A value without a dash or with non-numeric parts throws here,
    // before any Future is started.
    val myVlanRange: (Int, Int)  =  (vlanRangeArr(0).toInt, vlanRangeArr(1).toInt)

    // Writes the chosen VLAN and CIDR onto the passed entity and saves it. This runs before any
    // VPC, switch or ONTAP changes are made.
    def saveNetworkConfig(nc: NetworkConfig): Future[NewFasWorkingEnvironment] = Future {
      fasWorkingEnvironment.vlanNumber = nc.vlan
      fasWorkingEnvironment.cidrBlock = nc.cidr
      fasWorkingEnvironmentDao.save(fasWorkingEnvironment)
    }

    // Builds one VLAN port request per physical port, each carrying vlanId and that port's name
    // and node. For example, two cluster ports with VLAN 150 give two requests.
    def generateVlanRequests(physicalPorts: Seq[Port], vlanId: Int): Seq[CreateVlanPortRequest] =
      physicalPorts
        .map(port => new CreateVlanPortRequest(vlanId, port.name, port.node))

    // Each step starts only after the previous Future succeeds. nc feeds the save, Nexus, virtual
    // interface and SVM steps. vgwId feeds the virtual interface, and the IPspace result feeds the
    // networking and SVM steps. The caller receives nc.
    for {
      nc <- nextNetworkConfig(fasConnection.nexusCredentials, fasWorkingEnvironment.fasConnection.ontapCredentials, myVlanRange, fasConnection.cidr)
      environment <- saveNetworkConfig(nc)
      vgwId <- createVpcResources(tenantCredentials, region, fasWorkingEnvironment.vpcId, fasWorkingEnvironment.subnetId, svmName, workingEnvironmentTags)
      config <- configureNexusNetwork(fasConnection.nexusCredentials, nc)
      s <- createAndConfirmVirtualInterface(tenantCredentials, fasWorkingEnvironment.vpcId, fasConnection.directConnectCredentials, region, fasConnection.directConnectId,
        nc, vgwId)
      ipspaceAndBroadcastDomain <- optCreateIpspaceAndBc(fasWorkingEnvironment.fasConnection.ontapCredentials, workingEnvironmentName)
      s <- configureFasNetworking(fasConnection.ontapCredentials,
        generateVlanRequests(fasConnection.clusterPorts.map(physicalPort => new Port(physicalPort.name, physicalPort.node)), nc.vlan), ipspaceAndBroadcastDomain)
      s <- createSvmAndResources(fasConnection.ontapCredentials, svmName, svmCredentials, s"${svmName}_root", nc, subnetCidr, None, ipspaceAndBroadcastDomain)
      _ <- optionalVolumeCreation(fasConnection.ontapCredentials, fasWorkingEnvironment, volumeRequest)
    } yield nc
  }

  /**
   * With no storage request this returns an already-built unit Future. Otherwise a volume failure
   * is logged, recorded as a failed "Create Volume" audit entry under the request id, and turned
   * into unit, so the environment creation still completes.
   */
  def optionalVolumeCreation(clusterCredentials: Credentials, workingEnvironment: NewFasWorkingEnvironment, storageRequest: Option[StorageRequest])(implicit requestId: RequestId) =
    storageRequest.map(storageRequest =>
      createVolumeFas(clusterCredentials, workingEnvironment.name, storageRequest).slowFuture recoverWith {
        case e: Exception =>
          logger.warn(s"Could not create volume with storage request $storageRequest", e)
          auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Create Volume", Failed, storageRequest.toString, e.getMessage))
          Future(())
      }) getOrElse (Future(()))
}
