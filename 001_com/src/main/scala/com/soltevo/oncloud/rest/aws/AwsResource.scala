/*
 * Exposes AWS lookups as GET endpoints under /aws and answers them asynchronously. Each handler
 * wraps the OnCloud-Request-Id header in a RequestId, builds a fresh AwsFacade from the
 * container-injected DAOs and actor service, and passes the facade's pending result to
 * AsyncUtils.asyncHandle with the suspended AsyncResponse. Some results are first mapped into the
 * Swagger-annotated response case classes declared here. Those mappings run on the actor system's
 * dispatcher.
 */
package com.soltevo.oncloud.rest.aws

import javax.ejb.{EJB, Stateless}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.facade.{AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.{AwsAccessKeys, User}
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.wordnik.swagger.annotations._
import org.apache.commons.lang.StringUtils

/**
 * One direct connect as returned to REST clients, normally built from a ConnectionResponse through
 * the companion apply below.
 */
@ApiModel("DirectConnectResponse")
case class DirectConnectResponse(@ApiModelProperty(value = "Direct connect name", required = true)name: String,
                                 @ApiModelProperty(value = "Direct connect state", required = true)state: String,
                                 @ApiModelProperty(value = "Direct connect location", required = true)location: String,
                                 @ApiModelProperty(value = "Direct connect port speed", required = true)portSpeed: String,
                                 @ApiModelProperty(value = "Amazon connection id", required = true)connectionId: String)

object DirectConnectResponse {
  /**
   * Copies fields one to one, with two changes: state is turned into a string with toString, and
   * the connection's bandwidth becomes portSpeed.
   */
  def apply(connectionResponse: ConnectionResponse): DirectConnectResponse = {
    DirectConnectResponse(connectionResponse.connectionName,
      connectionResponse.state.toString,
      connectionResponse.location,
      connectionResponse.bandwidth,
      connectionResponse.connectionId)
  }
}

/**
 * Short VPC description holding id, state, CIDR block, tags and whether it is the account default.
 */
@ApiModel("VpcBasicResponse")
case class VpcBasicResponse(@ApiModelProperty(value = "VPC id", required = true)vpcId: String,
                            @ApiModelProperty(value = "VPC state", required = true)state: String,
                            @ApiModelProperty(value = "VPC CIDR block", required = true)cidrBlock: String,
                            @ApiModelProperty(value = "VPC tags", required = true)tags: Seq[VpcTagResponse],
                            @ApiModelProperty(value = "Is the VPC a default one", required = true)`default`: Boolean)

/**
 * Subnet details; minimumRequiredIps sits beside availableIps so a client can compare the two for
 * this subnet.
 */
@ApiModel("SubnetResponse")
case class SubnetResponse(@ApiModelProperty(value = "Subnet id", required = true)subnetId: String,
                          @ApiModelProperty(value = "CIDR", required = true)cidr: String,
                          @ApiModelProperty(value = "Subnet name", required = true)subnetName: Option[String],
                          @ApiModelProperty(value = "availability zone", required = true)availabilityZone: String,
                          @ApiModelProperty(value = "The number of available IPs on the subnet", required = true)availableIps: Int,
                          @ApiModelProperty(value = "The minimum needed IPS for the VSA creation", required = true)minimumRequiredIps: Int)

/**
 * The VPC fields of VpcBasicResponse plus its subnets, security groups and a flag for a support
 * instance; the vpcs operation documents this as its element type.
 */
@ApiModel("VpcExtendedResponse")
case class VpcExtendedResponse(@ApiModelProperty(value = "VPC id", required = true)vpcId: String,
                               @ApiModelProperty(value = "VPC state", required = true)state: String,
                               @ApiModelProperty(value = "VPC CIDR block", required = true)cidrBlock: String,
                               @ApiModelProperty(value = "VPC tags", required = true)tags: Seq[VpcTagResponse],
                               @ApiModelProperty(value = "Is the VPC a default one", required = true)`default`: Boolean,
                               @ApiModelProperty(value = "Subnets associated with vpc", required = true)subnets: Seq[SubnetResponse],
                               @ApiModelProperty(value = "Does the VPC have a support instance", required = true)hasSupportInstance: Boolean,
                               @ApiModelProperty(value = "Security groups associated with vpc", required = true)	securityGroups:	Seq[SecurityGroupResponse])

@ApiModel("SecurityGroupResponse")
case class SecurityGroupResponse(@ApiModelProperty(value = "Security group id", required = true)securityGroupId: String,
                                 @ApiModelProperty(value = "Description", required = true)description: String,
                                 @ApiModelProperty(value = "Name", required = true)name: String)

@ApiModel("VpcTagResponse")
case class VpcTagResponse(@ApiModelProperty(value = "VPC tag key", required = true)key: String,
                          @ApiModelProperty(value = "VPC tag value", required = true)value: String)

/**
 * The Scala name is RestKeyPair, but the Swagger model is published as KeyPairResponse, and only
 * the key pair name is carried.
 */
@ApiModel("KeyPairResponse")
case class RestKeyPair(@ApiModelProperty(value = "Key pair name", required = true)name: String)

/**
 * Region is always present; VPC and subnet are optional and are absent when no placement is known
 * for them.
 */
@ApiModel("InstancePlacementResponse")
case class InstancePlacementResponse(@ApiModelProperty(value = "Region", required = true) region: String,
                                     @ApiModelProperty("VPC") vpcId: Option[String],
                                     @ApiModelProperty("Subnet") subnetId: Option[String])

/**
 * Stateless EJB and JAX-RS resource; every operation consumes and produces JSON and completes its
 * response asynchronously.
 */
@Stateless
@Path("/aws")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/aws", description = "AWS operations")
class AwsResource {

  /**
   * The container injects these after construction, so they are vars with placeholder defaults and
   * stay null inside the constructor.
   */
  @EJB implicit var userDao: UserDao = _
  @EJB implicit var fasConnectionDao: FasConnectionDao = _
  @EJB implicit var workingEnvironmentDao: WorkingEnvironmentDao = _
  @EJB implicit var actorService: ActorService = _
  @EJB implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _
  /**
   * Lazy so that actorService is read on first use, after injection; a strict val would run in the
   * constructor and dereference a null actorService. Provides the implicit execution context for
   * the result mappings below.
   */
  implicit lazy val ec = actorService.actorSystem.dispatcher

  /**
   * A def, so every call builds a new facade bound to the RequestId of the current request
   * together with the injected DAOs.
   */
  def awsFacade(implicit reqId: RequestId): AwsFacade =
    new AwsFacadeImpl()(reqId,
      workingEnvironmentDao = workingEnvironmentDao,
      userDao = userDao,
      fasConnectionDao = fasConnectionDao,
      actorService = actorService,
      newFasWorkingEnvironmentDao = newFasWorkingEnvironmentDao)

  /**
   * Turns a user's stored AWS keys into AwsCredentials; only an AwsAccessKeys result is matched,
   * so any other value from getAwsKeysIfExist raises a MatchError.
   */
  def awsCredentials(user: User) = {
    val awsKeysIfExist = User.getAwsKeysIfExist(user)
    awsKeysIfExist match {
      case AwsAccessKeys(accessKey, secretKey) => AwsCredentials(accessKey, secretKey)
    }
  }

  /**
   * Lists AWS regions; takes no query input, only the request id header.
   */
  @GET
  @Path("/regions")
  @ApiOperation(value = "Returns all AWS regions", response = classOf[String], responseContainer = "List")
  def regions(@ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
              @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {

    // A missing header gives reqId as null, which is wrapped unchanged; the implicit value is
    // picked up by awsFacade.
    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade.regions, ar)
  }

  /**
   * Looks up one VPC by its path id, scoped by the region and working environment query
   * parameters, and returns the facade's result unmapped.
   */
  @GET
  @Path("/vpcs/{vpc_id}")
  @ApiOperation(value = "Returns all VPCs in the provided AWS account", response = classOf[VpcBasicResponse])
  def vpc(@QueryParam("region") @ApiParam(value = "AWS region", required = true) region: String,
          @QueryParam("working_environment_id") @ApiParam(value = "Working environment id", required = true) workingEnvironmentId: String,
          @PathParam("vpc_id") @ApiParam(value = "VPC id", required = true) vpcId: String,
          @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
          @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade.vpc(region, workingEnvironmentId, vpcId), ar)
  }

  /**
   * Lists VPCs in the given region as delivered by the facade.
   */
  @GET
  @Path("/vpcs")
  @ApiOperation(value = "Returns all VPCs and their associated information", response = classOf[VpcExtendedResponse], responseContainer = "List")
  def vpcs(@QueryParam("region") @ApiParam(value = "AWS region", required = true) region: String,
           @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
           @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String) = {
    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade.vpcs(region), ar)
  }

  /**
   * Lists instances of the VPC given by the vpc_id query parameter.
   */
  @GET
  @Path("/instances")
  @ApiOperation(value = "Returns all instances filtered by vpc_id", response = classOf[InstanceResponse], responseContainer = "List")
  def instances(@QueryParam("vpc_id") @ApiParam(value = "VPC Id", required = true) vpcId: String,
                @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId:
                String, @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {
    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade.instancesResponse(vpcId), ar)
  }

  /**
   * Lists direct connects, either with master keys sent as headers or through a stored NPS
   * connection.
   */
  @GET
  @Path("/direct_connects")
  @ApiOperation(value = "Returns the direct connect for the specific NPS connection", response = classOf[DirectConnectResponse], responseContainer = "List")
  def directConnects(@HeaderParam("masterAwsAccessKey") @ApiParam(value = "Amazon master access key", required = false) masterAwsAccessKey: String,
                     @HeaderParam("masterAwsSecretKey") @ApiParam(value = "Amazon master access key", required = false) masterAwsSecretKey: String,
                     @QueryParam("region") @ApiParam(value = "Amazon region", required = false) region: String,
                     @QueryParam("fasConnectionId") @ApiParam(value = "NPS connection public id ", required = false) fasConnectionPublicId: String,
                     @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                     @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {

    implicit val requestId = RequestId(reqId)
    // Without an NPS connection id the direct connects are looked up with the given master keys
    val connectionsResponse = if (StringUtils.isEmpty(fasConnectionPublicId)) {
      awsFacade.directConnects(region, AwsCredentials(masterAwsAccessKey, masterAwsSecretKey))
    } else {
      // Option(region) turns a missing region into None; for example fasConnectionId=abc with no
      // region calls directConnectsByFasConnectionId(None, "abc").
      awsFacade.directConnectsByFasConnectionId(Option(region), fasConnectionPublicId)
    }
    // The outer map reaches the pending collection and the inner map converts each
    // ConnectionResponse through the companion apply.
    AsyncUtils.asyncHandle(connectionsResponse.map(_.map(DirectConnectResponse(_))), ar)

  }

  /**
   * Fetches one direct connect by its path id using the region and master keys from the request,
   * then converts it with the companion apply.
   */
  @GET
  @Path("/direct_connects/{direct_connect_id}")
  @ApiOperation(value = "Returns the direct connect specified by id", response = classOf[DirectConnectResponse])
  def directConnect(@PathParam("direct_connect_id") @ApiParam(value = "Amazon direct connect id", required = true) directConnectId: String,
                    @HeaderParam("masterAwsAccessKey") @ApiParam(value = "Amazon master access key", required = true) masterAwsAccessKey: String,
                    @HeaderParam("masterAwsSecretKey") @ApiParam(value = "Amazon master access key", required = true) masterAwsSecretKey: String,
                    @QueryParam("region") @ApiParam(value = "Amazon region", required = true) region: String,
                    @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String,
                    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = {

    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade
          .directConnectById(region,
            AwsCredentials(masterAwsAccessKey, masterAwsSecretKey),
            directConnectId)
          .map(DirectConnectResponse(_))
      , ar)

  }

  /**
   * Lists key pairs for the region, keeping only each key pair's name in the response.
   */
  @GET
  @Path("/key_pairs")
  @ApiOperation(value = "Returns all key pairs for the account", response = classOf[RestKeyPair], responseContainer = "List")
  def keyPairs(@QueryParam("region") @ApiParam(value = "Amazon region", required = true) region: String,
               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
               @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String) = {
    implicit val requestId = RequestId(reqId)

    AsyncUtils.asyncHandle(awsFacade.keyPairs(region)
        .map(_.map(keyPair =>
          RestKeyPair(name = keyPair.name))), ar)
  }

  /**
   * Returns where the OCCM instance is placed; the request carries no parameters, so the facade
   * decides region, VPC and subnet on its own.
   */
  @GET
  @Path("/occm_instance_placement")
  @ApiOperation(value = "Returns OCCM instance placement", response = classOf[InstancePlacementResponse])
  def instancePlacement(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
                        @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") reqId: String) = {
    implicit val requestId = RequestId(reqId)
    AsyncUtils.asyncHandle(awsFacade.instancePlacementResponse, ar)
  }
}
