/*
 * Launches a support instance in a VPC by building CloudFormation parameters from a request and
 * passing them, with a template loaded by name, to an abstract stack-creation method. Implementers
 * supply that method, the execution context and the logger. A failed creation is logged and turned
 * into None instead of a failed future, so callers get Some(stack) on success and None otherwise.
 */
package com.soltevo.oncloud.support

import com.soltevo.oncloud.aws.AwsStackOperations
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Stack, KeyPair, AwsCredentials}
import org.slf4j.Logger

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

trait CreateSupportInstance {

  import CreateSupportInstance._

  implicit def ec: ExecutionContext

  val logger: Logger

  /**
   * Abstract; the result future is expected to complete once the stack is created, or to fail.
   */
  def createStackWithEvents(credentials: AwsCredentials,
                            region: String,
                            stackName: String,
                            template: String,
                            parameters: Map[String, String],
                            disableRollback: Boolean,
                            timeout: Option[Duration]): Future[Stack]

  def createSupportInstance(credentials: AwsCredentials,
                            region: String,
                            request: CreateSupportInstanceRequest): Future[Option[Stack]] = {
    // Most values are fixed; only the network, key pair and proxy come from the request, and a
    // missing proxy still yields a ProxyServer entry.
    val params = Map(
      "AllocatePublicIP" -> "true",
      "FTPPassword" -> request.vpcId,
      "InstanceType" -> "t1.micro",
      "ProxyServer" -> request.proxy.getOrElse(""),
      "LoginKey" -> request.keyPair.name,
      "SubnetId" -> request.subnetId,
      "SupportInstanceName" -> "NetApp-Support",
      "VPCCidr" -> request.vpcCidr,
      "VPC" -> request.vpcId
    )
    logger.info(s"creating support instance on vpc ${request.vpcId} with stack name ${request.stackName} " +
      s"and parameters [${params.mkString(",")}]")
    // Rollback stays enabled and no timeout is passed, so any time limit is left to the
    // implementation.
    createStackWithEvents(
      credentials,
      region,
      request.stackName,
      supportTemplate,
      params,
      disableRollback = false,
      None
    ).map(Option(_)).recoverWith {
      // Only failures carried inside the returned future reach this handler; an exception thrown
      // before a future is returned propagates to the caller.
      case e: Throwable =>
        logger.error(s"failed to create support instance on vpc ${request.vpcId} " +
          s"with stack name ${request.stackName}: ${e.getMessage}")
        Future.successful(None)
    }
  }

  def supportTemplate: String = AwsStackOperations.cloudFormationTemplate("support-ami")

}

object CreateSupportInstance {

  case class CreateSupportInstanceRequest(vpcId: String,
                                          subnetId: String,
                                          stackName: String,
                                          keyPair: KeyPair,
                                          vpcCidr: String,
                                          proxy: Option[String])

}
