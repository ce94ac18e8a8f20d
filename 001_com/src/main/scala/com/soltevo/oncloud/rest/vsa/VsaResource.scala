/*
 * Serves Cloud ONTAP operations as JSON REST endpoints under /vsa. Each handler wraps the optional
 * OnCloud-Request-Id header in an implicit RequestId, builds a new VsaFacadeImpl and delegates to
 * it. Lookup endpoints return their lists directly. Per-instance endpoints hand the facade's
 * result and the suspended AsyncResponse to an AsyncUtils helper, so the HTTP reply goes through
 * ar rather than through the return value. The injected DAOs and services are implicit, which
 * makes them available as implicit arguments inside this class, and the execution context comes
 * from the actor system's dispatcher.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ejb.EJB
import javax.ejb.Stateless
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.capacity.DiskSize
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.facade.VsaFacade
import com.soltevo.oncloud.facade.VsaFacadeImpl
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rest.user.model.ResetPasswordRequest
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{ApiOperation, Api, ApiParam}
import javax.ws.rs.core.MediaType._

import scala.collection.JavaConversions._
import scala.concurrent.ExecutionContext

@Stateless
@Path("/vsa")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
@Api(value = "/vsa", description = "Cloud ONTAP operations")
@Secured
class VsaResource {

  @EJB
  implicit var userDao: UserDao = _
  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _
  @EJB
  implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _
  @EJB
  implicit var vsaDao: VsaDao = _
  @EJB
  implicit var actorService: ActorService = _
  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _
  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = _
  @EJB
  implicit var configDao: ConfigDao = _
  @EJB
  implicit var consumerDao: ConsumerDao = _

  /**
   * This is a def rather than a val, so actorService is read on each use, after injection. A val
   * would be initialised during construction, while actorService is still null.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * Builds a fresh facade on every call. The implicit reqId must be in scope, which is why each
   * endpoint declares its implicit requestId first.
   */
  def vsaFacade(implicit reqId: RequestId): VsaFacade = {
    new VsaFacadeImpl()
  }

  @GET
  @Path("/regions")
  @ApiOperation(value = "Returns all AWS regions", response = classOf[String], responseContainer = "List")
  def getRegions(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): java.util.List[String] = {
    // The header is optional, so reqId can be null, and RequestId wraps whatever value arrives.
    implicit val requestId = RequestId(reqId)
    vsaFacade.regions
  }

  @GET
  @Path("/cloud_type_options")
  @ApiOperation(value = "Returns all legal Cloud ONTAP creation type options", response = classOf[CloudType], responseContainer = "List")
  def cloudTypeOptions(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): java.util.List[CloudType] = {
    implicit val requestId = RequestId(reqId)
    // Synchronous: the facade's list becomes the response body directly.
    vsaFacade.cloudTypes

  }

  @GET
  @Path("/{vsa_id}")
  @ApiOperation(value = "Returns information of a specific Cloud ONTAP", response = classOf[VsaResponse])
  def vsa(@PathParam("vsa_id") @ApiParam(value = "Cloud ONTAP id", required = true) vsaId: String,
          @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
          @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = RequestId(reqId)
    // Returns Unit because the answer is delivered through ar by asyncHandle once the facade's
    // result is ready.
    AsyncUtils.asyncHandle(vsaFacade.vsa(vsaId), ar)
  }

  @GET
  @Path("/{vsa_id}/state")
  @ApiOperation(value = "Returns state information of a specific Cloud ONTAP", response = classOf[VsaStateResponse])
  def vsaStatus(@PathParam("vsa_id") @ApiParam(value = "Cloud ONTAP id", required = true) vsaId: String,
                @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = RequestId(reqId)
    // Same flow as vsa, but asks the facade only for the instance's state.
    AsyncUtils.asyncHandle(vsaFacade.vsaState(vsaId), ar)
  }

  @POST
  @Path("/{vsa_id}/start")
  @ApiOperation(value = "Starts a specific Cloud ONTAP instance")
  def startVsa(@PathParam("vsa_id") @ApiParam(value = "Cloud ONTAP id", required = true) vsaId: String,
               @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = RequestId(reqId)
    // Uses asyncHandleAccepted, the helper that stop also uses, instead of the plain asyncHandle
    // used by the read endpoints.
    AsyncUtils.asyncHandleAccepted(vsaFacade.startVsaInstance(vsaId), ar)
  }

  @POST
  @Path("/{vsa_id}/stop")
  @ApiOperation(value = "Stops a specific Cloud ONTAP instance")
  def stopVsa(@PathParam("vsa_id") @ApiParam(value = "Cloud ONTAP id", required = true) vsaId: String,
              @DefaultValue("true") @QueryParam("take_snapshots")
              @ApiParam(value = "Take snapshots before stopping Cloud ONTAP", required = true, defaultValue = "true") takeSnapshots: Boolean,
              @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
              @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = RequestId(reqId)
    // When the take_snapshots query parameter is absent, @DefaultValue makes takeSnapshots true,
    // so a bare stop request passes true to the facade.
    AsyncUtils.asyncHandleAccepted(vsaFacade.stopVsaInstance(vsaId, takeSnapshots), ar)
  }

  @PUT
  @Path("/{vsa_id}/set_password")
  @ApiOperation(value = "Sets the cluster password of a specific Cloud ONTAP")
  def setPassword(@PathParam("vsa_id") @ApiParam(value = "Cloud ONTAP id", required = true) vsaId: String,
                  @ApiParam(value = "Reset password request", required = true)
                  @Valid @NotNull resetPasswordRequest: ResetPasswordRequest,
                  @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                  @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = RequestId(reqId)
    // Only the password field of the request body reaches the facade. @Valid and @NotNull apply
    // bean validation to the body, and the reply goes through the no-content variant of the
    // helper.
    AsyncUtils.asyncHandleNoContent(vsaFacade.setPassword(vsaId, resetPasswordRequest.password), ar)
  }

  /**
   * Needs no request id, facade or async handling: the list comes straight from CapacityConstants.
   */
  @GET
  @Path("/disk_sizes")
  @ApiOperation(value = "Returns all supported disk sizes", response = classOf[DiskSize], responseContainer = "List")
  def getDiskSizes: java.util.List[DiskSize] = CapacityConstants.supportedDiskSizes
}
