/*
 * Serves REST endpoints under /zapi that take a cluster address from the path and the cluster
 * credentials from headers. Each endpoint bundles these into Credentials, calls the facade, and
 * gives the facade's asynchronous result to asyncHandle along with the suspended AsyncResponse.
 * Each request wraps the OnCloud-Request-Id header in a RequestId and keeps it implicit, so
 * zapiFacade builds a facade tied to that id. ClusterPhysicalPort is the JSON shape for a port,
 * built from either a fasconnection model port or a DetailedPort.
 */
package com.soltevo.oncloud.rest.zapi

import javax.ejb.{EJB, Stateless}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.facade.{ZapiFacade, ZapiFacadeImpl}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterInfo, Credentials, DetailedPort}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam, ApiModel, ApiModelProperty}
import com.soltevo.oncloud.rest.AsyncUtils._
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import scala.annotation.meta.field

@ApiModel(value = "Cluster Physical Port")
case class ClusterPhysicalPort(
  @(ApiModelProperty @field)(value = "Name", required = true)
  name: String,

  @(ApiModelProperty @field)(value = "Node", required = true)
  node: String
)

object ClusterPhysicalPort {

  /**
   * Copies only name and node from the persisted port model, so both port sources end up in the
   * same JSON shape.
   */
  def apply(clusterHomePort: com.soltevo.oncloud.fasconnection.model.ClusterPhysicalPort) = new ClusterPhysicalPort(
    clusterHomePort.name, clusterHomePort.node)

  def apply(port: DetailedPort): ClusterPhysicalPort = ClusterPhysicalPort(port.name, port.node)

  /**
   * Maps each DetailedPort through the single-port apply and keeps the order; an empty input gives
   * an empty Seq.
   */
  def apply(ports: Seq[DetailedPort]): Seq[ClusterPhysicalPort] = ports.map(apply)

}

@Stateless
@Path("/zapi")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/zapi", description = "ZAPI operations")
class ZapiResource {

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _

  /**
   * Lazy because the container injects actorService after construction; reading the dispatcher any
   * earlier would dereference a null field.
   */
  implicit lazy val ec = actorService.actorSystem.dispatcher

  /**
   * Builds a new ZapiFacadeImpl on every call, bound to the request id in implicit scope, so
   * facades are not shared between requests.
   */
  def zapiFacade(implicit reqId: RequestId): ZapiFacade = new ZapiFacadeImpl

  @GET
  @Path("/{cluster_address}/physical_ports")
  @ApiOperation(value = "Returns the physical ports of a cluster", response = classOf[ClusterPhysicalPort], responseContainer = "List")
  def physicalPorts(
    @ApiParam(value = "Cluster address", required = true) @PathParam("cluster_address") clusterAddress: String,
    @ApiParam(value = "Cluster username", required = true) @HeaderParam("clusterUserName") clusterUser: String,
    @ApiParam(value = "Cluster user password", required = true) @HeaderParam("clusterUserPassword") clusterPassword: String,
    @ApiParam(required = false, access = "internal") @Suspended ar: AsyncResponse,
    @ApiParam(required = false, access = "internal") @HeaderParam("OnCloud-Request-Id") reqId: String) {
    // Must be implicit and declared before the facade call, because zapiFacade resolves its
    // RequestId parameter from this value.
    implicit val requestId = new RequestId(reqId)
    // The method returns straight away; the client's response is written through ar once the
    // facade's result arrives.
    asyncHandle(zapiFacade.physicalPorts(Credentials(clusterAddress, clusterUser, clusterPassword)), ar)
  }

  @GET
  @Path("/{cluster_address}/verify")
  @ApiOperation(value = "Verifies the address and credentials of the given cluster by retrieving the cluster info", response = classOf[ClusterInfo])
  def verifyClusterCrendentials(
    @ApiParam(value = "Cluster address", required = true) @PathParam("cluster_address") clusterAddress: String,
    @ApiParam(value = "Cluster username", required = true) @HeaderParam("clusterUserName") clusterUser: String,
    @ApiParam(value = "Cluster user password", required = true) @HeaderParam("clusterUserPassword") clusterPassword: String,
    @ApiParam(required = false, access = "internal") @Suspended ar: AsyncResponse,
    @ApiParam(required = false, access = "internal") @HeaderParam("OnCloud-Request-Id") reqId: String) {
    implicit val requestId = new RequestId(reqId)
    // Follows the same pattern as physicalPorts, but asks the facade for cluster info so that a
    // wrong address or credentials shows up as a failed result.
    asyncHandle(zapiFacade.verifyClusterData(Credentials(clusterAddress, clusterUser, clusterPassword)), ar)
  }
}
