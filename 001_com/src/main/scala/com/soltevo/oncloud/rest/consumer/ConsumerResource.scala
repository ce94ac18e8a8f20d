/*
 * Exposes tenant operations as JSON under /consumers from a stateless EJB. Each endpoint wraps the
 * OnCloud-Request-Id header in a RequestId, builds a fresh facade with that id in implicit scope,
 * and maps the facade's results into response models. Basic reads and all writes return
 * synchronously. The extended reads produce futures that go to asyncHandle together with the
 * suspended AsyncResponse. Create, update and delete require Shiro permissions, and the whole
 * class is marked Secured.
 */
package com.soltevo.oncloud.rest.consumer

import javax.ejb.{EJB, Stateless}
import javax.validation.Valid
import javax.validation.constraints.NotNull
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{ConsumerFacade, ConsumerFacadeImpl}
import com.soltevo.oncloud.rest.AsyncUtils.asyncHandle
import com.soltevo.oncloud.rest.consumer.model.{ConsumerRequest, ConsumerResponse, ExtendedConsumerResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.concurrent.ExecutionContextExecutor

@Stateless
@Path("/consumers")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "tenants", description = "Tenant operations")
@Secured
class ConsumerResource {
  /**
   * Injected by the container and marked implicit so they are in implicit scope for calls made in
   * this class; each var is null until injection happens.
   */
  @EJB implicit var consumerDao: ConsumerDao = _
  @EJB implicit var userDao: UserDao = _
  @EJB implicit var actorService: ActorService = _
  /**
   * Lazy so the dispatcher is read only after actorService has been injected; a strict val would
   * dereference a null actorService while the bean is being constructed.
   */
  implicit lazy val ec: ExecutionContextExecutor = actorService.actorSystem.dispatcher

  /**
   * A new facade is created on every call and bound to that call's request id, so no facade is
   * shared across requests.
   */
  def consumerFacade(implicit reqId: RequestId): ConsumerFacade = new ConsumerFacadeImpl

  @GET
  @Path("/basic")
  @ApiOperation(value = "Returns all tenants (populated with basic information) that are visible to the currently logged in user", response = classOf[ConsumerResponse], responseContainer = "List")
  def basicConsumers(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Seq[ConsumerResponse] = {
    // When the header is absent, JAX-RS passes null, and that null is wrapped unchanged.
    implicit val requestId = new RequestId(reqId)
    // Option(consumer) turns a null entry into None before it reaches ConsumerResponse.
    consumerFacade.consumers.map(consumer => ConsumerResponse(Option(consumer)))
  }

  @GET
  @Path("/extended")
  @ApiOperation(value = "Returns all tenants (populated with extended information) that are visible to the currently logged in user", response = classOf[ExtendedConsumerResponse], responseContainer = "List")
  def extendedConsumers(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                        @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = new RequestId(reqId)

    // The facade yields a future of a collection; the inner map converts each consumer, and the
    // outer map transforms the future itself. The method hands that future to asyncHandle with ar
    // instead of returning a result directly.
    asyncHandle(consumerFacade.extendedConsumers.map(consumers => consumers.map(ExtendedConsumerResponse(_))), ar)
  }

  @POST
  @ApiOperation(value = "Creates a new tenant", response = classOf[ConsumerResponse])
  @RequiresPermissions(Array("consumer:create:*"))
  def addConsumer(@ApiParam(value = "Tenant creation parameters ", required = true) @Valid consumerRequest: ConsumerRequest,
                  @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): ConsumerResponse = {
    implicit val requestId = new RequestId(reqId)
    // The request model is converted to the facade's input type before creation, and Option turns
    // a null result into an empty response.
    ConsumerResponse(Option(consumerFacade.addConsumer(ConsumerRequest.convert(consumerRequest))))
  }

  @PUT
  @Path("/{consumer_id}")
  @ApiOperation(value = "Updates an existing tenant", response = classOf[ConsumerResponse])
  @RequiresPermissions(Array("consumer:update:*"))
  def updateConsumer(@PathParam("consumer_id") @ApiParam(value = "Public id of the tenant to be updated", required = true) @Valid @NotNull consumerPublicId: String,
                     @ApiParam(value = "Update parameters of the tenant", required = true) @Valid @NotNull consumerRequest: ConsumerRequest,
                     @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): ConsumerResponse = {
    implicit val requestId = new RequestId(reqId)
    // The public id from the path selects the tenant; a null result from the facade yields
    // ConsumerResponse(None).
    ConsumerResponse(Option(consumerFacade.update(consumerPublicId, ConsumerRequest.convert(consumerRequest))))
  }

  @DELETE
  @Path("/{consumer_id}")
  @ApiOperation("Deletes an existing tenant. It is not possible to delete a tenant over which working environments exist")
  @RequiresPermissions(Array("consumer:delete:*"))
  def deleteConsumer(@PathParam("consumer_id") @ApiParam(value = "Public id of the tenant to be deleted", required = true) @Valid @NotNull consumerPublicId: String,
                     @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Unit = {
    implicit val requestId = new RequestId(reqId)
    // The method returns Unit, so the client receives no body; any exception thrown by the facade
    // propagates out of this method.
    consumerFacade.delete(consumerPublicId)
  }

  @GET
  @Path("/{consumer_id}/basic")
  @ApiOperation(value = "Returns the basic information of the tenant represented by the given public id", response = classOf[ConsumerResponse])
  def basicConsumer(@PathParam("consumer_id") @ApiParam(value = "Tenant public id", required = true) @Valid @NotNull consumerPublicId: String,
                    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String): Option[ConsumerResponse] = {
    implicit val requestId = new RequestId(reqId)
    // When the facade finds no tenant it returns None, and that None is returned as is rather than
    // wrapped in a response.
    consumerFacade.consumerByPublicId(Option(consumerPublicId)) map (consumer => ConsumerResponse(Option(consumer)))
  }

  @GET
  @Path("/{consumer_id}/extended")
  @ApiOperation(value = "Returns the extended information of the tenant represented by the given public id", response = classOf[ExtendedConsumerResponse])
  def extendedConsumer(@PathParam("consumer_id") @ApiParam(value = "Tenant public id", required = true) @Valid @NotNull consumerPublicId: String,
                       @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                       @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = new RequestId(reqId)

    // Unlike the list endpoint, the future here holds a single consumer, so it maps straight to
    // one ExtendedConsumerResponse.
    asyncHandle(consumerFacade.extendedConsumerByPublicId(consumerPublicId).map(ExtendedConsumerResponse(_)), ar)
  }
}
