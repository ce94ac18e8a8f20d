/*
 * Creates or finds a support instance stack for a working environment, then points its offbox
 * backup at that stack's FTP URL. With a key pair, supportInstance builds a new stack, waits on
 * its instance and turns on API termination protection. Without one, it looks up an already
 * running support instance in the environment's VPC.
 */
package com.soltevo.oncloud.support

import com.soltevo.oncloud.aws.{ AwsInstanceOperations, AwsStackOperations }
import com.soltevo.oncloud.simplicator.client.aws.Messages.{ AwsCredentials, KeyPair, Stack, Vpc }
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ Credentials => OntapCredentials }
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.support.CreateSupportInstance.CreateSupportInstanceRequest
import org.slf4j.{ Logger => SLFLogger }

import com.soltevo.oncloud.simplicator.common.utils.RandomUtils._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

trait OffboxBackup extends CreateSupportInstance with OffboxBackupConfigurator with AwsInstanceOperations with AwsStackOperations {

  val logger: SLFLogger

  def supportInstance(awsCredentials: AwsCredentials, workingEnvironment: VsaWorkingEnvironment, key: Option[KeyPair], subnetId: String, vpc: Vpc): Future[Option[Stack]] = {
    // Runs after monitoring and ignores the policy call's result, so the same stack comes back
    // even when no instance matches.
    def changeTerminationProtection(awsCredentials: AwsCredentials, region: String, stack: Option[Stack]) = Future {
      for {
        s <- stack
        instance <- instanceByStackId(awsCredentials, region, s.id)
      } instance.map(i => modifyInstanceTerminationPolicy(awsCredentials, region, i.instanceId, disableApi = true))
      stack
    }

    def supportInstanceStack(awsCredentials: AwsCredentials, workingEnvironment: VsaWorkingEnvironment): Future[Option[Stack]] = {
      // Only running instances count, and the first flagged support instance is passed to
      // stackForInstance.
      val instance = instancesByVpcId(awsCredentials, workingEnvironment.region, workingEnvironment.vpcId)
        .map(instances => instances.filter(instance => instance.running))
        .map(instances => instances.find(_.isSupportInstance))
      instance.flatMap(stackForInstance(awsCredentials, workingEnvironment.region))
    }

    key.map(
      keyPair => {
        // The random suffix keeps repeated creations in one VPC from clashing, e.g. vpc-1 gives
        // vpc-1-support-<id>.
        val stackName = s"${vpc.vpcId}-support-${nextId()}"
        val request = CreateSupportInstanceRequest(vpc.vpcId, subnetId, stackName, keyPair, vpc.cidrBlock, ProxyServerSettings.uri)
        val region = workingEnvironment.storage.region
        val f: Future[Option[Stack]] = for {
          // When no stack was created, the guard fails the future, which recoverWith turns into
          // None. It also lets stack.get below succeed.
          stack <- createSupportInstance(awsCredentials, region, request) if stack.isDefined
          instanceId <- monitorInstance(awsCredentials, region)(stack.get)
          _ <- changeTerminationProtection(awsCredentials, region, stack)
        } yield stack

        f.recoverWith {
          case e: Throwable =>
            logger.error(s"failed to create support instance $stackName - ${e.getMessage}")
            Future.successful(None)
        }
      }
    ).getOrElse(supportInstanceStack(awsCredentials, workingEnvironment))
  }

  def configureOffboxBackup(supportStack: Option[Stack], credentials: OntapCredentials, ftpPassword: String): Future[Any] = {
    // Without a stack, nothing is configured and the future completes with an empty string.
    supportStack.map(
      stack => configureBackup(credentials, stack.outputs("FtpUrl"), ftpPassword)
    ).getOrElse(Future.successful(""))
  }
}
