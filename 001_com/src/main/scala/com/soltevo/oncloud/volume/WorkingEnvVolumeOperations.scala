/*
 * Looks up, lists and deletes volumes on two kinds of working environment: a VSA environment,
 * whose cloud instance must be running before its storage is reached, and a FAS environment,
 * reached directly with its ONTAP credentials. Each public method builds one closure per
 * environment kind and passes both to getByWEIdAndExecuteOperation or
 * getByWEIdAndExecuteFutureOperation with the public id. Whether the VSA instance is running is
 * found by looking up the instance by stack id and then asking for its status. Deletion checks for
 * children, unmounts, takes the volume offline when needed, destroys it, removes its matching
 * export policy and ends the audit group with the outcome.
 */
package com.soltevo.oncloud.volume

import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.common.exception._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{
  Credentials => SimCredentials, _
}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.ZapiVolume
import com.soltevo.oncloud.workingenvironment.model._
import org.slf4j.LoggerFactory

import scala.concurrent.Future

trait WorkingEnvVolumeOperations extends ZapiVolume with AwsInstanceOperations
  with com.soltevo.oncloud.workingenvironment.WorkingEnvExecuterOperation {

  val auditGroupFacade: AuditGroupFacade
  val workingEnvironmentDao: WorkingEnvironmentDao

  /**
   * The request id is part of the logger name, so messages from concurrent requests carry distinct
   * logger names.
   */
  val logger = LoggerFactory.getLogger(s"WorkingEnvVolumeOperations-$requestId")

  def retrieveVolume(workingEnvironmentPublicId: String, volumeName: String): Future[Option[Volume]] = {
    logger.debug(s"Retrieve volume $volumeName for working environment with publicId: $workingEnvironmentPublicId")
    def vsaVolume(vsaWorkingEnv: VsaWorkingEnvironment) = {
      instanceRunningStatusOfVsa(vsaWorkingEnv)
        .flatMap {
          case true =>
            volume(vsaWorkingEnv.credentials, vsaWorkingEnv.svmName, Some(volumeName))

          // Throwing inside flatMap makes the returned Future fail with BadRequestException, after
          // the audit group is closed as failed.
          case false =>
            auditGroupFacade.endAuditGroupAkkaFailed(requestId.id,
              Some(s"Instance of Working Environment ${vsaWorkingEnv.name} isn't running. Cannot retrieve volume $volumeName"))
            throw new BadRequestException(
              s"Instance of Working Environment ${vsaWorkingEnv.name} isn't running. Cannot retrieve volume $volumeName")
        }
    }
    def fasVolume(svmName: String, ontapCredentials: SimCredentials) = {
      volume(ontapCredentials, svmName, Some(volumeName))
    }
    getByWEIdAndExecuteOperation(workingEnvironmentPublicId, vsaVolume,
      (we: NewFasWorkingEnvironment) => fasVolume(we.svmName, we.fasConnection.ontapCredentials))
  }
  def retrieveVolumes(workingEnvironmentPublicId: String): Future[Seq[Volume]] = {
    logger.debug(s"Retrieve all volumes for working environment with publicId: $workingEnvironmentPublicId")
    def vsaVolumes(vsaWorkingEnv: VsaWorkingEnvironment) = {
      instanceRunningStatusOfVsa(vsaWorkingEnv)
        .flatMap {
          case true =>
            volumes(vsaWorkingEnv.credentials, vsaWorkingEnv.svmName)

          // Unlike retrieveVolume, a stopped instance here is not an error: the caller gets an
          // empty list and the audit group is left open.
          case false =>
            logger.warn(s"Instance isn't running of Working Environment ${vsaWorkingEnv.name}. Cannot retrieve volumes")
            Future(Seq())
        }
    }
    def fasVolumes(svmName: String, ontapCredentials: SimCredentials) = {
      volumes(ontapCredentials, svmName)
    }
    getByWEIdAndExecuteOperation(workingEnvironmentPublicId, vsaVolumes,
      (we: NewFasWorkingEnvironment) => fasVolumes(we.svmName, we.fasConnection.ontapCredentials))
  }

  /**
   * The instance is queried with the creator user's AWS credentials, not the environment's storage
   * credentials. A failed lookup leaves the whole Future failed.
   */
  def instanceRunningStatusOfVsa(vsaWorkingEnv: VsaWorkingEnvironment): Future[Boolean] = {
    val vsa = vsaWorkingEnv.vsa
    val credentials = vsaWorkingEnv.getCreatorUser().awsCredentials
    for {
      instance <- instanceByStackId(credentials, vsa.region, vsa.stackId)
      result <- isInstanceRunning(credentials, vsa.region, instanceId(instance, vsaWorkingEnv.name))
    } yield result._1
  }

  def delete(workingEnvironmentPublicId: String, volumeName: String, user: User): Future[String] = {
    logger.info(s"Delete volume with name: $volumeName at working environment with publicId: $workingEnvironmentPublicId")
    def vsaDeleteVolume(vsaWorkingEnv: VsaWorkingEnvironment) = {
      instanceRunningStatusOfVsa(vsaWorkingEnv)
        .flatMap {
          case true =>
            deleteVolume(vsaWorkingEnv.credentials, vsaWorkingEnv.svmName, volumeName)
          case false => //instance is not running; the audit group is closed by recoverWith below
            Future.failed(new BadRequestException(
              s"Failed to connect to VSA working environment instance with public id: $workingEnvironmentPublicId"))
        }
        .recoverWith {
          case ex: ResourceNotFoundException =>
            auditGroupFacade.endAuditGroupAkkaFailed(requestId.id,
              Some(s"Could not find instance for ${vsaWorkingEnv.publicId}, please check your credentials"))
            throw new BadRequestException(s"Could not find instance for ${vsaWorkingEnv.publicId}, please check your credentials")
          case ex =>
            auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(ex.getMessage))
            throw ex
        }
    }

    def fasDeleteVolume(ontap: NewFasWorkingEnvironment) = {
      deleteVolume(ontap.fasConnection.ontapCredentials, ontap.svmName, volumeName)
    }
    getByWEIdAndExecuteFutureOperation(workingEnvironmentPublicId, vsaDeleteVolume, fasDeleteVolume)
  }

  private def deleteCustomExportPolicy(clusterCredentials: SimCredentials, svmName: String, volumeName: String) = {
    // The policy name is built from the SVM and volume, e.g. SVM svm1 and volume vol1 give
    // export-svm1-vol1.
    zapiClient.exportPolicies(clusterCredentials).map(_.find(_.name == s"export-$svmName-$volumeName")).flatMap {
      case Some(policy) =>
        zapiClient.deleteExportPolicy(clusterCredentials, DeleteExportPolicyRequest(svmName, s"export-$svmName-$volumeName"))
      // No matching policy is not an error; the step just completes.
      case None => Future(())
    }
  }

  private def deleteVolume(clusterCredentials: SimCredentials, svmName: String, volumeName: String): Future[String] = {
    val result = for {
      volumeList <- volumes(clusterCredentials, svmName)
      // Throwing in this value step fails the Future, so a missing volume stops deletion before
      // anything is changed.
      volume = volumeList.find(_.name == volumeName).getOrElse(throw new BadRequestException(s"Volume $volumeName was not found"))
      // Any volume naming this one as its parent blocks deletion, and the error lists every child
      // by name.
      children = volumeList.filter(_.parentVolumeName == volumeName).map(_.name)
      _ <- if (children.nonEmpty) {
        Future.failed(new DeleteResourceNotAllowedException(s"Volume $volumeName has the following list of children: ${children.mkString(", ")}"))
      } else {
        FSuccess
      }
      _ <- zapiClient.unmountVolume(clusterCredentials, UnmountVolumeRequest(volumeName, svmName, force = true))
      // Only an online or restricted volume is taken offline; in any other state the flow goes
      // straight to destroy.
      _ <- if (volume.state == VolumeStates.online || volume.state == VolumeStates.restricted) {
        zapiClient.offlineVolume(clusterCredentials, StopVolumeRequest(volumeName, svmName))
      } else FSuccess
      _ <- zapiClient.destroyVolume(clusterCredentials, RemoveVolumeRequest(volumeName, svmName))
      // The export policy is removed only after the volume has been destroyed; if this step fails,
      // the volume is already gone.
      _ <- deleteCustomExportPolicy(clusterCredentials, svmName, volumeName)
    } yield volumeName
    // The audit group is ended with the same Future that is returned, so callers see the same
    // success or failure.
    auditGroupFacade.endAuditGroup[String](result)
    result
  }
}
