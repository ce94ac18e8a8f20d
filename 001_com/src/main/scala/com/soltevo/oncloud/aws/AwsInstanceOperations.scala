/*
 * Wraps the AWS client with lookups, health checks and start, stop and termination-policy calls on
 * EC2 instances for a given set of credentials and region. Instance lookups pass a single filter
 * to awsClient.instances, and health comes from instanceStatus, which checks the instance state
 * and both status checks. Start, stop and readiness waits hand Workflow.monitor a check that
 * returns Some once the wanted condition holds and None otherwise. The instanceState overloads
 * turn lookup results and status responses into a single InstanceState, and any lookup failure
 * becomes not-found.
 */
package com.soltevo.oncloud.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade.NoLicenseForProductException
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.Workflow.monitor
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.saveConsoleLog
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.slf4j.Logger
import scala.concurrent.{ ExecutionContext, Future }

/** Set of operations on AWS instance.
  */
trait AwsInstanceOperations extends AwsClient {
  import InstanceStates._

  /**
   * Provided by the class that mixes this in; every map, flatMap and Future(...) below runs on it.
   */
  implicit def ec: ExecutionContext

  implicit def actorSystem: ActorSystem

  /**
   * Abstract, so the mixing class chooses the logger used for every debug, info and warn message
   * here.
   */
  val logger: Logger

  /**
   * Filters on the instance-id attribute and keeps only the first match, so an empty result yields
   * None rather than a failure.
   */
  def instanceByInstanceId(credentials: AwsCredentials, region: String, instanceId: String): Future[Option[Instance]] = {
    logger.debug(s"get instances by instanceId $instanceId")
    awsClient.instances(credentials, region, Option(Filter("instance-id", instanceId))).map(_.headOption)
  }

  def instancesByVpcId(credentials: AwsCredentials, region: String, vpcId: String): Future[Seq[Instance]] = {
    logger.debug(s"get instances by vpcId $vpcId")
    awsClient.instances(credentials, region, Option(Filter("vpc-id", vpcId)))
  }

  /**
   * Matches the CloudFormation stack-id tag, so instances created by that stack are found; only
   * the first match is returned.
   */
  def instanceByStackId(credentials: AwsCredentials, region: String, stackId: String): Future[Option[Instance]] = {
    logger.debug(s"get instances by stackId $stackId")
    awsClient.instances(credentials, region, Option(Filter("tag:aws:cloudformation:stack-id", stackId))).map(_.headOption)
  }

  /**
   * Filters on the tag key alone, so every instance carrying a WorkingEnvironmentId tag is
   * returned, whatever the tag's value.
   */
  def instancesWithTagOfWorkingEnvironmentId(credentials: AwsCredentials, region: String): Future[Seq[Instance]] = {
    logger.debug(s"get instances by which has tag of stackId")
    awsClient.instances(credentials, region, Option(Filter("tag-key", "WorkingEnvironmentId")))
  }

  /**
   * Counts instances in the VPC only when status is exactly "AVAILABLE"; for any other status,
   * such as "DELETING", the result is 0 without calling AWS.
   */
  def instancesSizeByVpcId(credentials: AwsCredentials, status: String, region: String, vpcId: String, creatorUser: User): Future[Int] = {
    val instancesF: Future[Seq[Instance]] = if ("AVAILABLE" == status) {
      // Only a BadRequestException thrown while the call is being made is turned into zero; a
      // Future that later fails keeps its failure.
      try {
        instancesByVpcId(credentials, region, vpcId)
      } catch {
        case ex: BadRequestException =>
          logger.error(s"Problem get aws credentials from user $creatorUser. Exception msg: ${ex.getMessage}")
          Future(Seq.empty[Instance])
      }
    } else {
      Future(Seq.empty[Instance])
    }

    instancesF.map(_.size)
  }

  /**
   * True only when the state is running and both the instance and system checks are ok; running
   * with an impaired check gives false.
   */
  def instanceIsUp(awsCredentials: AwsCredentials, region: String, instanceId: String): Future[Boolean] = {
    val instanceStatusResult = instanceStatus(awsCredentials, region, instanceId)

    instanceStatusResult.map { response =>
      response.status == running &&
        response.instanceStatus == InstanceStatuses.ok &&
        response.systemStatus == InstanceStatuses.ok
    }
  }

  /**
   * Finds the instance by the VSA's stack id in the storage region; if none exists, the Future
   * fails with ResourceNotFoundException from instanceId.
   */
  def vsaInstance(vsa: VsaWorkingEnvironment, credentials: AwsCredentials): Future[String] =
    instanceByStackId(credentials, vsa.storage.region, vsa.vsa.stackId) flatMap (
      instance => Future(instanceId(instance, vsa.name))
    )

  /**
   * Throws instead of returning an Option, with the given name in the message.
   */
  def instanceId(instance: Option[Instance], name: String): String = instance.getOrElse(
    throw new ResourceNotFoundException(s"Unable to retrieve instance id for $name")
  ).instanceId

  def instanceStatus(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceStatusResponse] = {
    logger.debug(s"get instance status of instanceId $instanceId")
    awsClient.instanceStatus(credentials, region, DescribeInstanceStatusRequest(instanceId))
  }

  /**
   * Pairs the readiness flag with a state: (true, running) when fully healthy, otherwise false
   * with the reported state, e.g. (false, running) while status checks are still initializing.
   */
  def isInstanceRunning(credentials: AwsCredentials, region: String, instanceId: String): Future[(Boolean, InstanceState)] = {
    instanceStatus(credentials, region, instanceId).map { response =>
      if (response.status == running
        && response.instanceStatus == InstanceStatuses.ok
        && response.systemStatus == InstanceStatuses.ok) {
        (true, running)
      }
      else (false, response.status)
    }
  }

  /**
   * Gives monitor Some(running) once healthy and None while not ready; a stopped instance throws
   * NoLicenseForProductException.
   */
  def instanceRunningWithMonitor(credentials: AwsCredentials, region: String, instanceId: String): Future[running.type] = monitor {
      isInstanceRunning(credentials, region, instanceId).map {
        case (true, _) => Some(running)
        case (false, r) => r match {
          case `stopped` => throw new NoLicenseForProductException("Invalid license key")
          case _ => None
        }
      }
  }

  def startInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    awsClient startInstance(credentials, region, StartInstanceRequest(instanceId))
  }

  def stopInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    awsClient stopInstance(credentials, region, StopInstanceRequest(instanceId))
  }

  /**
   * Sends the start request, then waits through monitor until isInstanceRunning reports true; the
   * result is the id returned by startInstance, and the monitor value is discarded.
   */
  def startAmazonInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    logger.info("Starting an aws instance")
    val result = for {
      startingId <- startInstance(credentials, region, instanceId)
      monitor <- monitor[Boolean] {
          isInstanceRunning(credentials, region, instanceId).map {
            case (true, _) => Some(true)
            case (false, _) => None
          }
      }
    } yield startingId

    // Logs only on success; andThen leaves the result and any failure unchanged.
    result.andThen {
      case scala.util.Success(startingId) => logger.info(s"Successfully started aws instance $startingId")
    }
  }

  /**
   * Sends the stop request, then waits through monitor until the instance found by the returned id
   * reports the stopped state.
   */
  def stopAmazonInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    logger.info(s"Stopping an aws instance. InstanceId is $instanceId")
    val result = for {
      stoppingId <- stopInstance(credentials, region, instanceId)
      monitor <- monitor[Instance] {
          instanceByInstanceId(credentials, region, stoppingId).flatMap {
            case Some(instance) if instance.state == stopped => Future(Some(instance))
            case _ => Future(None)
          }
      }
    } yield stoppingId

    result.andThen {
      case scala.util.Success(stoppingId) => logger.info(s"Successfully started aws instance $stoppingId")
    }
  }

  /**
   * Fetches the console output, then saves it with the instance id and timestamp taken from the
   * response.
   */
  def saveInstanceConsoleLogByInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[Unit] = {
    for {
      response <- awsClient.instanceConsoleLog(credentials, region, instanceId)
    } yield saveConsoleLog(response.instanceId, response.timeStamp, response.output)
  }

  /**
   * Passes disableApi on to the termination-policy request and returns the client's string result.
   */
  def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceId: String, disableApi: Boolean): Future[String] =
    awsClient.modifyInstanceTerminationPolicy(credentials, region, InstanceTerminationPolicy(instanceId, disableApi))

  /**
   * Waits for the instance named in the stack outputs to become healthy; if the stack has no
   * InstanceId output, the Some pattern fails the Future with NoSuchElementException.
   */
  def monitorInstance(credentials: AwsCredentials, region: String)(stack: Stack): Future[String] = {
    for {
      Some(instanceId) <- instanceIdFromStack(stack)
      monitor <- instanceRunningWithMonitor(credentials, region, instanceId)
    } yield instanceId
  }

  /**
   * Reads the "InstanceId" key of the stack outputs into an already completed Future, so a missing
   * key gives None.
   */
  def instanceIdFromStack(stack: Stack): Future[Option[String]] = {
    Future successful (stack.outputs get "InstanceId")
  }

  /**
   * Only a running instance is looked at further: running with both checks ok stays running,
   * running with any other check becomes pending, and any other reported status is returned as is.
   */
  def instanceState(awsCredentials: AwsCredentials, region: String, instance: Instance): Future[InstanceState] = {
    instance.state match {
      case `running` =>
        instanceStatus(awsCredentials, region, instance.instanceId)
          .map { instanceStatus: InstanceStatusResponse =>
            logger.debug(s"Instance id:${instance.instanceId} state: ${instance.state}, status: ${instanceStatus.status}")
            instanceStatus match {
              case InstanceStatusResponse(_, `running`, InstanceStatuses.ok, InstanceStatuses.ok) => running
              case InstanceStatusResponse(_, `running`, _, _)                                     => pending
              case _: InstanceStatusResponse                                                         => instanceStatus.status
            }
          }
          .recover {
            case t =>
              logger.warn(s"Failed to retrieve instance status for instance id: ${instance.instanceId}, the state of instance is not-found", t)
              `not-found`
          }
      // A state other than running, such as stopped, is returned without any status call.
      case state => Future(state)
    }
  }

  /**
   * Resolves the stack's instance and derives its state; when the stack has no instance, or any
   * step fails, the result is not-found.
   */
  def instanceState(credentials: AwsCredentials, region: String, stackId: String): Future[InstanceState] = {
    instanceByStackId(credentials, region, stackId).flatMap {
      case Some(i) =>
        instanceState(credentials, region, i)
          .andThen { case t => logger.debug(s"Instance id: ${i.instanceId} state:$t") }
      case _       =>
        logger.debug(s"Not found instances for stack id:$stackId")
        Future(`not-found`)
    }
      .recover {
        case t =>
          logger.warn(s"Failed to retrieve instance state for stack id: $stackId, the state of instance is not-found", t)
          `not-found`
      }
  }
}

object AwsInstanceOperations {

  /**
   * Runtime exception that carries only a message.
   */
  case class InstanceInitializationFailureException(message: String) extends RuntimeException(message)

}
