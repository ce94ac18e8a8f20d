/*
 * Runs a health check that joins VSA and AWS check results into one list and logs start and finish
 * with the request id. HealthChecker mixes in both check traits and the AWS and ZAPI clients, and
 * declares their dependencies as abstract vals; HealthCheckerImpl supplies them.
 */
package com.soltevo.oncloud.healthcheck

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.{ActorService, ZapiClientService}
import com.soltevo.oncloud.aws.AwsClient
import com.soltevo.oncloud.facade.AwsFacade
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.zapi.ZapiClient
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContextExecutor, Future}

case class CredentialRegion(credentials: AwsCredentials, region: String)

trait HealthChecker extends VsaHealthCheck with AwsHealthCheck with AwsClient with ZapiClient {

  val awsFacade: AwsFacade
  val workingEnvironmentDao: WorkingEnvironmentDao
  val actorService: ActorService
  /**
   * Lazy, so the dispatcher is read from actorService on first use, not during trait
   * initialization.
   */
  implicit lazy val ec: ExecutionContextExecutor = actorService.actorSystem.dispatcher
  override val actorSystem: ActorSystem = actorService.actorSystem
  val userDao: UserDao
  val requestId: RequestId
  val currentUser: User
  val logger: Logger

  def healthCheck: Future[Seq[Product with Serializable]] = {
    logger.info(s"Starting Health Check ${requestId.id}")

    // Both futures start here, before the for-comprehension, so the checks run concurrently;
    // started inside it, the AWS check would wait for the VSA one.
    val vsaHealthChecksF = vsaHealthCheck
    val awsHealthChecksF = awsHealthCheck

    for {
      vsaHealthCheck <- vsaHealthChecksF
      awsHealthChecks <- awsHealthChecksF
    } yield {
      // VSA results come first. If either future fails, the combined future fails and no finish
      // message is logged.
      vsaHealthCheck ++ awsHealthChecks
    }
  } map { x =>
    logger.info(s"Finished Health Check ${requestId.id}"); x
  }
}

/**
 * All parameters are implicit, so they can be filled from implicit scope.
 */
class HealthCheckerImpl(implicit val awsFacade: AwsFacade,
                        val workingEnvironmentDao: WorkingEnvironmentDao,
                        val actorService: ActorService,
                        val zapiClientService: ZapiClientService,
                        val userDao: UserDao,
                        val requestId: RequestId,
                        val currentUser: User) extends HealthChecker {
  /**
   * The logger name is shared by all requests; the start and finish messages carry the request id,
   * so output from separate health-check requests can be told apart.
   */
  val logger = LoggerFactory.getLogger("HealthCheck")
}
