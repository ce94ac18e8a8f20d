/*
 * Checks AWS connectivity for each distinct storage region used by working environments, with the
 * current user's credentials. It starts an EC2 availability-zone lookup and a CloudFormation stack
 * listing for each credential-region pair. It then joins the two results per pair into one
 * AwsHealthResponse. If the credentials cannot be read, it returns a single response with a
 * placeholder region and the error text instead.
 */
package com.soltevo.oncloud.healthcheck

import com.soltevo.oncloud.facade.{AwsFacade, MapSomethingFromAmazonToCredentialRegion}
import com.soltevo.oncloud.rest.healthcheck.model.AwsHealthResponse
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

trait AwsHealthCheck extends MapSomethingFromAmazonToCredentialRegion {

  implicit val ec: ExecutionContext
  val awsFacade: AwsFacade
  val awsClient: AwsProtocol
  val requestId: RequestId
  val currentUser: User
  val workingEnvironmentDao: WorkingEnvironmentDao
  val logger: Logger

  def awsHealthCheck: Future[Seq[AwsHealthResponse]] = {
    // Duplicates are removed so each region is checked only once, even when several environments
    // share it.
    val regions = workingEnvironmentDao.getAll.map(_.storage.region).distinct
    // Try turns an exception from the credential lookup into a response instead of a failed
    // Future.
    Try(currentUser.awsCredentials) match {
      case Success(credentials) =>
        val credentialRegions = regions.map {
          region => CredentialRegion(credentials, region)
        }
        // Both futures are created before the for-comprehension so the two checks run at the same
        // time; creating them inside it would start CloudFormation only after EC2 finished.
        val ec2ResultsF = checkEc2(credentialRegions)

        val cloudFormationResultsF = checkCloudFormation(credentialRegions)

        for { // scalastyle:ignore
          ec2Results <- ec2ResultsF
          cloudFormationResults <- cloudFormationResultsF
        } yield {
          mergeResults(credentialRegions, ec2Results, cloudFormationResults)
        }
      case Failure(e) =>
        logger.info(s"Failed performing AWS Health Check with reason: ${e.getMessage}")
        Future(Seq(AwsHealthResponse("-----", e.getMessage, e.getMessage)))
    }
  }

  def checkEc2(credentialRegions: Seq[CredentialRegion]) = {
    mapSomethingFromAmazonForCredentialRegions(credentialRegions, {
      credentialRegion => awsFacade.availabilityZones(credentialRegion.credentials, credentialRegion.region)
    })
  }

  def checkCloudFormation(credentialRegions: Seq[CredentialRegion]) = {
    mapSomethingFromAmazonForCredentialRegions(credentialRegions, {
      credentialRegion => awsClient.stacks(credentialRegion.credentials, credentialRegion.region)
    })
  }

  def mergeResults(credentialRegions: Seq[CredentialRegion],
    ec2Results: Map[CredentialRegion, Try[Any]],
    cloudFormationResults: Map[CredentialRegion, Try[Any]]) = {
    // The output follows the order of credentialRegions, one response per region, whatever the
    // order of the result maps.
    credentialRegions.map {
      credentialRegion =>
        val healthResponse = AwsHealthResponse(credentialRegion.region,
          tryToMessage(ec2Results.get(credentialRegion)),
          tryToMessage(cloudFormationResults.get(credentialRegion)))
        logger.info(s"AWS Result: $healthResponse")
        healthResponse
    }
  }

  def tryToMessage(theTry: Option[Try[Any]]): String = {
    theTry match {
      case Some(t) => t match {
        case Success(_) => "Connect Success"
        case Failure(e) => e.getMessage
      }
      // A pair missing from a result map gets this text instead of throwing.
      case None => "Unknown error."
    }
  }

}
