/*
 * Wraps the AWS client's EBS calls into volume workflows: lookups by volume or instance filter,
 * create-then-tag, attach, detach-and-delete, and deletion-policy changes. Each workflow is a
 * Future chain that waits, through monitorVolume, for the volume to reach a target state before
 * going on. A mixing class must supply awsClient, the implicit actor system and execution context,
 * and the logger.
 */
package com.soltevo.oncloud.aws

import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.common.storage._

import scala.concurrent.Future
import scala.util.Success

/**
  * aws ebs volume operations
  */
trait AwsEbsVolumeOperations extends AwsClient {
  implicit def actorSystem: akka.actor.ActorSystem
  implicit def ec: scala.concurrent.ExecutionContext
  val logger: org.slf4j.Logger

  /**
   * Filters on volume-id and keeps the first match, so the result is None when no volume has that
   * id.
   */
  def volumeByVolumeId(credentials: AwsCredentials, region:String,volumeId: String): Future[Option[Volume]] = {
    logger.debug(s"get volumes by volumeId $volumeId")
    awsClient.ebsVolumes(credentials, region, Option(new Filter("volume-id", volumeId)))
      .map(_.headOption)
  }

  def volumesByInstanceId(credentials: AwsCredentials, region:String, instanceId: String): Future[Seq[Volume]] = {
    logger.debug(s"get volumes by instanceId $instanceId")
    awsClient.ebsVolumes(credentials, region, Option(new Filter("attachment.instance-id", instanceId)))
  }

  /**
   * Creates a gp2 volume, waits until it is "available", then tags it Name "data::<weName>", so a
   * name such as "web1" gives "data::web1". The future completes with the new volume id.
   */
  def createVolume(credentials: AwsCredentials, region: String, availabilityZone: String, capacity: Capacity, encrypted: Boolean, weName: String): Future[String] = {
    logger.info("Starting to create EbsVolume")
    val result = for {
      volumeId <- awsClient.createEbsVolume(credentials, region, CreateEbsVolumeRequest(capacity, availabilityZone, VolumeTypes.gp2, encrypted))
      _ <- monitorVolume(volumeByVolumeId, credentials, region, volumeId, VolumeStates.available.toString)
      _ <- awsClient.createTags(credentials, region, CreateTagsRequest(Seq(volumeId), Map("Name" -> s"data::${weName}")))
    } yield volumeId
    // andThen only logs on success, and a failure from any step passes through unchanged.
    result.andThen {
      case Success(volumeId) => logger.info(s"Successfully created EbsVolume with id ${volumeId}")
    }
  }

  def createVolume(credentials: AwsCredentials, region: String, availabilityZone: String, encrypted: Boolean, weName: String): Future[String] = {
    // Uses CapacityConstants.defaultDiskSize as the capacity.
    createVolume(credentials, region, availabilityZone, CapacityConstants.defaultDiskSize, encrypted, weName)
  }

  def attachVolume(credentials: AwsCredentials, region: String, volumeId: String, instanceId: String, deviceName: String): Future[String] = {
    logger.info(s"Starting to attach EbsVolume with id ${volumeId} and ${deviceName}")
    val result = for {
      // This volumeId is the one returned by the attach call and shadows the parameter, which the
      // success log still uses.
      volumeId <- awsClient.attachEbsVolume(credentials, region, AttachEbsVolumeRequest(volumeId, instanceId, deviceName))
      // Waits for the "in-use" state, then completes with deviceName rather than the volume.
      volume <- monitorVolume(volumeByVolumeId, credentials, region, volumeId, VolumeStates.`in-use`.toString)
    } yield deviceName
    result.andThen {
      case Success(_) => logger.info(s"Successfully attached EbsVolume with id ${volumeId} and ${deviceName}")
    }
  }

  def detachAndDeleteVolume(credentials: AwsCredentials, region: String, volumeId: String, instanceId: String, deviceName: String): Future[String] = {
    logger.info(s"Starting to detach and delete EbsVolume ${volumeId}")
    val result = for {
      // head fails the whole chain with NoSuchElementException when no volume matches.
      volume <- awsClient.ebsVolumes(credentials, region, Some(new Filter("volume-id", volumeId))).map(_.head)
      // Detaches only when the volume reports an attachment, otherwise goes straight to the wait.
      _ <- if(volume.attachment.isDefined) awsClient.detachEbsVolume(credentials, region, DetachEbsVolumeRequest(volumeId, instanceId, deviceName)) else FSuccess
      // Deletion waits for the "available" state.
      _ <- monitorVolume(volumeByVolumeId, credentials, region, volumeId, VolumeStates.available.toString)
      _ <- awsClient.deleteEbsVolume(credentials, region, volumeId)
    } yield deviceName
    result.andThen {
      case Success(_) => logger.info(s"Successfully detached and deleted EbsVolume with id ${volumeId}")
    }
  }

  def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String, instanceId: String, volumeId: String, deviceName: String, deleteOnInstanceTermination: Boolean): Future[Any] = {
    awsClient.modifyVolumeDeletionPolicy(credentials, region, ModifyVolumeDeletionPolicyRequest(instanceId, volumeId, deviceName, deleteOnInstanceTermination))
  }

  /**
   * Passes Workflow.monitor a check that yields Some(volume) only when the state's text equals
   * volumeState, and None for a missing volume or any other state.
   */
  def monitorVolume(f: (AwsCredentials, String, String) => Future[Option[Volume]], awsCredentials: AwsCredentials, region: String, volumeId: String, volumeState: String): Future[Volume] = {
    Workflow.monitor(
      f(awsCredentials, region, volumeId).flatMap (_ match {
        case Some(volume) if volume.state.toString == volumeState => Future(Option(volume))
        case _ => Future(None)
      })
    )
  }
}
