/*
 * Builds a health report for the VSA working environments the current user may see. Environments
 * are chosen by role and each is wrapped in a VsaWorkingStatus. AWS instances are fetched once per
 * distinct credential and region pair, and each environment is matched to its instance by stack
 * id. Then instance status is fetched, plus cluster system info for healthy running instances.
 * Each stage copies the status with a Try, so one environment's failure is recorded on it rather
 * than failing the whole Future.
 */
package com.soltevo.oncloud.healthcheck

import com.soltevo.oncloud.facade.{AwsFacade, MapSomethingFromAmazonToCredentialRegion}
import com.soltevo.oncloud.nps.model.Storage
import com.soltevo.oncloud.rest.healthcheck.model.VsaHealthResponse
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SystemInfo
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import org.slf4j.Logger

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

trait VsaHealthCheck extends MapSomethingFromAmazonToCredentialRegion {

  implicit val ec: ExecutionContext
  val zapiClient: ZapiProtocol
  val awsFacade: AwsFacade
  val workingEnvironmentDao: WorkingEnvironmentDao
  val awsClient: AwsProtocol
  val requestId: RequestId
  val currentUser: User
  val logger: Logger

  def vsaHealthCheck: Future[Seq[VsaHealthResponse]] = {
    // The role is matched by exact name; any other role throws at once, before any Future is
    // created. For the per-environment admin, a user link with no matching environment row also
    // throws.
    val all : Seq[WorkingEnvironment] = currentUser.getRole.getName match {
      case "OnCloud Admin" => workingEnvironmentDao.getAll
      case "Consumer Admin" => workingEnvironmentDao.workingEnvironmentByConsumerId(currentUser.getConsumerPublicIdForPermissionCheck)
      case "Working Environment Admin" => currentUser.workingEnvironments.asScala.filter(uwe =>
        uwe.workingEnvironmentType == WorkingEnvironmentType.VSA.toString
      ).map(filteredUwe => workingEnvironmentDao.getByPublicId(filteredUwe.workingEnvironmentPublicId)
        .getOrElse(throw new RuntimeException("Inconsistency between tables: user_working_environment, working environments")))
      case e => throw new RuntimeException(s"User does not have a valid role: $e")
    }

    // The type filter is needed because the admin branches return environments of every type.
    val wes = all.filter(we => we.workingEnvironmentType == WorkingEnvironmentType.VSA)

    // The Try catches exceptions from reading the creator's credentials or the storage region, so
    // that environment ends with a failed credentialRegion instead of aborting the check.
    val workingStatuses =
      for (we <- wes)
        yield VsaWorkingStatus(we, Try(CredentialRegion(we.creatorUser.awsCredentials, we.storage.region)))

    // Deduplicating means AWS is asked once per pair: five environments on two pairs make two
    // instance calls.
    val distinctCredentialRegionsSeq = distinctCredentialRegions(workingStatuses)

    // Yields a map from each pair to a Try of its instances, which instanceForWorkingStatus reads.
    val credentialRegionToInstancesF =
      mapSomethingFromAmazonForCredentialRegions[Instance](distinctCredentialRegionsSeq,
        credentialRegion => awsClient.instances(credentialRegion.credentials, credentialRegion.region, None))

    // Map lookups use case-class equality, so the keys must be these same unchanged statuses,
    // still without an instance.
    val updatedWorkingStatuses: Future[Seq[VsaWorkingStatus]] = for {
      credentialRegionToInstances <- credentialRegionToInstancesF
    } yield workingStatusesWithInstance(workingStatuses,
        instanceForWorkingStatus(workingStatuses, credentialRegionToInstances))

    // Get instance status for each valid instance
    val workingStatusWithInstanceStatus = updatedWorkingStatuses.flatMap(workingStatuses => {
      Future.sequence(workingStatuses.map(workingStatus => {
        workingStatus.instance match {
          // The credentialRegion.get calls cannot throw here, because instanceForWorkingStatus
          // gives a Success instance only when credentialRegion was a Success. An AWS error is
          // turned into a failed instanceStatus.
          case Success(_) => awsClient.instanceStatus(workingStatus.credentialRegion.get.credentials, workingStatus.credentialRegion.get.region, DescribeInstanceStatusRequest(workingStatus.instance.get.instanceId))
            .map(instanceStatus => workingStatus.copy(instanceStatus = Success(instanceStatus)))
            .recover({ case e => workingStatus.copy(instanceStatus = Failure(e)) })
          // Carries the instance failure forward as the status failure, so later stages skip this
          // environment.
          case Failure(e) => Future(workingStatus.copy(instanceStatus = Failure(e)))
        }
      }))
    })

    // System info is keyed by the statuses after instance status was set, so
    // workingStatusesWithSystemInfo looks them up with those same values.
    val fullWorkingStatusF = for {
      updated <- workingStatusWithInstanceStatus
      systemInfos <- systemInfoForWorkingStatus(updated)
    } yield workingStatusesWithSystemInfo(updated, systemInfos)

    fullWorkingStatusF.map(fullWorkingStatus => {
      fullWorkingStatus.map(workingStatus => {
        val healthResponse = VsaHealthResponse(workingStatus)
        logger.info(s"VSA Result: $healthResponse")
        healthResponse
      })
    })
  }

  /**
   * Statuses left out by systemInfoForWorkingStatus (not running, or a check not ok) have no key
   * and get the fallback Failure.
   */
  def workingStatusesWithSystemInfo(workingStatuses: Seq[VsaWorkingStatus],
                                    workingStatusToSystemInfo: Map[VsaWorkingStatus, Try[SystemInfo]]): Seq[VsaWorkingStatus] = {
    workingStatuses.map(workingStatus => {
      val systemInfo = workingStatusToSystemInfo.getOrElse(workingStatus, Failure(new RuntimeException("Unable to identify system info.")))
      workingStatus.copy(systemInfo = systemInfo)
    })
  }

  /**
   * A status missing from the map gets a Failure rather than keeping its null instance.
   */
  def workingStatusesWithInstance(workingStatuses: Seq[VsaWorkingStatus], workingStatusToInstance: Map[VsaWorkingStatus, Try[Instance]]): Seq[VsaWorkingStatus] = {
    workingStatuses.map(workingStatus => {
      val instance = workingStatusToInstance.getOrElse(workingStatus, Failure(new RuntimeException("Unable to identify instance.")))
      workingStatus.copy(instance = instance)
    })
  }

  /**
   * Failed pairs are dropped, and distinct uses CredentialRegion equality.
   */
  def distinctCredentialRegions(workingStatuses: Seq[VsaWorkingStatus]) : Seq[CredentialRegion] = {
    workingStatuses.filter(_.credentialRegion.isSuccess).map(_.credentialRegion.get).distinct
  }

  def systemInfoForWorkingStatus(workingStatuses: Seq[VsaWorkingStatus]) = {
    // Only query cluster info for running instances whose checks are ok
    val filteredWorkingStatuses = workingStatuses.filter(ws =>
      ws.instanceStatus.isSuccess
        && ws.instanceStatus.get.status == InstanceStates.running
        && ws.instanceStatus.get.instanceStatus == InstanceStatuses.ok
        && ws.instanceStatus.get.systemStatus == InstanceStatuses.ok)

    // Each cluster call is recovered into a Try, so one unreachable cluster does not fail
    // Future.sequence.
    val systemInfoFutures = filteredWorkingStatuses.map(_.workingEnvironment)
      .map(_.storage).
      map((storage: Storage) => zapiClient.systemInfo(com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials(storage.getClusterAddress(),
        storage.getClusterCredentials().userName, storage.getClusterCredentials().password)))
      .map(f => f.map(el => Success(el)).recover({case e => Failure(e)}))

    // zip pairs results with statuses by position, which works because Future.sequence keeps input
    // order.
    Future.sequence(systemInfoFutures).map(f => filteredWorkingStatuses.zip(f).toMap)
  }

  def instanceForWorkingStatus(workingStatuses: Seq[VsaWorkingStatus],
                               credentialRegionToInstance: Map[CredentialRegion, Try[Seq[Instance]]]):
  Map[VsaWorkingStatus, Try[Instance]] = {
    workingStatuses.zip(workingStatuses.map(workingStatus => {
      workingStatus.credentialRegion match {
        // A pair missing from the instance map becomes a Failure for this environment.
        case Success(credentialRegion) => val instancesTry: Try[Seq[Instance]] =
          credentialRegionToInstance.getOrElse(credentialRegion,
            Failure(new RuntimeException("Unable to identify instances for credentials and region.")))
          instancesTry.flatMap(instances => {
            // The cast relies on the earlier filter to VSA environments. A stack id with no
            // matching instance becomes a Failure.
            awsFacade.instanceByStackId(workingStatus.workingEnvironment.asInstanceOf[VsaWorkingEnvironment].vsa.stackId, instances)
              .map(Success(_))
              .getOrElse(Failure(new RuntimeException("Unable to identify instance.")))
          })
        case Failure(e) => Failure(e)
      }
    })).toMap
  }
}

/**
 * Holds one environment's results; each Try field is filled by a later stage through copy.
 */
case class VsaWorkingStatus(workingEnvironment: WorkingEnvironment,
                            credentialRegion: Try[CredentialRegion],
                            instance: Try[Instance],
                            systemInfo: Try[SystemInfo],
                            instanceStatus: Try[InstanceStatusResponse])

object VsaWorkingStatus {
  def apply(workingEnvironment: WorkingEnvironment, credentialRegion: Try[CredentialRegion]): VsaWorkingStatus =
    // The three later fields start as null and are set by copy at their stage: instance first,
    // then instanceStatus, then systemInfo.
    new VsaWorkingStatus(workingEnvironment, credentialRegion, null, null, null)
}
