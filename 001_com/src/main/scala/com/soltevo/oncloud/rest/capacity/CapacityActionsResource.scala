/*
 * Exposes two asynchronous GET endpoints that return capacity actions, either for one working
 * environment or for every working environment of a consumer. Each request wraps the optional
 * request-id header in an implicit RequestId and builds a fresh operation under it. It then maps
 * the operation's result into a map and passes that, with the suspended AsyncResponse, to
 * asyncHandleAccepted. The injected DAOs and services are implicit so they fill any implicit
 * parameter of their type, and the execution context comes from the actor service's actor system.
 */
package com.soltevo.oncloud.rest.capacity

import javax.ejb.{EJB, Stateless}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.capacity.{CapacityActionsOperation, CapacityActionsOperationImpl}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}
import org.slf4j.LoggerFactory

@Stateless
@Path("/capacity_actions")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/capacity_actions", description = "Capacity action operations")
@Secured
class CapacityActionsResource {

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
   * Lazy because the dispatcher can only be read once the container has injected actorService; a
   * plain val would run in the constructor while actorService is still null.
   */
  implicit lazy val ec = actorService.actorSystem.dispatcher

  val logger = LoggerFactory.getLogger("capacity-actions")

  /**
   * A def rather than a val: each call builds a new operation bound to the caller's RequestId, so
   * no operation is shared between requests.
   */
  def capacityActionsOperation(implicit reqId: RequestId): CapacityActionsOperation = new CapacityActionsOperationImpl

  @GET
  @Path("/working_environment/{working_environment_id}")
  @ApiOperation(value = "Returns specific working environment capacity actions", response = classOf[CapacityAction],
    responseContainer = "List")
  def workingEnvironmentActions(@PathParam("working_environment_id") workingEnvironmentId: String,
                                @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                                @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = new RequestId(reqId)
    asyncHandleAccepted(
      capacityActionsOperation.singleWorkingEnvironmentActions(workingEnvironmentId) map { tup =>
        Map(tup._1 -> tup._2)
      }, ar)
  }

  @GET
  @Path("/consumer/{consumer_id}")
  @ApiOperation(value = "Returns the capacity actions for all working environments of the given tenant",
    response = classOf[CapacityAction], responseContainer = "List")
  def consumerActions(@PathParam("consumer_id") consumerId: String,
                      @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                      @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = new RequestId(reqId)
    asyncHandleAccepted(
      capacityActionsOperation.consumerActions(consumerId) map (_.toMap), ar)
  }

}
