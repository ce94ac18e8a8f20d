/*
 * Serves the `/volumes` REST endpoints as a stateless EJB behind the `@Secured` interceptor. Each
 * endpoint first wraps the optional `OnCloud-Request-Id` header in an implicit `RequestId`. It
 * then builds a fresh `VolumeFacadeImpl` bound to that id and delegates the work to it. Listing,
 * creating and cloning suspend the JAX-RS `AsyncResponse`, and `AsyncUtils` completes it when the
 * facade's future finishes. Deleting answers synchronously with 202 Accepted. Futures composed
 * here run on the actor system's dispatcher.
 */
package com.soltevo.oncloud.rest.volume

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Response

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{AuditGroupFacade, VolumeFacade, VolumeFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rest.volume.model.{CloneVolumeRequest, CreateVolumeRequest, CreateVolumeResponse, VolumeResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations._

import scala.concurrent.{ExecutionContext, Future}

@Stateless
@Path("/volumes")
@Consumes(value = Array("application/json"))
@Produces(value = Array("application/json"))
@Api(value = "/volumes", description = "Volume operations")
@Secured
class VolumeResource  {

  /**
   * The container injects these DAOs and services after construction. They are declared implicit
   * so that calls made in this class with implicit parameter lists of these types can receive them
   * without passing them explicitly.
   */
  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var  fasConnectionDao:FasConnectionDao=_

  @EJB
  implicit var  configDao:ConfigDao=_

  @EJB
  implicit var  consumerDao:ConsumerDao=_

  @EJB
  implicit var  vsaDao:VsaDao = _

  @EJB
  implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

  /**
   * This is a `def` rather than a `val` so `actorService` is read at each use, after injection. A
   * `val` would be evaluated in the constructor while `actorService` is still null.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * Returns a new facade on every call, so each facade carries the request id of the request that
   * created it.
   */
  def volumeFacade(implicit reqId: RequestId): VolumeFacade = new VolumeFacadeImpl()

  @GET
  @ApiOperation(value = "Returns all volumes of the specified working environment", response = classOf[VolumeResponse],
    responseContainer = "List")
  def volumes(
               @QueryParam("working_environment_id") @ApiParam(value = "Working_environment_id", required = true) workingEnvironmentPublicId: String,
               @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    // A missing header yields `RequestId(null)`, not an error.
    implicit val requestId = RequestId(reqId)
    // The facade already returns a future. The conversion of each volume to a `VolumeResponse` is
    // chained in a further `Future` on `ec` instead of on the request thread.
    val response = volumeFacade.retrieveVolumes(workingEnvironmentPublicId) flatMap { volumes => Future {
      volumes map (VolumeResponse(_))
    }
    }
    AsyncUtils.asyncHandle(response, ar)
  }

  @DELETE
  @Path("/{working_environment_id}/{volume_name}")
  @ApiOperation(value = "Deletes an existing volume")
  def deleteVolume(
                    @PathParam("working_environment_id") workingEnvironmentPublicId: String,
                    @PathParam("volume_name") volumeName: String,
                    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String) = {
    implicit val requestId = RequestId(reqId)
    // The current user is resolved from `userDao` and passed along with the target. Whatever
    // `delete` returns is not inspected, and 202 is built once the call returns.
    volumeFacade.delete(workingEnvironmentPublicId, volumeName, userDao.currentUser)
    Response.status(Response.Status.ACCEPTED).build()
  }

  @POST
  @Path("/{working_environment_id}")
  @ApiOperation(value = "Creates a new volume in the given working environment", response = classOf[CreateVolumeResponse])
  def createVolume(
                    @ApiParam(value = "Create volume request", required = true) @Valid createVolumeRequest: CreateVolumeRequest,
                    @PathParam("working_environment_id") workingEnvironmentPublicId: String,
                    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(reqId)
    // `@Valid` makes bean validation check the request body before this method runs. Completion
    // uses the Accepted variant of the helper, unlike `volumes` and `cloneVolume`.
    AsyncUtils.asyncHandleAccepted(volumeFacade.createVolume(createVolumeRequest, workingEnvironmentPublicId), ar)
  }

  /**
   * Clones any volume from the working environment of the source volume
   */
  @POST
  @ApiOperation(value = "Clones a volume")
  @Path("/{parentVolume}/clone")
  def cloneVolume(
                   @ApiParam(value = "Clone volume request", required = true) cloneVolumeReq: CloneVolumeRequest ,
                   @ApiParam(value = "Parent volume name", required = true) @PathParam("parentVolume") parentVolume: String ,
                   @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
                   @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Unit = {
    implicit val requestId = RequestId(reqId)
    // The parent volume comes from the URL path, while the working environment id and the volume
    // name come from the request body.
    AsyncUtils.asyncHandle(volumeFacade.cloneAnyVolume(cloneVolumeReq.workingEnvironmentId, cloneVolumeReq.volumeName, parentVolume), ar)
  }
}
