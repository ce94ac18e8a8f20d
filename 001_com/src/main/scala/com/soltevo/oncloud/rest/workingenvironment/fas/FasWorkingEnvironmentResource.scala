/*
 * Exposes REST endpoints under /working_environments/fas that list, create, delete and describe
 * Data ONTAP working environments by passing each call to the injected facade. Every method first
 * wraps the OnCloud-Request-Id header in an implicit RequestId. List, create and information then
 * pass the facade's result and the suspended AsyncResponse to the AsyncUtils helpers. Delete
 * instead runs synchronously and builds its own response. The actor system and its dispatcher are
 * held as implicits for the calls made here.
 */
package com.soltevo.oncloud.rest.workingenvironment.fas

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType._
import javax.ws.rs.core.Response

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.facade.StatelessFasWorkingEnvironmentFacade
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.rest.workingenvironment.fas.model.{FasInformationResponse, FasWorkingEnvironmentRequest, FasWorkingEnvironmentResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@Stateless
@Path("/working_environments/fas")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
@Api(value = "/working_environments/fas", description = "Data ONTAP working environment operations")
@Secured
class FasWorkingEnvironmentResource {
  @EJB var fasWorkingEnvironmentFacade: StatelessFasWorkingEnvironmentFacade = _
  @EJB implicit var actorService: ActorService = _
  /**
   * Lazy so that actorService is read on first use, after the container has injected it; a strict
   * val would read it during construction, while it is still null.
   */
  implicit lazy val actorSystem = actorService.actorSystem
  implicit lazy val ec = actorService.actorSystem.dispatcher

  @GET
  @ApiOperation(value = "Returns all Data ONTAP working environments visible to the currently logged in user", response = classOf[FasWorkingEnvironmentResponse], responseContainer = "List")
  def fasWorkingEnvironments(
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
    @QueryParam("consumerId") @ApiParam(required = false) consumerPublicId: String,
    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestIdString: String
    ) = {
    // If the header is absent, requestIdString is null and is wrapped as is.
    implicit val requestId = new RequestId(requestIdString)
    // consumerPublicId is optional and is null when the query parameter is missing; it goes to the
    // facade unchanged.
    asyncHandle(fasWorkingEnvironmentFacade.fasWorkingEnvironments(consumerPublicId), ar)
  }

  @POST
  @ApiOperation(value = "Creates a new Data ONTAP working environment", response = classOf[FasWorkingEnvironmentResponse])
  def createFasWorkingEnvironment(
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
    @ApiParam(value = "Data ONTAP working environment request", required = true) @Valid @NotNull fasWorkingEnvironmentRequest: FasWorkingEnvironmentRequest,
    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestIdString: String
  ) = {
    implicit val requestId = new RequestId(requestIdString)
    // Unlike the list and information endpoints, the create result goes through
    // asyncHandleAccepted. @Valid and @NotNull reject a missing body, or one that fails its field
    // constraints, before this line runs.
    asyncHandleAccepted(fasWorkingEnvironmentFacade.create(fasWorkingEnvironmentRequest), ar)
  }

  @DELETE
  @Path("/{working_environment_id}")
  @ApiOperation(value = "Deletes an existing Data ONTAP working environment")
  def deleteFasWorkingEnvironment(
    @PathParam("working_environment_id") @ApiParam(value = "Data ONTAP working environment public id", required = true) fasWorkingEnvironmentId: String,
    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestIdString: String
  ): Response = {
    implicit val requestId = new RequestId(requestIdString)
    fasWorkingEnvironmentFacade.delete(fasWorkingEnvironmentId)
    // Answers 202 Accepted with the given id as the body once delete returns, without using any
    // value that delete produces.
    Response.accepted(fasWorkingEnvironmentId).build
  }

  @GET
  @Path("/{working_environment_id}/information")
  @ApiOperation(value = "Returns information for specific Data ONTAP working environment", response = classOf[FasInformationResponse])
  def fasInformation(
    @PathParam("working_environment_id") @ApiParam(value = "Data ONTAP working environment public id", required = true) workingEnvironmentId: String,
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestIdString: String
    ) = {
    implicit val requestId = new RequestId(requestIdString)
    asyncHandle(fasWorkingEnvironmentFacade.information(workingEnvironmentId), ar)
  }

}
