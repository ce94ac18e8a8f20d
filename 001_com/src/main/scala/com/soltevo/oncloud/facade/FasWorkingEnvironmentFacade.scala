/*
 * Coordinates the lifecycle of FAS working environments: creating them on an ONTAP connection
 * inside an AWS subnet, listing them according to the caller's role, reading live cluster details,
 * and deleting them. Creation and deletion save the entity and return at once. The cloud work then
 * runs in futures whose completion callbacks update the entity's status, keep or remove the
 * record, and close the request's audit group. The actual create and delete steps are abstract
 * here, as are the DAOs, permission validator, audit facade and logger. The class that mixes in
 * this trait supplies them.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupRecord, status2String}
import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.common.CommonPermissionValidator
import com.soltevo.oncloud.common.CommonValidator._
import com.soltevo.oncloud.common.exception.{DeleteResourceNotAllowedException, ResourceNotFoundException}
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.fasconnection.operations.{RetrieveFasConnection, VerifyFasConnection}
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rest.common.model.{LifResponse, Capacity => RestCapacity}
import com.soltevo.oncloud.rest.fasconnection.model.FasConnectionResponse
import com.soltevo.oncloud.rest.workingenvironment.fas.model._
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.{AwsAccessKeys, User}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.WorkingEnvironmentInstanceAndZapiOperations
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironment => WE}
import com.soltevo.oncloud.storage.execution._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SvmCredentials
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity, StorageEfficiencyPreferences}
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model._
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.ZapiVolume
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * awsClient, zapiClient, calculateWorkingEnvironment and instancesSizeByVpcId are used below but
 * not declared here, so they are inherited through these mixins.
 */
trait FasWorkingEnvironmentFacade extends AwsInstanceOperations
  with ZapiClient
  with ZapiVolume
  with VerifyFasConnection
  with RetrieveFasConnection
  with WorkingEnvironmentInstanceAndZapiOperations {

  /**
   * These dependencies are abstract and filled in by the implementing class; every method below
   * reads them, so they must be set before any method is called.
   */
  val fasConnectionDao: FasConnectionDao
  val userDao: UserDao
  val permissionValidator: CommonPermissionValidator
  val fasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao
  val userWorkingEnvironmentDao: UserWorkingEnvironmentDao
  val consumerDao: ConsumerDao
  val auditGroupFacade: AuditGroupFacade

  val logger: org.slf4j.Logger

  /**
   * createFasWorkEnvHelper calls this before saving anything, so a failed future here stops
   * creation with no record written.
   */
  def verifyFasConnection(fasConnectionId: String): Future[FasConnectionResponse]

  /**
   * The cidr and vlan of the resulting NetworkConfig are copied onto the entity by the success
   * callback in createFasWorkEnvHelper.
   */
  def createFasWorkEnv(fasWorkingEnvironment: NewFasWorkingEnvironment,
                       subnetCidr: String,
                       tenantCredentials: AwsCredentials,
                       svmCredentials: SvmCredentials,
                       volumeRequest: Option[StorageRequest])
                      (implicit requestId: RequestId): Future[NetworkConfig]

  /**
   * This serves both a user-requested delete and the rollback after a failed create; callers
   * inspect only whether it succeeds or fails.
   */
  def deleteFasWorkEnv(fasWorkingEnvironment: NewFasWorkingEnvironment, tenantCredentials: AwsCredentials)
                      (implicit requestId: RequestId): Future[String]

  /**
   * A null volume becomes None through Option, so no volume is requested. The SVM name follows the
   * environment name: a request named prod gives svm_prod. A sizeGb of 100 becomes a 100 GB
   * capacity.
   */
  def buildStorageRequest(fasWorkingEnvironmentRequest: FasWorkingEnvironmentRequest, clusterAddress: String)
  : Option[StorageRequest] = {

    Option(fasWorkingEnvironmentRequest.volume) map { volume =>
      StorageRequest(
        volumeName = volume.name,
        capacity = Capacity.CapacityInt(volume.sizeGb).gigabyte,
        clusterIp = clusterAddress,
        svmName = s"svm_${fasWorkingEnvironmentRequest.name}",
        snapshotPolicy = volume.snapshotPolicyName,
        exportPolicyInfo = ExportPolicyInfo(volume.exportPolicy, volume.customExportPolicy),
        enableThinProvisioning = volume.enableThinProvisioning,
        prefs = StorageEfficiencyPreferences(
          volume.enableDeduplication,
          volume.enableCompression
        )
      )
    }

  }

  /**
   * Permission and SVM credential checks run synchronously, so their errors are thrown to the
   * caller rather than returned in the future. The returned future completes once the connection
   * is verified and the entity saved. Network and volume creation keeps running afterwards, and
   * its outcome only shows in the entity status and the audit group.
   */
  def createFasWorkEnvHelper(fasWorkingEnvironmentRequest: FasWorkingEnvironmentRequest)
                            (implicit requestId: RequestId): Future[FasWorkingEnvironmentResponse] = {
    permissionValidator.checkPermissions("fas_we", "create", fasWorkingEnvironmentRequest.consumerId)
    validateSvmUserName(fasWorkingEnvironmentRequest.svmUserName)
    validateSvmUserPassword(fasWorkingEnvironmentRequest.svmUserName, fasWorkingEnvironmentRequest.svmUserPassword)

    // The entity is saved before creation starts, so a failure at any later step, including a
    // missing subnet, lands in the rollback branch with a persisted record to mark.
    def persistFasAndExecuteProcessCreation(user: User): NewFasWorkingEnvironment = {
      val fasConnection = fasConnectionDao.getConnectionByPublicId(fasWorkingEnvironmentRequest.fasConnectionId)

      val consumer = consumerDao.consumerByPublicId(fasWorkingEnvironmentRequest.consumerId)

      val fasWorkingEnvironment: NewFasWorkingEnvironment = handleEntityOperations(
        NewFasWorkingEnvironment(fasWorkingEnvironmentRequest.name,
          fasWorkingEnvironmentRequest.region,
          fasWorkingEnvironmentRequest.vpcId,
          fasWorkingEnvironmentRequest.subnetId,
          fasWorkingEnvironmentRequest.description,
          consumer,
          fasConnection,
          user),
        user)

      val tenantCredentials = user.awsCredentials

      val svmCredentials = SvmCredentials(fasWorkingEnvironmentRequest.svmUserName,
        fasWorkingEnvironmentRequest.svmUserPassword)

      // A None subnet throws inside map and fails this future. The chained createFasWorkEnv is
      // then never called, but the failure callback below still runs.
      val subnetCidr: Future[String] =
        awsClient.subnet(user.awsCredentials,
          fasWorkingEnvironmentRequest.region,
          fasWorkingEnvironmentRequest.subnetId) map { subnetOpt =>
          val subnet = subnetOpt.getOrElse(
            throw ResourceNotFoundException(s"Could not locate subnet with id ${fasWorkingEnvironmentRequest.subnetId}"))

          subnet.cidrBlock
        }

      val storageRequest = buildStorageRequest(fasWorkingEnvironmentRequest, fasConnection.clusterAddress)

      val networkConfig = subnetCidr flatMap { cidr =>
        createFasWorkEnv(fasWorkingEnvironment, cidr, tenantCredentials, svmCredentials, storageRequest)
      }

      // Nobody waits on this callback. On success the status moves to AVAILABLE; on failure it
      // moves to DELETING while a rollback runs.
      networkConfig.onComplete {
        case Success(nc) =>
          logger.info(s"Fas Working Environment successfully created with name ${fasWorkingEnvironment.name}")
          fasWorkingEnvironment.cidrBlock = nc.cidr
          fasWorkingEnvironment.vlanNumber = nc.vlan
          fasWorkingEnvironment.status = WE.toString(WE.AVAILABLE)

          fasWorkingEnvironmentDao.save(fasWorkingEnvironment)

          auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)

        case Failure(t1) =>
          auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Create Working Environment", AuditActionStatus.Failed, "", t1.getMessage))

          logger.info(s"Create Fas Working Environment with name ${fasWorkingEnvironment.name} was failed. Inner message: " + t1.getMessage, t1)
          // The status is saved as DELETING before the rollback starts, so listings show the
          // in-progress state.
          fasWorkingEnvironment.status = WE.toString(WE.DELETING)
          fasWorkingEnvironmentDao.save(fasWorkingEnvironment)

          val rollbackF = deleteFasWorkEnv(fasWorkingEnvironment, tenantCredentials)

          auditGroupFacade.addRecord(requestId.id, AuditGroupRecord("Rollback Initiated", AuditActionStatus.Success, ""))

          // A successful rollback removes the record by its internal id. A failed rollback leaves
          // the record with status FAILED, which deleteFasWorkEnvHelper later removes without
          // contacting the cloud.
          rollbackF.onComplete {
            case Success(_) =>
              logger.info(s"Fas Working Environment with name ${fasWorkingEnvironment.name} rolled back successfully ")
              fasWorkingEnvironmentDao.removeById(fasWorkingEnvironment.id)

              auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some("FAS working environment rolled back"))

            case Failure(tRollback) =>
              logger.info(s"Failed to rollback Fas Working Environment with name ${fasWorkingEnvironment.name}")
              fasWorkingEnvironment.status = WE.toString(WE.FAILED)
              fasWorkingEnvironmentDao.save(fasWorkingEnvironment)

              auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some("Failed to rollback FAS working environment. Reason: " + tRollback.getMessage))
          }
      }

      fasWorkingEnvironment
    }

    // Checked before the connection is verified, so a duplicate name fails fast;
    // handleEntityOperations repeats the check right before saving.
    fasWorkingEnvironmentDao.verifyNameNotExists(fasWorkingEnvironmentRequest.name)

    val user = userDao.currentUser

    val verifyFasConnectionResult = verifyFasConnection(fasWorkingEnvironmentRequest.fasConnectionId)

    // The response carries fixed values of 0 GB capacity and 0 instances, because the environment
    // is still being created when it is returned.
    verifyFasConnectionResult map { _ =>
      val fasWorkingEnvironment = persistFasAndExecuteProcessCreation(user)

      FasWorkingEnvironmentResponse(fasWorkingEnvironment, requestId.id, RestCapacity(0.0, Capacity.capacityUnits.GB), 0)
    }
  }

  /**
   * Only the role lookup runs synchronously, so an unrecognised role throws directly instead of
   * failing the returned future.
   */
  def fasWorkingEnvironments(consumerPublicId: String, localDataOnly: Boolean = false)
                            (implicit requestId: RequestId): Future[Seq[FasWorkingEnvironmentResponse]] = {

    val currentUser = userDao.currentUser

    // Retrieve the working environments based on the user's role
    val workingEnvironments: Seq[NewFasWorkingEnvironment] = currentUser.getRole.getName match {
      case "OnCloud Admin" => // On-Cloud admin sees the consumer's working environments, or all of them.
        consumerPublicId match {
          // A null or empty consumer id falls through to all environments: the type pattern does
          // not match null, and isNotEmpty rejects an empty string.
          case consumerPublicId: String if StringUtils.isNotEmpty(consumerPublicId) =>
            consumerDao.consumerByPublicId(consumerPublicId).getNewFasWorkingEnvironments
          case _ =>
            fasWorkingEnvironmentDao.getAll
        }

      case "Consumer Admin" => // Consumer admin is able to see all working environments under his consumer.
        fasWorkingEnvironmentDao.fasWorkingEnvironmentByConsumerId(currentUser.getConsumerPublicIdForPermissionCheck)

      case "Working Environment Admin" => // Working environment admin can only see the working environments linked to him.
        // Linked ids that have no matching record produce None and are dropped by flatten.
        currentUser.workingEnvironments.map(uwe => fasWorkingEnvironmentDao.getByPublicId(uwe.workingEnvironmentPublicId)).flatten

      case _ => throw new RuntimeException(s"User does not have a valid role: ${currentUser.getRole.getName}")
    }

    // Extract the information individually for each working environment.
    Future.traverse(workingEnvironments) { workingEnvironment =>

      // Local-only mode answers from the database alone, with no ONTAP or AWS calls.
      if (localDataOnly) {
        Future(FasWorkingEnvironmentResponse(workingEnvironment))
      }
      else {
        // For each environment, capacity and instance count are fetched one after the other;
        // different environments proceed concurrently because traverse starts each future up
        // front.
        for {
          capacity <- calculateWorkingEnvironment(workingEnvironment.fasConnection.ontapCredentials, workingEnvironment.svmName, isClusterAvailable = true)
          instancesCount <- instancesSizeByVpcId(workingEnvironment.creatorUser.awsCredentials,
          workingEnvironment.status, workingEnvironment.region, workingEnvironment.vpcId, workingEnvironment.creatorUser)
        } yield {

          FasWorkingEnvironmentResponse(workingEnvironment, requestId.id, capacity, instancesCount)

        }
      }

    }
  }

  /**
    * Retrieves information about FAS such as LIFs, serial number, system id,
    * cluster name, system version and System Manager URL.
    * @param workingEnvironmentId The public id that is used
    *                             to identify the working environment.
    * @return A Future containing the FasInformationResponse.
    */
  def fasInformation(workingEnvironmentId: String): Future[FasInformationResponse] = {

    val fasWorkingEnvironment = fasWorkingEnvironmentDao.getByPublicId(workingEnvironmentId)
      .getOrElse(throw ResourceNotFoundException(s"Unable to find working environment with public id $workingEnvironmentId"))

    // All three ZAPI calls start before the for-comprehension, so they run in parallel; any one
    // failing fails the result.
    val clusterInfoF = zapiClient.clusterInfo(fasWorkingEnvironment.fasConnection.ontapCredentials)
    val lifsF = zapiClient.lifs(fasWorkingEnvironment.fasConnection.ontapCredentials, Option(fasWorkingEnvironment.svmName))
    val systemInfoF = zapiClient.systemInfo(fasWorkingEnvironment.fasConnection.ontapCredentials)

    for {
      lifs <- lifsF
      clusterInfo <- clusterInfoF
      systemInfo <- systemInfoF
    } yield {
      FasInformationResponse(
        id = workingEnvironmentId,
        clusterState = "running",
        clusterLifs = lifs.map(lif => LifResponse(
          lif.address,
          lif.firewallPolicy,
          lif.lifTypeDesc,
          lif.dataProtocols.filter(e => e != "none"))),
        clusterSerialNumber = clusterInfo.serialNumber,
        clusterSystemId = systemInfo.systemId,
        clusterName = clusterInfo.clusterName,
        clusterVersion = systemInfo.systemVersion,
        systemManagerUrl = s"https://${fasWorkingEnvironment.fasConnection.ontapCredentials.ip}/sysmgr/SysMgr.html",
        fasConnectionPublicId = fasWorkingEnvironment.fasConnection.publicId,
        fasConnectionName = fasWorkingEnvironment.fasConnection.name)
    }
  }

  /**
   * Only AVAILABLE environments are deleted in the cloud. FAILED and ROLL_BACK_FAILED ones just
   * have their record removed, and any other status raises DeleteResourceNotAllowedException. The
   * response is returned before the asynchronous deletion finishes and carries zero capacity and
   * zero instances.
   */
  def deleteFasWorkEnvHelper(fasWorkingEnvironmentPublicId: String)(implicit requestId: RequestId)
  : FasWorkingEnvironmentResponse = {

    val fasWorkingEnvironment = fasWorkingEnvironmentByPubId(fasWorkingEnvironmentPublicId)

    val workingEnvironmentConsumerId = fasWorkingEnvironment.consumer.publicId
    // Permission is checked against the environment's own consumer after the lookup, so an unknown
    // id reports not found before any permission error.
    permissionValidator.checkPermissions("fas_we", "delete", workingEnvironmentConsumerId, Option(fasWorkingEnvironmentPublicId))

    if (fasWorkingEnvironment.status != WE.FAILED.toString) {
      if (fasWorkingEnvironment.status != WE.ROLL_BACK_FAILED.toString) {
        if (fasWorkingEnvironment.status == WE.AVAILABLE.getName) {
          // The current user's AWS keys are used here, not those of the environment's creator.
          val AwsAccessKeys(accessKey, secretKey) = User.getAwsKeysIfExist(userDao.currentUser)
          val tenantCredentials = AwsCredentials(accessKey, secretKey)

          // DELETING is saved before the asynchronous delete starts, so a second request in the
          // meantime falls into the not-allowed branch.
          fasWorkingEnvironment.status = WE.toString(WE.DELETING)
          fasWorkingEnvironmentDao.save(fasWorkingEnvironment)

          val deleteF: Future[Any] = deleteFasWorkEnv(fasWorkingEnvironment, tenantCredentials)

          deleteF.onComplete {
            case Success(_) =>
              logger.info(s"Fas Working Environment name ${fasWorkingEnvironment.name} deleted successfully ")
              // On success, both the environment record and every user link to it are removed. On
              // failure, the record stays with status FAILED, so a retry takes the record-only
              // removal path.
              fasWorkingEnvironmentDao.removeById(fasWorkingEnvironment.id)
              userWorkingEnvironmentDao.removeByWorkingEnvironmentPublicId(fasWorkingEnvironment.publicId)
              auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)

            case Failure(t1) =>
              logger.info(s"Failed to delete Fas Working Environment with name ${fasWorkingEnvironment.name}")
              fasWorkingEnvironment.status = WE.toString(WE.FAILED)
              fasWorkingEnvironmentDao.save(fasWorkingEnvironment)
              auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(t1.getMessage))
          }

        } else {
          throw DeleteResourceNotAllowedException(s"Delete FAS working environment with id $fasWorkingEnvironmentPublicId not allowed")
        }
      } else {
        // The audit group is closed and the record removed by public id; no cloud resources are
        // touched on this path.
        auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
        fasWorkingEnvironmentDao.removeByPublicId(fasWorkingEnvironment.publicId)
      }
    } else {
      auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
      fasWorkingEnvironmentDao.removeByPublicId(fasWorkingEnvironment.publicId)
    }

    FasWorkingEnvironmentResponse(fasWorkingEnvironment, requestId.id, RestCapacity(0.0, Capacity.capacityUnits.GB), 0)
  }

  /**
   * Throws ResourceNotFoundException for an unknown id instead of returning an Option.
   */
  def fasWorkingEnvironmentByPubId(fasWorkingEnvironmentPublicId: String): NewFasWorkingEnvironment = {
    fasWorkingEnvironmentDao.getByPublicId(fasWorkingEnvironmentPublicId) getOrElse (
      throw ResourceNotFoundException(s"Unable to find FAS working environment with id $fasWorkingEnvironmentPublicId")
      )
  }

  /**
   * Sets the creator. For a Working Environment Admin, it also links the new environment to that
   * user and saves the user before the environment itself is saved. Returns what the DAO's save
   * returns.
   */
  def handleEntityOperations(fasWorkingEnvironment: NewFasWorkingEnvironment, currentUser: User)
  : NewFasWorkingEnvironment = {

    fasWorkingEnvironmentDao.verifyNameNotExists(fasWorkingEnvironment.name)

    fasWorkingEnvironment.creatorUser = currentUser

    if (currentUser.getRole.getName == "Working Environment Admin") {
      currentUser.workingEnvironments.add(new UserWorkingEnvironment(fasWorkingEnvironment.publicId, "FAS"))
      this.userDao.save(currentUser)
    }
    fasWorkingEnvironmentDao.save(fasWorkingEnvironment)
  }
}
