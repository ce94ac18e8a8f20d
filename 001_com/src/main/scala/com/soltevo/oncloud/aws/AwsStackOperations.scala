package com.soltevo.oncloud.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages.StackStatuses._
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.slf4j.Logger

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source
import scala.util.Success

object AwsStackOperations {

  case class StackCreationFailedException(stack: Messages.Stack) extends RuntimeException(stack.name)
  case class StackCreationFailedWithMessageException(message: String) extends RuntimeException(message)
  case class StackDeletionFailedException(stack: Messages.Stack) extends RuntimeException(stack.name)

  case class StackParameters(instanceType: String,
                             instanceId: String,
                             capacityLimit: Int,
                             platformLicenseExists: Boolean) {

    /**
     * A platform license overrides the stack's own limit; without one, a CapacityLimit of 2 gives
     * 2 terabytes.
     */
    def maxCapacity: Capacity = {
      if (platformLicenseExists) CapacityConstants.maxVsaCapacity
      else Capacity.CapacityInt(capacityLimit).terabyte
    }
  }

  def cloudFormationTemplate(name: String): String ={
    // Loads the JSON template from the classpath, so the name "x" reads
    // /com/soltevo/oncloud/cloudformation/x.json as one string.
    using(Source.fromInputStream(this.getClass.getResourceAsStream(s"/com/soltevo/oncloud/cloudformation/${name}.json")))(_.mkString)
  }
}

trait AwsStackOperations extends AwsClient {
  import AwsStackOperations._

  implicit def actorSystem: ActorSystem
  implicit def ec: ExecutionContext
  val logger: Logger

  /**
   * Only these three statuses pass validStackStatus; any other status, including failures and
   * in-progress states, returns false.
   */
  def validStackStatuses = Seq(CREATE_COMPLETE, UPDATE_COMPLETE, UPDATE_ROLLBACK_COMPLETE)
  def validStackStatus(status: Messages.StackStatuses.StackStatus) = validStackStatuses.contains(status)

  /**
   * Looks the stack up with the credentials of the user who created the working environment.
   */
  def stackParameters(workingEnvironment: VsaWorkingEnvironment): Future[StackParameters] =
    stackParameters(workingEnvironment, workingEnvironment.creatorUser.awsCredentials)

  def stackParameters(workingEnvironment: VsaWorkingEnvironment, awsCredentials: Messages.AwsCredentials): Future[StackParameters] = {

    // The throw happens inside the map over the stack lookup, so a missing key fails the returned
    // Future with ResourceNotFoundException.
    def getStackParameter(parameterName: String, parameters: Map[String, String]): String ={
      parameters.getOrElse(parameterName,
        throw new ResourceNotFoundException(
          s"Unable to retrieve $parameterName from stack of VSA Working environment with public id: ${workingEnvironment.publicId}"))
    }

    // InstanceId comes from the stack outputs and the rest from its inputs. A non-numeric
    // CapacityLimit makes toInt throw and fails the Future. Any non-empty PlatformLicense value
    // counts as a license.
    awsClient.stack(awsCredentials, workingEnvironment.vsa.region,  workingEnvironment.name).map {
      stackOpt =>
        stackOpt.fold(throw new ResourceNotFoundException(
          s"Unable to find stack for VSA Working environment with public id: ${workingEnvironment.publicId}")){
          stack =>
            StackParameters(
              getStackParameter("InstanceType", stack.parameters),
              getStackParameter("InstanceId", stack.outputs),
              getStackParameter("CapacityLimit", stack.parameters).toInt,
              !getStackParameter("PlatformLicense", stack.parameters).isEmpty
            )
        }
    }
  }

  def stackForInstance(awsCredentials: Messages.AwsCredentials, region: String)(instance: Option[Messages.Instance]) = {
    // With no instance, or an instance that has no stack name, the result is an already-completed
    // Future of None.
    instance.flatMap(_.stackName.map(stack(awsCredentials, region, _))).getOrElse(Future(None))
  }

  def stack(credentials: Messages.AwsCredentials,
            region: String,
            nameOrId: String): Future[Option[Messages.Stack]] = {
    logger.debug(s"get stack $nameOrId")
    awsClient.stack(credentials, region, nameOrId)
  }

  def createStack(
                   credentials: Messages.AwsCredentials,
                   region: String,
                   stackName: String,
                   template: String,
                   parameters: Map[String, String],
                   timeout: Option[Duration],
                   disableRollback: Boolean): Future[Messages.Stack] = {
    logger.info(s"Creating stack $stackName")
    val result = for {
      stackName ← awsClient.createStack(credentials, region,
        Messages.CreateStackRequest(stackName, template, parameters, timeout, disableRollback))
      // Here stackName is the name returned by createStack, which shadows the parameter. Each
      // lookup passes through isStackReady, so only a terminal creation status yields a stack.
      stack ← Workflow.monitor(awsClient.stack(credentials, region, stackName).map(isStackReady))
    } yield stack
    // andThen only logs and passes the result on unchanged. A returned stack may still be
    // CREATE_FAILED or ROLLBACK_COMPLETE, so callers must check its status.
    result andThen {
      case Success(stack) => logger.info(s"Successfully created stack $stackName")
    }
  }

  def deleteStack( credentials: Messages.AwsCredentials,
                   region: String,
                   stackName: String) = {
    logger.info(s"Deleting stack $stackName")
    val result = for {
      expectedStackName ← awsClient.deleteStack(credentials, region, stackName)
      // If monitoring fails on DELETE_FAILED, one more lookup is made. If that lookup still shows
      // DELETE_FAILED, isStackDeleted throws again and the whole Future fails.
      stack ← Workflow.monitor(awsClient.stack(credentials, region, stackName).map(isStackDeleted)).recoverWith {
        case e: StackDeletionFailedException ⇒ awsClient.stack(credentials, region, stackName).map(isStackDeleted)
      }
    } yield expectedStackName
    result andThen { case Success(_) =>
      logger.info(s"Successfully deleted stack $stackName")
    }
  }

  def stackEvents(credentials: Messages.AwsCredentials,
                  region: String,
                  stackName: String): Future[Seq[Messages.StackEvent]] = {
    awsClient.stackEvents(credentials, region, stackName)
  }

  /**
   * CREATE_FAILED and ROLLBACK_COMPLETE count as finished alongside CREATE_COMPLETE. Any other
   * status, or no stack, gives None.
   */
  def isStackReady(stack: Option[Messages.Stack]): Option[Messages.Stack] = stack match {
    case Some(s) if s.status == CREATE_COMPLETE
      || s.status == CREATE_FAILED
      || s.status == ROLLBACK_COMPLETE ⇒ stack
    case _ => None
  }

  /**
   * A stack that can no longer be found counts as deleted. DELETE_FAILED, the fourth field of
   * Stack, throws. Any other status gives None, meaning not deleted yet.
   */
  def isStackDeleted(stack: Option[Messages.Stack]): Option[Unit.type] = stack match {
    case Some(s) if s.status == DELETE_COMPLETE ⇒ Some(Unit)
    case Some(s@Messages.Stack(_, _, _, DELETE_FAILED, _, _, _, _)) ⇒
      throw StackDeletionFailedException(s)
    case Some(s) ⇒ None
    case None ⇒ Some(Unit)
  }

  def retryMonitorIfStackDeleteFailed(credentials: Messages.AwsCredentials,
                                      region: String,
                                      stackName: String) = {
    // Does the same lookup and check as deleteStack, with no delete call and no recovery from
    // StackDeletionFailedException.
    Workflow.monitor(awsClient.stack(credentials, region, stackName).map(isStackDeleted))
  }

}
