/*
 * Serves Cloud ONTAP working environment operations over JSON under /working_environments/vsa:
 * listing, deleting, creating, reading cost detail, reading active actions and quoting a new
 * volume. Each endpoint wraps the OnCloud-Request-Id header in a RequestId and builds a fresh
 * facade through the factory defs, with the injected beans and that id in implicit scope. All
 * endpoints except delete suspend the call and hand a Future to AsyncUtils together with the
 * AsyncResponse; delete returns its Response directly. Future transformations run on the actor
 * system's dispatcher.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa

import javax.ejb.{EJB, Stateless}
import javax.validation.{Valid, constraints}
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{MediaType, Response}
import javax.ws.rs.{DefaultValue, _}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.cost.{CostDao, MonthlyCostRetrievalDao}
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rest.volume.model.{CreateVolumeRequest, CreateVolumeResponse}
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{VSAWorkingEnvironmentRequest, VsaWorkingEnvironmentResponse, WorkingEnvironmentCostResponse, WorkingEnvironmentRequest, WorkingEnvironmentResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations._

import scala.concurrent.ExecutionContext

@Stateless
@Path("/working_environments/vsa")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/working_environments/vsa", description = "Cloud ONTAP working environment operations")
@Secured class VsaWorkingEnvironmentResource {

  /**
   * Each injected bean is declared implicit so that it can be resolved implicitly wherever a
   * facade implementation is constructed below.
   */
  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var costDao: CostDao = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var consumerDao: ConsumerDao = _

  @EJB
  implicit var vsaDao: VsaDao = _

  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = _

  @EJB
  implicit var configDao: ConfigDao = _

  @EJB
  implicit var monthlyCostRetrievalDao: MonthlyCostRetrievalDao = _

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _

  @EJB
  implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

  /**
   * A def rather than a val: a val would read actorService during construction, before injection,
   * and fail on null. The dispatcher is looked up again on each use by the map calls below.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * Each call builds a new facade instance tied to the caller's RequestId; no facade is cached
   * across requests.
   */
  def vsaWorkingEnvironmentFacade(implicit reqId: RequestId): VsaWorkingEnvironmentFacade = new VsaWorkingEnvironmentFacadeImpl

  def costFacade(implicit reqId: RequestId): CostFacade = new CostFacadeImpl

  def consumerFacade(implicit reqId: RequestId): ConsumerFacade = new ConsumerFacadeImpl

  def volumeFacade(implicit reqId: RequestId): VolumeFacade = new VolumeFacadeImpl

  @GET
  @ApiOperation(value = "Returns Cloud ONTAP working environments visible to the currently logged in user",
    response = classOf[VsaWorkingEnvironmentResponse],
    responseContainer = "List")
  def vsaWorkingEnvironments(@QueryParam("consumerId")
                             @ApiParam(required = false)
                             consumerPublicId: String,
                             @QueryParam("localDataOnly")
                             @ApiParam(required = false)
                             @DefaultValue("false") localDataOnly: Boolean,
                             @ApiParam(access = "internal", required = false)
                             @HeaderParam("OnCloud-Request-Id") reqId: String,
                             @ApiParam(access = "internal", required = false)
                             @Suspended ar: AsyncResponse): Unit = {
    // The header value is wrapped as given, even when the header is absent and reqId is null.
    implicit val requestId: RequestId = new RequestId(reqId)
    // The facade returns a Future of a collection; each element is mapped to its response form
    // before AsyncUtils resumes the suspended response.
    AsyncUtils.asyncHandle(vsaWorkingEnvironmentFacade
      .vsaWorkingEnvironments(consumerPublicId, localDataOnly)
      .map { wes => wes map WorkingEnvironmentResponse.apply }, ar)
  }

  @DELETE
  @Path("/{working_environment_id}")
  @ApiOperation(value = "Deletes an existing Cloud ONTAP working environment",
    response = classOf[String])
  /**
   * Unlike the other endpoints, this one neither suspends nor uses AsyncUtils: the request thread
   * waits for the facade's delete result, then answers 202 Accepted with it.
   */
  def deleteVsaWorkingEnvironment(@PathParam("working_environment_id") workingEnvironmentId: String,
                                  @ApiParam(access = "internal", required = false)
                                  @HeaderParam("OnCloud-Request-Id") reqId: String): Response = {
    implicit val requestId: RequestId = new RequestId(reqId)
    // WorkingEnvironmentResponse.apply must yield a VsaWorkingEnvironmentResponse for this
    // declared type to compile.
    val response: VsaWorkingEnvironmentResponse =
      WorkingEnvironmentResponse.apply(vsaWorkingEnvironmentFacade.deleteWorkingEnvironment(workingEnvironmentId))
    Response.accepted(response).build()
  }

  @POST
  @ApiOperation(value = "Creates a new Cloud ONTAP working environment",
    response = classOf[WorkingEnvironmentResponse])
  def createVsaWorkingEnvironment(@ApiParam(value = "Working environment", required = true)
                                  @Valid @constraints.NotNull workingEnvironmentRequest: VSAWorkingEnvironmentRequest,
                                  @ApiParam(access = "internal", required = false)
                                  @HeaderParam("OnCloud-Request-Id") reqId: String,
                                  @ApiParam(access = "internal", required = false)
                                  @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId: RequestId = new RequestId(reqId)
    // Uses the Accepted variant of the async helper, as createVolumeQuote does, whereas the list,
    // cost and actions endpoints use asyncHandle.
    AsyncUtils.asyncHandleAccepted(
      vsaWorkingEnvironmentFacade
        .createVsaWorkingEnvironment(WorkingEnvironmentRequest.convert(workingEnvironmentRequest, reqId,
          consumerFacade.consumerByPublicId(Option(workingEnvironmentRequest.consumerId))))
        .map { we => WorkingEnvironmentResponse.apply(we) }, ar)
  }

  @GET
  @Path("/{working_environment_id}/cost")
  @ApiOperation(value = "Retrieves cost information for a specific working environment",
    response = classOf[WorkingEnvironmentCostResponse])
  def describeCostDetails(@PathParam("working_environment_id") workingEnvironmentId: String,
                          @ApiParam(access = "internal", required = false)
                          @HeaderParam("OnCloud-Request-Id") reqId: String,
                          @ApiParam(access = "internal", required = false)
                          @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId: RequestId = new RequestId(reqId)
    // The cost detail Future goes to AsyncUtils without any mapping, so the facade's result is
    // returned as the response.
    AsyncUtils.asyncHandle(costFacade.collectCostDetail(workingEnvironmentId), ar)
  }

  @GET
  @Path("/{working_environment_id}/active_actions")
  @ApiOperation(value = "Retrieves active action information for a specific working environment",
    response = classOf[WorkingEnvironmentCostResponse])
  /**
   * Same pattern as describeCostDetails: the facade's Future for the environment's current actions
   * is passed through unmapped.
   */
  def activeActions(@PathParam("working_environment_id") workingEnvironmentId: String,
                    @ApiParam(access = "internal", required = false)
                    @HeaderParam("OnCloud-Request-Id") reqId: String,
                    @ApiParam(access = "internal", required = false)
                    @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId: RequestId = new RequestId(reqId)
    AsyncUtils.asyncHandle(vsaWorkingEnvironmentFacade
      .currentActions(workingEnvironmentId), ar)
  }

  @POST
  @Path("/{working_environment_id}/create_volume_quote")
  @ApiOperation(value = "Returns number of additional disks required to accommodate requested capacity",
    response = classOf[CreateVolumeResponse])
  def createVolumeQuote(@PathParam("working_environment_id") workingEnvironmentId: String,
                        @ApiParam(value = "Create volume request", required = true)
                        @Valid createVolumeRequest: CreateVolumeRequest,
                        @ApiParam(access = "internal", required = false)
                        @HeaderParam("OnCloud-Request-Id") reqId: String,
                        @ApiParam(access = "internal", required = false)
                        @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId: RequestId = new RequestId(reqId)
    // Uses the volume facade and the working environment id from the path; the quote's Future is
    // passed through unmapped.
    AsyncUtils.asyncHandleAccepted(volumeFacade.createVolumeQuote(createVolumeRequest, workingEnvironmentId), ar)
  }
}
