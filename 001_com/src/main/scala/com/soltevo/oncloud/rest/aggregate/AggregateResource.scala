/*
 * Serves the REST endpoints for the aggregates of one working environment, whose id comes from the
 * path. Each endpoint wraps the optional request-id header in an implicit RequestId and passes it
 * to a facade built just for that call. Reads and volume requests suspend the AsyncResponse and
 * finish it from the facade's future. Create, delete and add-disks answer 202 at once while their
 * future runs on, handing it to the audit group facade. Create and add-disks also clean the
 * capacity state when their future finishes.
 */
package com.soltevo.oncloud.rest.aggregate

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Response

import scala.concurrent.ExecutionContextExecutor

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.rest.aggregate.model.{AddDisksToAggregateRequest, AggregateResponse, CreateAggregateRequest}
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import com.soltevo.oncloud.rest.volume.model.{CreateVolumeRequest, CreateVolumeResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

/**
 * Every route sits under the working environment id segment, takes and returns JSON, and passes
 * through the Secured interceptor, as a stateless EJB.
 */
@Api(value = "/aggregates", description = "Aggregate operations")
@Stateless
@Path(value = "/working_environments/vsa/{working_environment_id}/aggregates")
@Consumes(value = Array("application/json"))
@Produces(value = Array("application/json"))
@Secured
class AggregateResource {

  /**
   * These EJB references are set by the container after construction, so they are null until then.
   * Declaring them implicit puts them in implicit scope wherever a facade is built in this class.
   */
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
   * Lazy, so the dispatcher is read only on first use, after actorService has been injected. The
   * future callbacks below (andThen, map) run on this dispatcher.
   */
  implicit lazy val ec: ExecutionContextExecutor = actorService.actorSystem.dispatcher

  /**
   * One validator per bean instance, shared by every request that instance serves.
   */
  val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator

  /**
   * Each reference builds a new instance bound to the caller's RequestId, so two uses in one
   * method reach two separate facade objects.
   */
  def aggregateFacade(implicit reqId: RequestId): AggregateFacade = new AggregateFacadeImpl

  /**
   * Built the same way as aggregateFacade, one new instance per reference.
   */
  def volumeFacade(implicit reqId: RequestId): VolumeFacade = new VolumeFacadeImpl

  @GET
  @ApiOperation(value = "Returns all of the aggregates of the given working environment", response = classOf[AggregateResponse], responseContainer = "List")
  def aggregates(@PathParam("working_environment_id") workingEnvironmentId: String,
                 @Suspended ar: AsyncResponse,
                 @ApiParam(access = "internal", required = false)
                 @HeaderParam("OnCloud-Request-Id")
                 requestIdString: String
                ): Unit = {
    // Created from the header value as given, so an absent header still yields a RequestId. It is
    // the implicit picked up by the facade factories below.
    implicit val requestId = new RequestId(requestIdString)

    // Runs synchronously before any facade work, scoped to the caller's consumer id and this
    // working environment.
    permissionValidator.checkPermissions("aggregate", "get", userDao.currentUser.getConsumerPublicIdForPermissionCheck, Some(workingEnvironmentId))

    // The request thread returns right away; asyncHandle resumes the suspended response with the
    // future's outcome.
    asyncHandle(aggregateFacade.aggregates(workingEnvironmentId), ar)
  }

  @POST
  @ApiOperation(value = "Creates a new aggregate", response = classOf[AggregateResponse])
  def createAggregate(@PathParam("working_environment_id") workingEnvironmentId: String,
                      @ApiParam(required = true, value = "Create Aggregate Request")
                      @Valid
                      request: CreateAggregateRequest,
                      @ApiParam(access = "internal", required = false)
                      @HeaderParam("OnCloud-Request-Id")
                      requestIdString: String
                     ): Response = {

    implicit val requestId = new RequestId(requestIdString)

    permissionValidator.checkPermissions("aggregate", "create", userDao.currentUser.getConsumerPublicIdForPermissionCheck, Some(workingEnvironmentId))

    // An omitted diskSize falls back to the model default, converted to REST form and then back to
    // model form for the facade. So a request with no diskSize creates disks of the default size.
    val diskSize = Option(request.diskSize).getOrElse(RestCapacity.modelCapacity2RestCapacity(CapacityConstants.defaultDiskSize))
    val aggregateCreationFuture = aggregateFacade.createAggregate(
      workingEnvironmentId, request.name, request.numberOfDisks,
      RestCapacity.restCapacity2ModelCapacity(diskSize),
      userDao.currentUser.awsCredentials
    )

    // The audit group is closed on the future itself, so auditing follows the real outcome rather
    // than this method's return.
    auditGroupFacade.endAuditGroup(aggregateCreationFuture)
    // Refresh the capacity state once the operation completes, whatever its outcome
    aggregateCreationFuture andThen { case _ => aggregateFacade.capacityStateUpdater.clean(workingEnvironmentId) }

    // The 202 is sent before the aggregate exists, so the reply carries neither the created
    // aggregate nor any failure from the future.
    Response.accepted().build()
  }

  @DELETE
  @Path(value = "/{aggregate_name}")
  @ApiOperation(value = "Deletes an existing aggregate", response = classOf[AggregateResponse])
  def deleteAggregate(@PathParam("working_environment_id") workingEnvironmentId: String,
                      @PathParam("aggregate_name") aggregateName: String,
                      @ApiParam(access = "internal", required = false)
                      @HeaderParam("OnCloud-Request-Id")
                      requestIdString: String
                     ): Response = {
    implicit val requestId = new RequestId(requestIdString)

    // Checked under the "delete" action; it runs before the deletion future is started.
    permissionValidator.checkPermissions("aggregate", "delete", userDao.currentUser.getConsumerPublicIdForPermissionCheck, Some(workingEnvironmentId))

    // Only the audit group follows this future; no capacity-state cleanup is chained here.
    auditGroupFacade.endAuditGroup(
      aggregateFacade.deleteAggregate(workingEnvironmentId, aggregateName, userDao.currentUser.awsCredentials)
    )

    // Accepted at once, just like creation: the deletion outcome is not in the reply.
    Response.accepted().build()
  }

  @POST
  @Path(value = "/{aggregate_name}/disks")
  @ApiOperation(value = "Adds disks to an existing aggregate", response = classOf[AggregateResponse])
  def addDisksToAggregate(@PathParam("working_environment_id") workingEnvironmentId: String,
                          @PathParam("aggregate_name") aggregateName: String,
                          @ApiParam(required = true, value = "Add Disk to Aggregate Request")
                          @Valid
                          request: AddDisksToAggregateRequest,
                          @ApiParam(access = "internal", required = false)
                          @HeaderParam("OnCloud-Request-Id")
                          requestIdString: String
                         ): Response = {

    implicit val requestId = new RequestId(requestIdString)
    // Uses its own "add_disks" action, separate from create and delete.
    permissionValidator.checkPermissions("aggregate", "add_disks", userDao.currentUser.getConsumerPublicIdForPermissionCheck, Some(workingEnvironmentId))

    // Only a disk count is sent; no size is passed, unlike createAggregate.
    val aggregateExtensionFuture = aggregateFacade.addDisksToAggregate(
      workingEnvironmentId, aggregateName, request.numberOfDisks,
      userDao.currentUser.awsCredentials
    )

    // The audit group closes when the extension future completes, and the cleanup below is chained
    // onto that same future.
    auditGroupFacade.endAuditGroup(aggregateExtensionFuture)
    // Refresh the capacity state once the operation completes, whatever its outcome
    aggregateExtensionFuture andThen { case _ => aggregateFacade.capacityStateUpdater.clean(workingEnvironmentId) }

    // Sent before the new disks are added.
    Response.accepted().build()
  }

  @POST
  @Path(value = "/{aggregate_name}/volumes")
  @ApiOperation(value = "Creates a volume on an existing aggregate", response = classOf[CreateVolumeResponse])
  def createVolumeOnAggregate(@PathParam("working_environment_id") workingEnvironmentId: String,
                              @PathParam("aggregate_name") aggregateName: String,
                              @ApiParam(required = true, value = "Create volume request")
                              @Valid
                              createVolumeRequest: CreateVolumeRequest,
                              @ApiParam(access = "internal", required = false)
                              @HeaderParam("OnCloud-Request-Id")
                              requestIdString: String,
                              @ApiParam(access = "internal", required = false)
                              @Suspended
                              ar: AsyncResponse
                       ): Unit = {
    // The implicit RequestId here feeds volumeFacade rather than aggregateFacade.
    implicit val requestId = new RequestId(requestIdString)

    // The facade's result becomes the entity of a 202 response through map on ec. A failed future
    // skips map and goes to asyncHandle as a failure.
    asyncHandle(volumeFacade.createVolumeManualAggregateSelection(createVolumeRequest, aggregateName, workingEnvironmentId).
      map(Response.accepted(_).build()), ar)
  }

  @POST
  @Path(value = "/{aggregate_name}/create_volume_quote")
  @ApiOperation(value = "Returns number of additional disks required to accommodate requested additional capacity", response = classOf[CreateVolumeResponse])
  def createVolumeOnAggregateQuote(@PathParam("working_environment_id") workingEnvironmentId: String,
                                   @PathParam("aggregate_name") aggregateName: String,
                                   @ApiParam(required = true, value = "Create volume request")
                                   @Valid
                                   createVolumeRequest: CreateVolumeRequest,
                                   @ApiParam(access = "internal", required = false)
                                   @HeaderParam("OnCloud-Request-Id")
                                   requestIdString: String,
                                   @ApiParam(access = "internal", required = false)
                                   @Suspended
                                   ar: AsyncResponse
                                  ): Unit = {
    // The implicit RequestId here also feeds volumeFacade.
    implicit val requestId = new RequestId(requestIdString)

    // Same path as createVolumeOnAggregate, but it calls the quote variant, whose result is
    // returned as the 202 body.
    asyncHandle(volumeFacade.createVolumeManualAggregateSelectionQuote(createVolumeRequest, aggregateName, workingEnvironmentId).
      map(Response.accepted(_).build()), ar)
  }

}
