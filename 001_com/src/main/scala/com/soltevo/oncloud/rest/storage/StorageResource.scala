/*
 * Exposes one asynchronous JSON endpoint that returns snapshot policies: either the defaults or
 * those of a given working environment or FAS connection. The request thread hands the facade's
 * result and the suspended AsyncResponse to asyncHandle, which completes the response later.
 * Futures run on the dispatcher of the injected actor service's actor system. That field must
 * therefore be injected before ec is first used.
 */
package com.soltevo.oncloud.rest.storage

import javax.ejb.{EJB, Stateless}
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType
import javax.ws.rs.{GET, _}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.facade.{StorageFacade, StorageFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

import scala.concurrent.ExecutionContext

@Stateless
@Path("/storage")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/storage", description = "Storage consumption operations")
@Secured
class StorageResource {

  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _

  /**
   * This is a def, not a val, so the dispatcher is looked up on each use; a val would read
   * actorService during construction, while it is still null.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  def storageFacade(implicit reqId: RequestId): StorageFacade = new StorageFacadeImpl

  @GET
  @Path("/new-snapshot-policies")
  @ApiOperation(value = "Returns either the default Cloud ONTAP snapshot policies, or the snapshot policies for the specific working environment",
    response = classOf[SnapshotPolicy], responseContainer = "List")
  def newSnapshotPolicies(@QueryParam("workingEnvironmentId") @ApiParam(value = "Specific Oncloud working environment public id for which to retrieve snapshot policies", access = "internal", required = false) workingEnvironmentId: String,
                          @QueryParam("fasConnectionId") @ApiParam(value = "Specific FAS connection public id for which to retrieve snapshot policies", access = "internal", required = false) fasConnectionId: String,
                          @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                          @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    implicit val requestId = new RequestId(reqId)
    // Option turns missing query parameters, which arrive as null, into None; both ids may be
    // absent at once, leaving the choice of policies to the facade.
    asyncHandle(storageFacade.newSnapshotPolicies(Option(workingEnvironmentId), Option(fasConnectionId)), ar)
  }
}
