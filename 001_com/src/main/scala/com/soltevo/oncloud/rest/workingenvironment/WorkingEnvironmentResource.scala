/*
 * Serves a secured JSON endpoint at /working_environments that lists FAS and VSA working
 * environments together as one response. The container injects the facades and DAOs, which the
 * class keeps as implicit fields so the facade it builds per request can draw on them. Each
 * request starts both lookups, merges their futures and hands the combined result to the suspended
 * async response.
 */
package com.soltevo.oncloud.rest.workingenvironment

import javax.ejb.{EJB, Stateless}
import javax.ws.rs.{Consumes, DefaultValue, GET, HeaderParam, Path, Produces, QueryParam}
import javax.ws.rs.container.{AsyncResponse, Suspended}

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.WorkingEnvironmentResponse
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

import scala.concurrent.ExecutionContext

@Stateless
@Path("/working_environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/working_environments", description = "Data and Cloud ONTAP working environment common operations")
@Secured
class WorkingEnvironmentResource {
	/**
	 * Every field is set by container injection after construction, so each is null until then.
	 */
	@EJB var fasWorkingEnvironmentFacade: StatelessFasWorkingEnvironmentFacade = _
	@EJB implicit var workingEnvironmentDao: WorkingEnvironmentDao = _
	@EJB implicit var actorService: ActorService = _
	@EJB implicit var userDao: UserDao = _
	@EJB implicit var fasConnectionDao: FasConnectionDao = _
	@EJB implicit var consumerDao: ConsumerDao = _
	@EJB implicit var vsaDao: VsaDao = _
	@EJB implicit var auditGroupFacade: AuditGroupFacade = _
	@EJB implicit var configDao: ConfigDao = _
	@EJB implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

	/**
	 * Lazy so that actorService is read on first use, after injection; a strict val would read it
	 * while it is still null at construction time.
	 */
	implicit lazy val actorSystem: ActorSystem = actorService.actorSystem
	implicit lazy val ec: ExecutionContext = actorSystem.dispatcher

	/**
	 * Builds a fresh facade on each call, bound to the caller's request id, with this class's
	 * implicit fields in scope.
	 */
	def vsaWorkingEnvironmentFacade(implicit reqId: RequestId): VsaWorkingEnvironmentFacade = new VsaWorkingEnvironmentFacadeImpl

	@GET
	@ApiOperation(value = "Returns all working environments visible to the currently logged in user", response = classOf[WorkingEnvironmentResponse], responseContainer = "List")
	def workingEnvironments(@QueryParam("consumerId") @ApiParam(value = "Optionally filter working environments by tenant", required = false) consumerPublicId: String,
	                        @QueryParam("localDataOnly") @ApiParam(value = "Optionally retrieve data only from local database", required = false) @DefaultValue("false") localDataOnly: Boolean,
	                        @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestIdString: String,
	                        @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
		// Implicit so that vsaWorkingEnvironmentFacade below picks up this request's id from the
		// OnCloud-Request-Id header.
		implicit val requestId = new RequestId(requestIdString)
		// Both lookups start here, before the for-comprehension, so the FAS and VSA queries run at
		// the same time instead of one after the other.
		val newFasWesF = fasWorkingEnvironmentFacade.fasWorkingEnvironments(consumerPublicId, localDataOnly)
		val vsaWesF = vsaWorkingEnvironmentFacade.vsaWorkingEnvironments(consumerPublicId, localDataOnly)
		// FAS entries come first, then the VSA entries converted by fromList; if either future
		// fails, the combined future fails.
		val allWorkingEnvironments = for {
			newFasWes <- newFasWesF
			vsaWes <- vsaWesF
		} yield newFasWes ++ WorkingEnvironmentResponse.fromList(vsaWes)

		// The merged future goes to asyncHandle together with the suspended response.
		asyncHandle(allWorkingEnvironments, ar)
	}
}
