/*
 * Exposes JSON endpoints under /auth for logging in, logging out, reading the current user and
 * changing that user's password or AWS keys. Every handler except logout wraps the optional
 * OnCloud-Request-Id header in a RequestId and builds a fresh UserFacade from it, together with
 * the injected DAOs and actor service, then hands the work to that facade. Logout instead talks to
 * Shiro directly. The whole class carries @Secured, while login alone is marked
 * @ExcludeAuthentication.
 */
package com.soltevo.oncloud.rest.authentication

import javax.ejb.{ EJB, Stateless }
import javax.ws.rs.{ Consumes, GET, HeaderParam, POST, PUT, Path, Produces }

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.rest.authentication.model.{ChangeAwsKeys, ResetPassword, UserPassword}
import com.soltevo.oncloud.rest.user.model.UserResponse
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam, ApiResponse, ApiResponses}
import org.apache.shiro.SecurityUtils

@Stateless
@Path("/auth")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/auth", description = "Authentication operations")
@Secured
class AuthenticationResource {

  /**
   * The container fills these in after construction, so each starts as the default null and must
   * be a var; they are used only through userFacade, never read directly by the handlers.
   */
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

  // The injected DAOs and services are passed to the facade implicitly
  def userFacade(implicit reqId: RequestId): UserFacade = new UserFacadeImpl

  @POST
  @Path("/login")
  @ApiOperation(value = "Login")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "Incorrect email/password combination")
  ))
  /**
   * The only endpoint here marked for exclusion from authentication, since a caller has no
   * logged-in session before this call succeeds.
   */
  @ExcludeAuthentication
  def login(userPassword: UserPassword,
            @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
    // Returns Unit, so a successful login sends no body; a wrong email or password surfaces only
    // through what the facade raises, listed above as 401.
    userFacade(new RequestId(reqId)).login(userPassword)

  @POST
  @Path("/logout")
  @ApiOperation(value = "Logout")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  def logout(): Unit = {
    // Skips the facade, so unlike the other handlers this one reads no request id header and
    // builds no facade.
    SecurityUtils.getSubject.logout()
  }

  @GET
  @Path("/current_user")
  @ApiOperation(value = "Returns representation of currently logged in user", response = classOf[UserResponse])
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  def getCurrentUser(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): UserResponse =
    // Wraps the facade's user in UserResponse so the JSON body follows that response model rather
    // than the facade's own type.
    UserResponse(userFacade(new RequestId(reqId)).getCurrentUser)

  @PUT
  @Path("/current_user/change_password")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  @ApiOperation(value = "Changes password of the currently logged in user")
  def changeCurrentUserPassword(@ApiParam(value = "Change current user password request parameters", required = true) resetPassword: ResetPassword,
                                @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
    // The facade receives the new password first and the old one second, the reverse of the order
    // the fields are declared in ResetPassword, so swapping these arguments would pass the new
    // password where the current one is expected.
    userFacade(new RequestId(reqId)).changeCurrentUserPassword(resetPassword.newPassword, resetPassword.oldPassword)

  @PUT
  @Path("/current_user/change_keys")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  @ApiOperation(value = "Changes AWS access keys of the currently logged in user")
  def changeCurrentUserKeys(@ApiParam(value = "Change current user keys request parameters", required = true) changeAwsKeys: ChangeAwsKeys,
                            @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Unit =
    // Access key goes first and secret key second, matching the order of the request body's
    // fields.
    userFacade(new RequestId(reqId)).changeCurrentUserKeys(changeAwsKeys.accessKey, changeAwsKeys.secretKey)
}
