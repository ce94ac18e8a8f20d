/*
 * Serves read-only role lookups over JSON at /roles, behind the Secured interceptor. Each request
 * wraps its optional OnCloud-Request-Id header in a RequestId. It then builds a fresh user facade
 * with that id in implicit scope and asks it for roles. The returned entities are converted into
 * the Role REST model. The container injects the DAO and actor fields, so they are set before any
 * request method runs.
 */
package com.soltevo.oncloud.rest.role

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.rest.role.model.Role
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam, ApiResponse, ApiResponses}

@Stateless
@Path("/roles")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/roles", description = "Role operations")
@Secured
class RoleResource() {

  @EJB
  implicit var consumerDao: ConsumerDao = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var roleDao: RoleDao = _

  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var actorService: ActorService = _

  /**
   * A new facade is created on every call and bound to the given request id; the injected implicit
   * fields are in scope when it is constructed.
   */
  def userFacade(implicit reqId: RequestId): UserFacade = new UserFacadeImpl

  @GET
  @ApiOperation(value = "Returns all roles", response = classOf[Role], responseContainer = "List")
  def getAllRoles(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): java.util.List[Role] = {
    // When the header is absent, JAX-RS passes null, and it is wrapped as-is without a default.
    implicit val requestId = new RequestId(reqId)
    Role(userFacade.allRoles)
  }

  @GET
  @Path("/{role_id}")
  @ApiResponses(Array(new ApiResponse(code = 404, message = "Role with the given public id does not exist")))
  @ApiOperation(value = "Returns a specific role", response = classOf[Role])
  def getRoleByPublicId(@ApiParam(value = "Role public Id", required = true) @PathParam("role_id") @Valid @NotNull rolePublicId: String,
                        @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Role = {
    implicit val requestId = new RequestId(reqId)
    // The facade returns a single entity, which the one-argument Role.apply turns into one bean
    // rather than a list.
    Role(userFacade.roleByPublicId(rolePublicId))
  }
}
