package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupRecord, status2String}
import com.soltevo.oncloud.aws.AwsStackOperations
import com.soltevo.oncloud.aws.AwsStackOperations.StackDeletionFailedException
import com.soltevo.oncloud.capacity.{CapacityConstants, CapacityStateUpdater}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade.{AuditGroupFacade, CreateVsaWorkingEnvironmentRequest}
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, CreateSnapshotRequest, CreateTagsRequest, Vpc}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.storage.execution.CreateVolume.AutomaticAddVolumeApproval
import com.soltevo.oncloud.storage.execution.{CreateVolume, StorageRequest}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.operation.{AwsOperations, ZapiOperations}
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager.AwsCredentialsWithRegion
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import com.typesafe.config.ConfigFactory

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success}

object VsaManager {

  case class AwsCredentialsWithRegion(credentials: AwsCredentials, region: String)

  /**
   * Tags put on the AWS resources of a working environment. For "we1" this gives
   * WorkingEnvironment=we1 and WorkingEnvironmentId=<its public id>.
   */
  def resourceTags(workingEnvironment: WorkingEnvironment): Map[String, String] = Map(
    "WorkingEnvironment" -> workingEnvironment.name,
    "WorkingEnvironmentId" -> workingEnvironment.publicId)

}

trait VsaManager extends AwsOperations with ZapiOperations {

  val workingEnvironmentDao: WorkingEnvironmentDao
  val vsaDao: VsaDao
  val auditGroupFacade: AuditGroupFacade
  val capacityStateUpdater: CapacityStateUpdater
  val volumeCreator: CreateVolume

  /**
   * The config value is read as whole seconds, as in ZapiFacadeImpl.
   */
  implicit val timeout: Timeout = ConfigFactory.load().getDuration("noc.timeouts.default-timeout", TimeUnit.SECONDS) seconds

  /**
   * An unknown VPC id fails the future with ResourceNotFoundException.
   */
  def vpcById(awsCredentials: AwsCredentialsWithRegion, vpcId: String): Future[Vpc] = {
    awsClient.vpcById(awsCredentials.credentials, awsCredentials.region, vpcId).map(
      _.getOrElse(throw ResourceNotFoundException(s"Unable to find VPC with id $vpcId")))
  }

  /**
   * The stack is named after the working environment, so it is found again by that name. Steps run
   * in order and the first failure skips the rest; the status is then ROLLING_BACK while the stack
   * is deleted, and ends as FAILED, or ROLL_BACK_FAILED when the deletion fails too. The returned
   * future keeps the original failure.
   */
  def createVsa(credentials: AwsCredentials, request: CreateVsaWorkingEnvironmentRequest): Future[VsaWorkingEnvironment] = {
    val workingEnvironment = request.workingEnvironment
    val vsa = workingEnvironment.vsa
    val region = vsa.region
    val credentialsWithRegion = AwsCredentialsWithRegion(credentials, region)
    val cloudType = request.cloudType

    // A licensed type may use a capacity the template does not allow, so the template default is
    // kept for it; its limit comes from the license.
    val capacityParameter =
      if (cloudType.requiresLicense) Map[String, String]()
      else Map("CapacityLimit" -> cloudType.capacityLimit.size.toInt.toString)

    val parameters = VsaManager.resourceTags(workingEnvironment) ++ capacityParameter ++ Map(
      "InstanceType" -> cloudType.instanceType,
      "PlatformLicense" -> Option(request.platformLicense).getOrElse(""),
      "EncryptRoot" -> request.encryptVolume.toString,
      "VPC" -> request.vpcId,
      "SubnetId" -> request.subnetId,
      "SecurityGroupId" -> request.securityGroupId.getOrElse(""))

    def saveStackId(stackId: String) = Future {
      vsa.stackId = stackId
      vsaDao.save(vsa)
    }

    def saveClusterAddress(clusterAddress: String) = Future {
      vsa.clusterAddress = clusterAddress
      vsaDao.save(vsa)
    }

    // A VPC with no domain-name in its DHCP options gives an empty list.
    def dhcpDomainNames(vpc: Vpc): Future[Seq[String]] =
      awsClient.dhcpOptions(credentials, region, vpc.dhcpOptionsId).map(
        _.flatMap(_.configurations.get("domain-name")).getOrElse(Seq()))

    // The first volume, when one was asked for, goes on the first aggregate without adding disks. A
    // failure is logged and audited, and does not fail the create.
    def optionalVolumeCreation(volumeRequest: Option[StorageRequest]): Future[Any] =
      volumeRequest.map(storageRequest =>
        volumeCreator.createVolumeVsa(workingEnvironment.credentials, credentials, workingEnvironment, storageRequest,
          AutomaticAddVolumeApproval(CapacityConstants.aggregateNamePrefix + 1, 0)).slowFuture recoverWith {
          case e: Exception =>
            logger.warn(s"Could not create volume with storage request $storageRequest", e)
            auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Create Volume", AuditActionStatus.Failed, storageRequest.toString, e.getMessage))
            Future(())
        }) getOrElse Future(())

    logger.info(s"Creating VSA for working environment ${workingEnvironment.name} with stack parameters [${parameters.mkString(",")}]")

    val result = for {
      stack <- createStackWithEvents(credentials, region, workingEnvironment.name, AwsStackOperations.cloudFormationTemplate("create_vsa"), parameters, disableRollback = false, None)
      _ <- saveStackId(stack.id)
      instanceId <- monitorInstance(credentials, region)(stack)
      subnetCidrBlock <- cidrBlock(credentialsWithRegion, request.subnetId)
      vpc <- vpcById(credentialsWithRegion, request.vpcId)
      domainNames <- dhcpDomainNames(vpc)
      addresses <- clusterSetupAddresses(credentialsWithRegion, request.subnetId, instanceId)
      // The cluster is named after the working environment, so its node is "<name>-01".
      _ <- setupVsa(addresses, workingEnvironment.name, request.svmPassword, subnetCidrBlock, request.svmUserName,
        vpc.cidrBlock, domainNames, Capacity.restCapacity2ModelCapacity(cloudType.capacityLimit))
      _ <- saveClusterAddress(addresses.clusterManagementPrimary.address)
      // The first data aggregate is aggr1 on the disk the stack attached; later ones start at aggr2.
      disk <- addDiskToNode(request.svmUserName, request.svmPassword, addresses.clusterManagementPrimary.address, s"${workingEnvironment.name}-01")
      _ <- createAggregate(Credentials(addresses.clusterManagementPrimary.address, request.svmUserName, request.svmPassword),
        CapacityConstants.aggregateNamePrefix + 1, disk.name)
      _ <- optionalVolumeCreation(request.volumeRequest)
    } yield workingEnvironment

    result.andThen {
      case Success(_) => logger.info(s"Successfully created VSA for working environment ${workingEnvironment.name}")
    }.recoverWith {
      case t =>
        logger.error(s"Failed to create VSA for working environment ${workingEnvironment.name}: ${t.getMessage}", t)
        auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Create Working Environment", AuditActionStatus.Failed, "", t.getMessage))
        saveStatus(workingEnvironment, WorkingEnvironment.ROLLING_BACK)
        auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Rollback Initiated", AuditActionStatus.Success, ""))
        // Only a stack created for this working environment is deleted; a stack of the same name
        // that carries another WorkingEnvironmentId is left alone.
        stack(credentials, region, workingEnvironment.name)
          .flatMap {
            case Some(s) if s.parameters.get("WorkingEnvironmentId").contains(workingEnvironment.publicId) =>
              deleteStackWithEvents(credentials, region, s.id)
            case _ => Future.successful("")
          }
          .map(_ => WorkingEnvironment.FAILED)
          .recover {
            case rollbackFailure =>
              logger.error(s"Failed to roll back VSA of working environment ${workingEnvironment.name}: ${rollbackFailure.getMessage}")
              WorkingEnvironment.ROLL_BACK_FAILED
          }
          .flatMap { status =>
            saveStatus(workingEnvironment, status)
            Future.failed(t)
          }
    }
  }

  /**
   * The stack is deleted by its id. A failed deletion is requested once more and watched again.
   * On success the rows are removed and the audit group ends; on failure the status becomes FAILED
   * and the audit group ends as failed.
   */
  def deleteVsaWorkingEnvironment(workingEnvironment: VsaWorkingEnvironment, credentials: AwsCredentials): Future[Any] = {
    val region = workingEnvironment.vsa.region
    val stackId = workingEnvironment.vsa.stackId
    logger.info(s"Deleting VSA working environment ${workingEnvironment.name}")

    val result = deleteStackWithEvents(credentials, region, stackId).recoverWith {
      case e: StackDeletionFailedException =>
        logger.info(s"Retrying deletion of stack $stackId")
        awsClient.deleteStack(credentials, region, stackId).flatMap(_ => retryMonitorIfStackDeleteFailed(credentials, region, stackId))
    }

    result.andThen {
      case Success(_) =>
        logger.info(s"VSA working environment ${workingEnvironment.name} deleted successfully")
        workingEnvironmentDao.removeByPublicId(workingEnvironment.publicId)
        auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
      case Failure(t) =>
        logger.info(s"Failed to delete VSA working environment ${workingEnvironment.name}")
        saveStatus(workingEnvironment, WorkingEnvironment.FAILED)
        auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
    }
  }

  /**
   * With takeSnapshots, the previous snapshots of the instance's volumes are deleted once the
   * instance is stopped, and each volume gets a new snapshot tagged like the working environment.
   */
  def stopVsa(credentials: AwsCredentials, region: String, instanceId: String, workingEnvironment: VsaWorkingEnvironment, takeSnapshots: Boolean): Future[Any] = {
    val stopF = stopAmazonInstance(credentials, region, instanceId)
    if (takeSnapshots) {
      for {
        _ <- stopF
        _ <- deleteSnapshots(credentials, region, instanceId)
        volumes <- volumesByInstanceId(credentials, region, instanceId)
        snapshotIds <- Future.sequence(volumes.map(volume =>
          awsClient.createSnapshot(credentials, region, CreateSnapshotRequest(volume.volumeId)).flatMap(snapshotId =>
            awsClient.createTags(credentials, region, CreateTagsRequest(Seq(snapshotId), VsaManager.resourceTags(workingEnvironment))).map(_ => snapshotId))))
      } yield {
        logger.info(s"Created snapshots ${snapshotIds.mkString(",")} of instance $instanceId")
        instanceId
      }
    }
    else stopF
  }

  private def saveStatus(workingEnvironment: WorkingEnvironment, status: WorkingEnvironmentStatus): Unit = {
    workingEnvironment.status = status.getName
    workingEnvironmentDao.save(workingEnvironment)
  }
}
