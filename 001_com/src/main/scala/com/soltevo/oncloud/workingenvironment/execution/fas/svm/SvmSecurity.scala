/*
 * Creates the user accounts and export security for an SVM through the zapi client, using cluster
 * credentials. `createSvmUsers` adds two accounts. `createSvmSecurityResources` then creates an
 * export policy, adds one rule for the given CIDR block and assigns the policy to
 * `<svmName>_root`. Each step is chained in a for-comprehension, so a step starts only after the
 * previous future succeeds. The first failure fails the returned future and skips the later steps.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success => TrySuccess}

trait SvmSecurity {
  implicit def actorSystem: ActorSystem
  implicit def ec: ExecutionContext

  val logger: Logger
  val zapiClient: ZapiProtocol

  def createSvmSecurityResources(clusterCredentials: Credentials, svmCredentials: SvmCredentials, svmName: String, cidrBlock: String): Future[String] = {
    val exportPolicyName = s"export-$svmName"

    // The request is rebuilt from its argument's two fields. `andThen` only logs on success and
    // passes the original result or failure through unchanged.
    def createExportPolicy(createExportPolicyRequest: CreateExportPolicyRequest) = zapiClient.createExportPolicy(clusterCredentials, CreateExportPolicyRequest(createExportPolicyRequest.svmName, createExportPolicyRequest.exportPolicyName))
      .andThen {
        case TrySuccess(_) =>
          logger.info(s"Export policy with name $exportPolicyName created successfully on svm $svmName")
      }

    def createRules() = zapiClient.createExportRule(clusterCredentials, CreateExportRuleRequest(svmName, exportPolicyName, cidrBlock))
      .andThen {
        case TrySuccess(_) =>
          logger.info(s"security rule successfully added to export policy $exportPolicyName on svm $svmName")
      }

    def assignExportPolicyToRoot() = {
      // The policy name here matches `exportPolicyName`, so the assigned policy is the one created
      // above.
      zapiClient.assignExportPolicy(clusterCredentials, AssignExportPolicyRequest(s"${svmName}_root", svmName, s"export-$svmName"))
    }

    def setupExportPolicyAndRule(): Future[String] = {
      for {
        _ <- createExportPolicy(CreateExportPolicyRequest(svmName, exportPolicyName))
        _ <- createRules()
        _ <- assignExportPolicyToRoot()
      } yield Success
    }

    // Users are created first, so a user-creation failure means no export policy is made.
    for {
      _ <- createSvmUsers(clusterCredentials, svmCredentials, svmName)
      _ <- setupExportPolicyAndRule()
    } yield Success
  }

  def createSvmUsers(clusterCredentials: Credentials, svmCredentials: SvmCredentials, svmName: String): Future[String] = {
    for {
      // Both accounts share the same credentials, role `"vsadmin"` and password auth, differing
      // only in application: `ontapi` first, then `ssh`.
      _ <- zapiClient.createUser(clusterCredentials, CreateUserRequest(svmCredentials, UserApplications.ontapi, AuthMethods.password, "vsadmin", svmName))
      _ <- zapiClient.createUser(clusterCredentials, CreateUserRequest(svmCredentials, UserApplications.ssh, AuthMethods.password, "vsadmin", svmName))
    } yield {
      logger.info(s"Successfully created svm users")
      Success
    }
  }
}
