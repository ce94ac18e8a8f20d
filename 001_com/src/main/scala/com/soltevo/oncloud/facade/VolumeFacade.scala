/*
 * Handles requests to create or clone volumes in a working environment and returns each result as
 * a future. Each create entry point first checks the current user's create_volume permission. Most
 * of them also reject a volume name that already exists, and then run CreateVolume for a VSA or
 * FAS environment. The "fast" future from CreateVolume becomes the response, and once it succeeds
 * the audit group is closed with the "slow" future. Rejections detected here close the audit group
 * as failed before throwing BadRequestException.
 */
package com.soltevo.oncloud.facade

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.rest.volume.model.{CreateVolumeRequest, CreateVolumeResponse}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.storage.execution.CreateVolume
import com.soltevo.oncloud.storage.execution.CreateVolume._
import com.soltevo.oncloud.volume.WorkingEnvVolumeOperations
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.ZapiVolume
import com.soltevo.oncloud.workingenvironment.execution.operation.AwsOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import com.soltevo.oncloud.workingenvironment.{WorkingEnvExecuterOperation, dao}
import org.slf4j.Logger

import scala.concurrent.Future
import scala.util.Success

trait VolumeFacade extends WorkingEnvVolumeOperations with AwsOperations with ZapiVolume with
  WorkingEnvExecuterOperation with AwsInstanceOperations {

  val workingEnvironmentDao :dao.WorkingEnvironmentDao
  val permissionValidator : CommonPermissionValidator
  val auditGroupFacade : AuditGroupFacade
  val userDao: UserDao
  val vsaFacade : VsaFacade
  val aggregateFacade : AggregateFacade
  val createVolume : CreateVolume

  val logger: Logger
  /**
   * Implicit 20-second Akka Timeout, set when the trait initialises, which happens before the
   * implementing class's own vals.
   */
  implicit val timeout = Timeout(20, TimeUnit.SECONDS)

  /**
   * Throws ResourceNotFoundException when the id is unknown. Inside a future callback, as in
   * processCreateVolumeManualAggregateSelection, that throw becomes a failed future instead of
   * reaching the caller.
   */
  private def workingEnvironmentByPublicId(workingEnvironmentPublicId: String) :
  WorkingEnvironment = {
    workingEnvironmentDao
      .getByPublicId(workingEnvironmentPublicId)
      .getOrElse(
      throw new ResourceNotFoundException(
        s"Working environment resource with public id: "+
          s"$workingEnvironmentPublicId doesn't exist"
      )
    )
  }

  /**
   * Returns the fast future mapped to a CreateVolumeResponse that carries this request's id. The
   * audit group is ended with the slow future only after the fast future succeeds. If the fast
   * future fails, this method leaves the audit group alone.
   */
  def completeDependentFutures( createVolumeFutureResults : CreateVolume.CreateVolumeFutureResults):
  Future[CreateVolumeResponse] = {

    createVolumeFutureResults.fastFutureWithLimitsChecked.onComplete {
      case Success(output) =>
        auditGroupFacade.endAuditGroup(
          createVolumeFutureResults.slowFuture)(requestId, actorSystem.dispatcher)
      case _ =>
    }
    createVolumeFutureResults.fastFutureWithLimitsChecked.map(x => CreateVolumeResponse(requestId.id, x))
  }

  def createVolumeManualAggregateSelection(request :CreateVolumeRequest, aggregateName: String,
                                           workingEnvironmentId: String):
  Future[CreateVolumeResponse] = {

    // The approval for the named aggregate is read from the request's own fields.
    processCreateVolumeManualAggregateSelection(request,
      aggregateName,
      workingEnvironmentId,
      CreateVolumeRequest.extractManualCapacityApproval(request, aggregateName))

  }

  def createVolumeManualAggregateSelectionQuote(request :CreateVolumeRequest,
                                                aggregateName: String,
                                                workingEnvironmentId: String):
  Future[CreateVolumeResponse] = {

    // Quote path: it always passes ManualAddVolumePreApproval for the aggregate and ignores any
    // approval in the request.
    processCreateVolumeManualAggregateSelection(request, aggregateName, workingEnvironmentId,
      ManualAddVolumePreApproval(aggregateName))

  }

  def processCreateVolumeManualAggregateSelection(request :CreateVolumeRequest,
                                                  aggregateName: String,
                                                  workingEnvironmentId: String,
                                                  approval: ManualCapacityApproval):
  Future[CreateVolumeResponse] = {


    val currentUser = userDao.currentUser

    // This runs before retrieveVolume, so anything it throws reaches the caller directly rather
    // than through the returned future.
    permissionValidator.checkPermissions("we", "create_volume",
      currentUser.getConsumerPublicIdForPermissionCheck,Some(workingEnvironmentId))

    // Exceptions thrown inside this flatMap fail the returned future. With fold, None means the
    // name is free and creation goes ahead, while Some means the name clashes with an existing
    // volume.
    retrieveVolume(workingEnvironmentId, request.name) flatMap { volumeOption =>
      volumeOption
        .fold({
          val we = workingEnvironmentByPublicId(workingEnvironmentId)
          // Only a VsaWorkingEnvironment accepts manual aggregate selection. Any other subtype
          // ends the audit group as failed and is rejected.
          val createVolumeFutureResults = we match {
              case vsa: VsaWorkingEnvironment =>
                createVolume.createVolumeVsa(we.credentials,
                  currentUser.awsCredentials,
                  vsa,
                  CreateVolumeRequest.convert(request, we.svmName, we.credentials.ip),
                  approval)
              case _ =>
                auditGroupFacade.endAuditGroupAkkaFailed(requestId.id,
                  Some(s"Manual aggregate selection is not supported for working environment $workingEnvironmentId"))
                throw new BadRequestException(
                  s"Manual aggregate selection is not supported for working environment $workingEnvironmentId")
            }

            completeDependentFutures(createVolumeFutureResults)
        }
        ) { volume =>
          // The audit group is ended as failed first, because the throw that follows aborts the
          // flatMap and nothing later in it records the outcome.
          auditGroupFacade.endAuditGroupAkkaFailed(requestId.id,
            Some(s"Volume ${request.name} already exists"))
          throw new BadRequestException(s"Volume ${request.name} already exists")
        }
    }

  }

  def createVolume(request :CreateVolumeRequest, workingEnvironmentId: String):
  Future[CreateVolumeResponse] = {

    val currentUser = userDao.currentUser

    permissionValidator.checkPermissions("we", "create_volume",
      currentUser.getConsumerPublicIdForPermissionCheck,Some(workingEnvironmentId))

    retrieveVolume(workingEnvironmentId, request.name) flatMap { volumeOption =>
      volumeOption
        .fold {
          // Automatic approval is taken from the request's fields.
          processCreateVolume(currentUser, request, CreateVolumeRequest.extractAutomaticCapacityApproval(request),workingEnvironmentId)
        } { volume =>
          auditGroupFacade.endAuditGroupAkkaFailed(requestId.id,
            Some(s"Volume ${request.name} already exists"))
          throw new BadRequestException(s"Volume ${request.name} already exists")
        }
    }
  }

  def createVolumeQuote(request :CreateVolumeRequest,workingEnvironmentId:String) :
  Future[CreateVolumeResponse]= {

    // a quote is only given for requests that carry no approval yet
    if(request.approvedAllocation || request.maxNumOf1TbDisksApprovedToAdd != 0)
      // This check comes before the permission check and before any future exists, so the
      // exception reaches the caller synchronously.
      throw new BadRequestException("Approved allocation should be false and max number of disks approved to add should be 0")

    val currentUser = userDao.currentUser

    permissionValidator.checkPermissions("we", "create_volume",
      currentUser.getConsumerPublicIdForPermissionCheck,Some(workingEnvironmentId))

    processCreateVolume(currentUser, request, AutomaticAddVolumePreApproval, workingEnvironmentId)
  }

  def processCreateVolume(currentUser: User, request: CreateVolumeRequest, approval: AutomaticCapacityApproval, workingEnvironmentId: String):
  Future[CreateVolumeResponse] = {
    val createVolumeFutureResults =
      // Dispatches on environment type. VSA gets the user's AWS credentials and the approval. FAS
      // uses the connection's ONTAP credentials and receives no approval, so the approval only
      // affects VSA.
      getByWEIdAndExecuteOperation(workingEnvironmentId,
        vsa => {
          createVolume.createVolumeVsa(vsa.credentials,
            currentUser.awsCredentials,
            vsa,
            CreateVolumeRequest.convert(request, vsa.svmName, vsa.credentials.ip),
            approval)
        },
        fas => createVolume.createVolumeFas(fas.fasConnection.ontapCredentials,
          fas.name,
          CreateVolumeRequest.convert(request, fas.svmName, fas.fasConnection.ontapCredentials.ip)))

    completeDependentFutures(createVolumeFutureResults)
  }

  def cloneAnyVolume(workingEnvironmentId: String, volumeName: String, parentVolume : String) :
  Future[Any] = {

    // Same VSA/FAS dispatch, but for operations that already return a future; each branch uses
    // that environment's credentials and SVM name.
    getByWEIdAndExecuteFutureOperation(workingEnvironmentId,
      vsa => cloneVolume(volumeName, parentVolume, vsa.credentials, vsa.svmName),
      fas => cloneVolume(volumeName, parentVolume, fas.fasConnection.ontapCredentials, fas.svmName))
  }
}
