/*
 * Serves the /users JSON endpoints for listing, creating, updating and deleting users, granting
 * working-environment permissions, resetting passwords, changing AWS keys and starting cost
 * updates. Each endpoint first wraps the OnCloud-Request-Id header in an implicit RequestId. It
 * then builds a new facade for that call through costFacade, userFacade or consumerFacade, whose
 * construction can draw on that id and on the implicit injected DAOs and services. Create and
 * update first look up the consumer and role, turn the request into a User with
 * UserRequest.convert, and wrap the facade's result in UserResponse. The bean keeps no per-request
 * state in its fields.
 */
package com.soltevo.oncloud.rest.user

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.core.Response

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.cost.{CostDao, MonthlyCostRetrievalDao}
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.rest.user.model._
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations._

import scala.collection.JavaConversions._

@Stateless
@Path("/users")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/users", description = "User management operations")
@Secured
class UserResource
{
	/**
	 * The container fills these fields after construction, which is why they are vars initialised
	 * to the default null. Declaring them implicit places every DAO and service in implicit scope
	 * for the facade constructions below.
	 */
	@EJB
	implicit var costDao: CostDao = _
	@EJB
	implicit var configDao: ConfigDao = _
	@EJB
	implicit var consumerDao: ConsumerDao = _
	@EJB
	implicit var userDao: UserDao = _
	@EJB
	implicit var roleDao: RoleDao = _
	@EJB
	implicit var monthlyCostRetrievalDao: MonthlyCostRetrievalDao = _
	@EJB
	implicit var workingEnvironmentDao: WorkingEnvironmentDao = _
	@EJB
	implicit var auditGroupFacade: AuditGroupFacade = _
	@EJB
	implicit var actorService: ActorService = _

	/**
	 * Each call creates a new facade, so nothing is shared between requests through a facade. A
	 * RequestId must already be in implicit scope wherever one of these accessors is used.
	 */
	def costFacade(implicit reqId: RequestId): CostFacade = new CostFacadeImpl()

	def userFacade(implicit reqId: RequestId): UserFacade = new UserFacadeImpl()

	def consumerFacade(implicit reqId: RequestId): ConsumerFacade = new ConsumerFacadeImpl()

	@GET
	@ApiOperation(value = "Returns all users visible to the current user", response = classOf[UserResponse], responseContainer = "List")
	def getUsers(@ApiParam(access = "internal", required = false)
	             @HeaderParam("OnCloud-Request-Id") reqId: String)
	: Seq[UserResponse] =
	{
		// The header is optional, so reqId may be null and is wrapped as it is. This val must come
		// before the facade call, because the facade accessors need an implicit RequestId.
		implicit val requestId = new RequestId(reqId)
		// UserResponse turns the facade's users into the list of response models returned as JSON.
		UserResponse(userFacade.getUsers)
	}

	@POST
	@ApiOperation(value = "Creates a new user", response = classOf[UserResponse])
	@ApiResponses(value = Array(
		new ApiResponse(code = 404,
			message = "Either the provided tenant or role assigned to the new user do not exist")
	))
	def createUser(@ApiParam(value = "Create user request parameters", required = true)
	               @Valid @NotNull
	               userRequest: UserRequest,
	               @ApiParam(access = "internal", required = false)
	               @HeaderParam("OnCloud-Request-Id") reqId: String): UserResponse =
	{
		implicit val requestId = new RequestId(reqId)
		// Only a new user needs a password: an update leaves the stored one as it is.
		CommonValidator validateFieldNotNull(userRequest.password, "Password")
		// Option turns a null consumerId into None, which convert stores as a null consumer. The
		// role is fetched by its public id before conversion, and the created user comes back
		// wrapped as a UserResponse.
		UserResponse(userFacade createUser
			(UserRequest convert(userRequest,
				consumerFacade consumerByPublicId Option(userRequest.consumerId),
				userFacade roleByPublicId userRequest.roleId)))
	}

	@POST
	@Path("/{user_id}/grant")
	@ApiOperation(value = "Grants or revokes permissions to the given user for performing operations over the given working environments")
	@ApiResponses(value = Array(
		new ApiResponse(code = 404, message = "User with the given user id does not exist")
	))
	/**
	 * Both lists are passed on unchanged. GrantPermission declares no constraints, so either list
	 * can be null here.
	 */
	def grantPermission(@ApiParam(value = "Grant Permission", required = true)
	                    @Valid @NotNull
	                    grantPermission: GrantPermission,
	                    @ApiParam(value = "Public id of the user whose permissions are to be changed", required = true)
	                    @PathParam("user_id") userPublicId: String,
	                    @ApiParam(access = "internal", required = false)
	                    @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
	{
		implicit val requestId = new RequestId(reqId)
		// The user is named by the path id, not by anything in the body.
		userFacade grantPermission(userPublicId,
			grantPermission addWorkingEnvironments,
			grantPermission removeWorkingEnvironments)
	}

	@PUT
	@Path("/{user_id}")
	@ApiOperation(value = "Updates an existing user", response = classOf[UserResponse])
	@ApiResponses(value = Array(
		new ApiResponse(code = 404, message = "User with the given user id does not exist")
	))
	/**
	 * Unlike createUser, this method has no password check. The four-argument convert puts the
	 * path id onto the converted user, so the body itself never carries a user id.
	 */
	def updateUser(@ApiParam(value = "Update user request parameters", required = true)
	               @Valid @NotNull
	               userRequest: UserRequest,
	               @PathParam("user_id") userPublicId: String,
	               @ApiParam(access = "internal", required = false)
	               @HeaderParam("OnCloud-Request-Id") reqId: String): UserResponse =
	{
		implicit val requestId = new RequestId(reqId)
		UserResponse(userFacade updateUser
			(UserRequest convert(userRequest,
				consumerFacade consumerByPublicId Option(userRequest.consumerId),
				userFacade roleByPublicId userRequest.roleId,
				userPublicId)))
	}

	@DELETE
	@Path("/{user_id}")
	@ApiOperation(value = "Deletes an existing user")
	@ApiResponses(value = Array(
		new ApiResponse(code = 404, message = "User with the given user id does not exist")
	))
	/**
	 * The Unit result compiles to void, for which JAX-RS answers 204 with no body.
	 */
	def deleteUser(@ApiParam(value = "Public id of the user to be deleted", required = true)
	               @PathParam("user_id") userPublicId: String,
	               @ApiParam(access = "internal", required = false)
	               @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
	{
		implicit val requestId = new RequestId(reqId)
		userFacade deleteUser userPublicId
	}

	@PUT
	@Path("/{user_id}/reset_password")
	@ApiOperation("Resets the password of the given user")
	@ApiResponses(value = Array(
		new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
	))
	def resetPassword(@ApiParam(value = "Public id of the user whose password is to be reset", required = true)
	                  @PathParam("user_id") userPublicId: String,
	                  @ApiParam(value = "Reset password request", required = true)
	                  @Valid @NotNull
	                  resetPasswordRequest: ResetPasswordRequest,
	                  @ApiParam(access = "internal", required = false)
	                  @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
	{
		implicit val requestId = new RequestId(reqId)
		userFacade resetPassword(userPublicId, resetPasswordRequest password)
	}

	@PUT
	@Path("/{user_id}/change_keys")
	@ApiOperation("Changes the AWS access keys of the user")
	@ApiResponses(value = Array(
		new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
	))
	def changeKeys(@ApiParam(value = "Public id of the user whose keys are to be changed", required = true)
	               @PathParam("user_id") userPublicId: String,
	               @ApiParam(value = "Change keys request", required = true)
	               @Valid @NotNull
	               changeKeysRequest: ChangeKeysRequest,
	               @ApiParam(access = "internal", required = false)
	               @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
	{
		implicit val requestId = new RequestId(reqId)
		userFacade changeKeys(userPublicId, changeKeysRequest accessKey, changeKeysRequest secretKey)
	}

	@POST
	@Path("/{user_id}/costs")
	@ApiOperation(value = "Triggers the update of cost information for the user")
	@ApiResponses(value = Array(
		new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
	))
	/**
	 * The reply is 202 Accepted with an empty entity, whatever the cost update later does.
	 */
	def updateCost(@ApiParam(value = "Public id of the user whose cost information is to be updated", required = true)
	               @PathParam("user_id") userPublicId: String,
	               @ApiParam(access = "internal", required = false)
	               @HeaderParam("OnCloud-Request-Id") reqId: String): Response =
	{
		implicit val requestId = new RequestId(reqId)
		// the update runs asynchronously; the request is only acknowledged
		costFacade updateCosts userPublicId
		Response.accepted.build
	}
}
