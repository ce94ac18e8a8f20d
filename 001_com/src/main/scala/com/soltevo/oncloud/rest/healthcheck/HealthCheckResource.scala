/*
 * Exposes a secured, audited GET endpoint at /health_check that runs a health check
 * asynchronously. Each call builds a fresh HealthCheckerImpl from the injected DAOs and services,
 * the current user and the request id. It then hands the resulting future to AsyncUtils, which
 * completes the suspended response.
 */
package com.soltevo.oncloud.rest.healthcheck

import javax.ejb.{EJB, Stateless}
import javax.ws.rs.{Consumes, GET, HeaderParam, Path, Produces}
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.audit.AuditOptedIn
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.akka.{ActorService, ZapiClientService}
import com.soltevo.oncloud.facade.{AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.healthcheck.{HealthChecker, HealthCheckerImpl}
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

import scala.concurrent.ExecutionContext

@Stateless
@Path("/health_check")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/health_check", description = "Health check operations")
@Secured
class HealthCheckResource {
  /**
   * Container-injected beans, declared implicit so they are in scope wherever these types are
   * resolved implicitly; each stays null until injection.
   */
  @EJB implicit var workingEnvironmentDao: WorkingEnvironmentDao = _
  @EJB implicit var actorService: ActorService = _
  @EJB implicit var zapiClientService: ZapiClientService = _
  @EJB implicit var userDao: UserDao = _
  @EJB implicit var fasConnectionDao: FasConnectionDao = _
  @EJB implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

  /**
   * Lazy so the dispatcher is read only after actorService has been injected; reading it during
   * construction would hit a null field.
   */
  implicit lazy val ec: ExecutionContext = actorService.actorSystem.dispatcher

  @AuditOptedIn
  @GET
  @ApiOperation("Performs health check")
  def healthCheck(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                  @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestId: String): Unit = {
    // The request id header is optional, so RequestId may wrap null when the header is absent.
    val healthResponses = healthChecker(new RequestId(requestId)).healthCheck
    AsyncUtils.asyncHandle(healthResponses, ar)
  }

  def awsFacade(implicit reqId: RequestId): AwsFacade = {
    new AwsFacadeImpl()
  }

  /**
   * Builds a new checker per request, looking up the current user before creating the facade, and
   * passes all dependencies in one explicit implicit argument list.
   */
  def healthChecker(implicit requestId: RequestId): HealthChecker = {
    val user: User = userDao.currentUser
    val aws = awsFacade
    new HealthCheckerImpl()(aws, workingEnvironmentDao, actorService, zapiClientService, userDao, requestId, user)
  }
}
