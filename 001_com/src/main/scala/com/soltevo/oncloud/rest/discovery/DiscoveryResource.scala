/*
 * JAX-RS endpoints under /discovery for listing working environments found in a region and
 * persisting one of them, on a class marked @Secured. Each call wraps the OnCloud-Request-Id
 * header in a RequestId and creates a fresh DiscoveryFacadeImpl. The facade's asynchronous result
 * and the suspended AsyncResponse go to asyncHandleAccepted. Container-injected DAOs and services
 * are declared implicit so they are in scope as implicit arguments within this class.
 */
package com.soltevo.oncloud.rest.discovery

import com.soltevo.oncloud.facade.{RecoveredWorkingEnvironmentRequest, RecoveredWorkingEnvironmentResponse, DiscoveryFacadeImpl, DiscoveryFacade}
import javax.ejb.{EJB, Stateless}
import javax.ws.rs.{HeaderParam, POST, QueryParam, GET, Produces, Consumes, Path}
import com.wordnik.swagger.annotations.{ApiParam, ApiOperation, Api}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import scala.concurrent.ExecutionContext
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs.container.{AsyncResponse, Suspended}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.facade.AuditGroupFacade

@Stateless
@Path("/discovery")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/discovery", description = "Working environment discovery operations")
@Secured
class DiscoveryResource {

  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var actorService: ActorService = _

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

  /**
   * This is a def, not a val, so the dispatcher is read from actorService on each use. It works
   * only once injection has set actorService; before that the field is still null.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * A new facade per call, bound to that call's RequestId; nothing is cached between requests.
   */
  def discoveryFacade(implicit reqId: RequestId): DiscoveryFacade =
    new DiscoveryFacadeImpl

  @GET
  @ApiOperation(value = "Returns a list of discovered working environments visible to the current user in the specified AWS region", response = classOf[RecoveredWorkingEnvironmentResponse], responseContainer = "List")
  def discovery(@QueryParam("region") @ApiParam(value = "Region to discover working environments", required = true) region: String,
                @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    // The header is optional, so reqId is null when the client omits it; it is wrapped as is.
    implicit val requestId = new RequestId(reqId)
    asyncHandleAccepted[Seq[RecoveredWorkingEnvironmentResponse]](discoveryFacade.discovery(region), ar)
  }

  @POST
  @Path("/recover")
  @ApiOperation(value = "Persists a discovered working environment")
  def recover(@ApiParam(value = "Working environment", required = true) @Valid @NotNull workingEnvironmentRecoverRequest: RecoveredWorkingEnvironmentRequest,
              @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
              @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    // Because of @Valid and @NotNull, bean validation rejects a missing or invalid body before
    // this runs. The facade's String result is completed through the suspended response.
    implicit val requestId = new RequestId(reqId)
    asyncHandleAccepted[String](discoveryFacade.recover(workingEnvironmentRecoverRequest), ar)
  }


}
