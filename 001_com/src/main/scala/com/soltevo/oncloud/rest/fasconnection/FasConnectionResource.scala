/*
 * Exposes NPS connection operations as JSON REST endpoints: list, fetch, create, update, delete,
 * verify, and read a cluster's physical ports. Each handler except delete wraps the
 * OnCloud-Request-Id header in an implicit RequestId and calls the injected facade. It then passes
 * the facade's result, together with the suspended AsyncResponse, to AsyncUtils.asyncHandle, so
 * the reply is written through that response rather than returned. Shiro permission annotations
 * are checked per method before the body runs, and request bodies marked @Valid are Bean-Validated
 * first. Delete is the exception: it runs without an AsyncResponse and returns the id directly.
 */
package com.soltevo.oncloud.rest.fasconnection

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.facade.StatelessFasConnectionFacade
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rest.fasconnection.model.{FasConnectionRequest, FasConnectionResponse, UpdateFasConnectionRequest}
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.concurrent.ExecutionContext

/**
 * As a stateless EJB the container creates and injects instances, and the Secured binding applies
 * to every endpoint in the class.
 */
@Stateless
@Path("/fas_connections")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/fas_connection", description = "NPS connection operations")
@Secured
class FasConnectionResource {

  /**
   * Field injection happens after construction, so this is still null while the constructor runs;
   * the var with default _ lets the container assign it afterwards.
   */
  @EJB
  var fasConnectionFacade: StatelessFasConnectionFacade = _

  @EJB
  var actorService: ActorService = _

  /**
   * Lazy because actorService is injected only after the instance is built; an eager val would
   * dereference a null actorService during construction. Being implicit, the actor system's
   * dispatcher is supplied to any call in this class that needs an ExecutionContext.
   */
  implicit lazy val ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * No extra path segment, so GET /fas_connections lists every connection.
   */
  @GET
  @ApiOperation(value = "Returns all NPS connections", response = classOf[FasConnectionResponse], responseContainer = "List")
  @RequiresPermissions(Array("fas_connection:get"))
  def retrieveFasConnections(@ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    // If the client omits the header, requestIdString is null and is still wrapped; the implicit
    // value feeds whichever following call takes an implicit RequestId.
    implicit val requestId = RequestId(requestIdString)
    // The method returns Unit; the client's reply travels only through ar, which asyncHandle
    // receives with the facade's result.
    AsyncUtils.asyncHandle(fasConnectionFacade.fasConnections(), ar)
  }

  /**
   * The URL segment carries the connection's public id, which is the lookup key passed to the
   * facade.
   */
  @GET
  @Path("/{fas_connection_id}")
  @RequiresPermissions(Array("fas_connection:get"))
  @ApiOperation(value = "Returns a specific NPS connection", response = classOf[FasConnectionResponse])
  def retrieveFasConnection(@ApiParam(value = "NPS connection public id", required = true)@PathParam("fas_connection_id") fasConnectionPublicId: String, @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(requestIdString)
    AsyncUtils.asyncHandle(fasConnectionFacade.fasConnectionByPublicId(fasConnectionPublicId), ar)
  }

  @POST
  @ApiOperation(value = "Creates a new NPS connection", response = classOf[FasConnectionResponse])
  @RequiresPermissions(Array("fas_connection:create"))
  def createFasConnection(@ApiParam(value = "NPS connection request", required = true) @Valid @NotNull fasConnectionRequest: FasConnectionRequest,@ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(requestIdString)
    AsyncUtils.asyncHandle(fasConnectionFacade.create(fasConnectionRequest), ar)
  }

  /**
   * The cluster address comes from the query string, while the user name and password come from
   * headers. All three are optional, and an absent one arrives as null and is forwarded unchanged
   * with the public id.
   */
  @GET
  @Path("/{fas_connection_id}/physical_ports")
  @RequiresPermissions(Array("fas_connection:get"))
  @ApiOperation(value = "Returns the physical ports of a cluster", response = classOf[ClusterPhysicalPort], responseContainer = "List")
  def physicalPorts(@QueryParam("clusterAddress") @ApiParam(value = "Cluster IP address", required = false) clusterIp: String,
                    @HeaderParam("clusterUserName") @ApiParam(value = "Cluster username", required = false) clusterUser: String,
                    @HeaderParam("clusterUserPassword") @ApiParam(value = "Cluster user password", required = false) clusterPassword: String,
                    @PathParam("fas_connection_id") @ApiParam(value = "NPS connection public id ", required = true) fasConnectionPublicId: String,
                    @ApiParam(access="internal")@Suspended ar: AsyncResponse,
                    @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") reqId: String) {
    implicit val requestId = RequestId(reqId)
    AsyncUtils.asyncHandle(fasConnectionFacade.physicalPortsByFasConnectionIdRequest(fasConnectionPublicId, clusterIp, clusterUser, clusterPassword), ar)
  }

  /**
   * Checks a stored connection, identified by the path id, against an update body. It is guarded
   * by verify_exist, a separate permission from verify_new.
   */
  @POST
  @Path("/{fas_connection_id}/verify")
  @RequiresPermissions(Array("fas_connection:verify_exist"))
  @ApiOperation(value = "Verifies the connection to a defined NPS connection", response = classOf[FasConnectionResponse])
  def verifyUpdatedFasConnection(@ApiParam(value = "NPS connection request", required = true) @Valid @NotNull updateFasConnectionRequest: UpdateFasConnectionRequest, @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String,@ApiParam(value = "NPS connection public id", required = true)@PathParam("fas_connection_id") fasConnectionPublicId: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(requestIdString)
    AsyncUtils.asyncHandle(fasConnectionFacade.verifyExistFasConnection(fasConnectionPublicId, updateFasConnectionRequest), ar)
  }

  /**
   * Checks a connection described entirely by a create-style body, with no stored id involved.
   */
  @POST
  @Path("/verify")
  @RequiresPermissions(Array("fas_connection:verify_new"))
  @ApiOperation(value = "Verifies the connection to a provided NPS connection", response = classOf[FasConnectionResponse])
  def verifyFasConnection(@ApiParam(value = "NPS connection request", required = true) @Valid @NotNull fasConnectionRequest: FasConnectionRequest, @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(requestIdString)
    AsyncUtils.asyncHandle(fasConnectionFacade.verifyNewFasConnectionRequest(fasConnectionRequest), ar)
  }

  /**
   * Takes the same body type as verifyUpdatedFasConnection, so one payload can be verified and
   * then applied.
   */
  @PUT
  @Path("/{fas_connection_id}")
  @RequiresPermissions(Array("fas_connection:update"))
  @ApiOperation(value = "Updates an existing NPS connection", response = classOf[FasConnectionResponse])
  def updateFasConnection(@ApiParam(value = "NPS connection public id", required = true)@PathParam("fas_connection_id") fasConnectionPublicId: String, @ApiParam(value = "NPS connection request", required = true) @Valid @NotNull updateFasConnectionRequest: UpdateFasConnectionRequest, @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String, @ApiParam(access="internal")@Suspended ar: AsyncResponse) {
    implicit val requestId = RequestId(requestIdString)
    AsyncUtils.asyncHandle(fasConnectionFacade.update(fasConnectionPublicId, updateFasConnectionRequest), ar)
  }

  /**
   * With no AsyncResponse parameter, this handler completes within the request thread. Its Swagger
   * operation declares no response type.
   */
  @DELETE
  @Path("/{fas_connection_id}")
  @ApiOperation(value = "Deletes and existing NPS connection")
  @RequiresPermissions(Array("fas_connection:delete"))
  def deleteFasConnection(@ApiParam(value = "NPS connection public id", required = true)@PathParam("fas_connection_id") fasConnectionPublicId: String, @ApiParam(access="internal")@HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    // Whatever delete returns is discarded.
    fasConnectionFacade.delete(fasConnectionPublicId)
    // The response body is the public id from the path, echoed back as given.
    fasConnectionPublicId
  }
}
