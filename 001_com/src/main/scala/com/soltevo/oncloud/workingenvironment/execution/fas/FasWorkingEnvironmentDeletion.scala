/*
 * Tears down a FAS working environment by chaining ONTAP, AWS Direct Connect and Nexus cleanup
 * calls from the mixed-in traits into one Future.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas

import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.workingenvironment.execution.fas.aws.DirectConnectResources
import com.soltevo.oncloud.workingenvironment.execution.fas.network.NexusNetworkConfigurator
import com.soltevo.oncloud.workingenvironment.execution.fas.svm.FasClusterNetworking
import com.soltevo.oncloud.workingenvironment.execution.fas.svm.SvmResources

import scala.concurrent.Future

trait FasWorkingEnvironmentDeletion extends DirectConnectResources with SvmResources with FasClusterNetworking
  with NexusNetworkConfigurator {

  /**
   * Steps run strictly in order inside the for-comprehension; if any Future fails, later steps
   * never start and that failure is returned instead of Success.
   */
  def deleteFasWorkEnv(fasWorkingEnvironment: NewFasWorkingEnvironment, tenantCredentials: AwsCredentials)(implicit requestId: RequestId): Future[String] = {
    // For an environment named prod this gives svm_prod.
    val svmName = s"svm_${fasWorkingEnvironment.name}"
    for {
      _ <- deleteSvmAndDependencies(fasWorkingEnvironment.fasConnection.ontapCredentials, svmName)
      // Its Option result is kept so the ipspace and broadcast domain are removed only after the
      // VLAN is taken off the ports.
      ipspaceAndBroadcastDomain <- optCreateIpspaceAndBc(fasWorkingEnvironment.fasConnection.ontapCredentials, fasWorkingEnvironment.name)
      _ <- deleteNpsVlanFromAllPorts(fasWorkingEnvironment.fasConnection.ontapCredentials, fasWorkingEnvironment.vlanNumber)
      // On None the step completes at once with FSuccess and nothing is deleted.
      _ <- ipspaceAndBroadcastDomain.fold[Future[String]](FSuccess)(ipbc => deleteIpSpaceAndBroadcastDomain(fasWorkingEnvironment.fasConnection.ontapCredentials, ipbc))
      _ <- deleteVirtualInterface(tenantCredentials, fasWorkingEnvironment.region, fasWorkingEnvironment.vlanNumber,
        fasWorkingEnvironment.fasConnection.directConnectId)
      _ <- deleteNexusNetwork(fasWorkingEnvironment.fasConnection.nexusCredentials, fasWorkingEnvironment.vlanNumber)
    } yield Success
  }

}
