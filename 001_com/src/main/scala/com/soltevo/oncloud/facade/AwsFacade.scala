/*
 * Turns AWS lookups into REST response models, picking the AWS credentials from the current user,
 * from the creator of a working environment found by public id, or from a FAS connection. Most
 * methods return Futures, and those that combine several client calls start every call before
 * joining the results in a for-comprehension. The companion object holds the minimum IP count put
 * on each subnet response, plus a wrapper that turns a SimplicatorAuthenticationException into a
 * BadRequestException. Implementations supply the four DAOs, while awsClient and the lookup
 * helpers come from the inherited traits.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade.AwsFacade.MIN_REQUIRED_IPS
import com.soltevo.oncloud.rest.aws._
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws
import com.soltevo.oncloud.simplicator.client.aws.Messages.{ConnectionResponse, _}
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import scala.concurrent.Future
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.workingenvironment.WorkingEnvExecuterOperation
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

object AwsFacade {
  val MIN_REQUIRED_IPS = 8
  case class AwsException(val message:String, val cause:Throwable = null) extends RuntimeException(message, cause)

  /**
   * The body is passed by name and evaluated inside the try, so only exceptions thrown while it
   * runs are mapped. A Future the body returns that later fails is passed on unchanged.
   */
  def catchAuthException[T](body: => T): T =
    try {
      body
    } catch {
      case e: SimplicatorAuthenticationException =>
        throw new BadRequestException("AWS Auth Failure: AWS was not able to validate the provided access credentials")
    }
}

trait AwsFacade extends AwsInstanceOperations with WorkingEnvExecuterOperation {

  import com.soltevo.oncloud.facade.AwsFacade.catchAuthException

  val workingEnvironmentDao: WorkingEnvironmentDao
  val userDao: com.soltevo.oncloud.security.dao.UserDao
  val fasConnectionDao: FasConnectionDao
  val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao

  def regions(): Future[Seq[String]] = {
    awsClient.regions()
  }

  /**
   * Validation runs inside the wrapper, so a null region is rejected before any client call.
   */
  def availabilityZones(credentials: aws.Messages.AwsCredentials, region: String): Future[Seq[String]] = catchAuthException {
    CommonValidator.validateFieldNotNull(region, "Region")

    awsClient.availabilityZones(credentials, region)
  }

  /**
   * Each lookup is mapped to the creator user of what it finds. If the combined lookup yields
   * None, the ResourceNotFoundException is thrown directly from this method, not returned as a
   * failed Future.
   */
  def userByWorkEnvPublicId(workingEnvPublicId: String): User = {
    useOneOf(
      vsaByWEId andThen (_ map (_.creatorUser)),
      fasByWEId andThen (_ map (_.creatorUser))
    )(workingEnvPublicId).getOrElse {
      throw new ResourceNotFoundException(s"Working environment resource with public id: $workingEnvPublicId doesn't exist")
    }
  }

  def vpc(region: String, workingEnvironmentId: String, vpcId: String): Future[VpcBasicResponse] = {
    def createVpcResponse(vpc: Vpc) = {
      VpcBasicResponse(vpc.vpcId, JsonProtocol.VpcStateFormat.write(vpc.state).value, vpc.cidrBlock, convert(vpc.tags), vpc.default_)
    }

    // The user lookup runs before the client call, so an unknown working environment id throws
    // synchronously. A None from the client instead fails the returned Future with
    // ResourceNotFoundException.
    awsClient.vpcById(userByWorkEnvPublicId(workingEnvironmentId).awsCredentials, region, vpcId) map (_.fold {
      throw new ResourceNotFoundException(s"Vpc $vpcId is not found")
    } { createVpcResponse })
  }

  def convert(tags: Map[String, String]): Seq[VpcTagResponse] = {
    (tags map { tag => VpcTagResponse(tag._1, tag._2) }).toSeq
  }

  /**
   * Curried so that vpcs can fix the three fetched lists once and map the resulting function over
   * each Vpc.
   */
  def toExtendedVpcResponse(subnets: Seq[Subnet], securityGroups: Seq[SecurityGroup], supportInstances: Seq[Instance])(vpc: Vpc): VpcExtendedResponse = {
    val subnetsByVpc = subnets groupBy (_.vpcId)
    // Security groups without a vpcId are dropped, so the get is never called on an empty value.
    val securityGroupsByVpc = (securityGroups filter (_.vpcId.isDefined)) groupBy (_.vpcId.get)
    // Holds the ids of VPCs that contain at least one instance whose isSupportInstance is true. A
    // VPC in this set is reported with the support flag set.
    val vpcsWithSupportInstances = (supportInstances filter (_.isSupportInstance) map (_.vpcId)).toSet

    def createSubnetResponse(subnet: Subnet): SubnetResponse = {
      SubnetResponse(subnet.subnetId, subnet.cidrBlock, subnet.tags.get("Name"), subnet.availabilityZone,
        subnet.availableIps, MIN_REQUIRED_IPS)
    }

    def createSecurityGroupResponse(securityGroup: SecurityGroup): SecurityGroupResponse = SecurityGroupResponse(securityGroup.securityGroupId, securityGroup.description, securityGroup.name)

    // A VPC without subnets or security groups gets empty sequences. Only subnets in the available
    // state are kept, so a VPC with subnets in states available, pending and available lists two
    // of them.
    VpcExtendedResponse(vpc.vpcId, JsonProtocol.VpcStateFormat.write(vpc.state).value, vpc.cidrBlock, convert(vpc.tags), vpc.default_,
      subnetsByVpc.getOrElse(vpc.vpcId, Seq()).filter(_.state == SubnetStates.available).map(createSubnetResponse),
      vpcsWithSupportInstances.contains(vpc.vpcId),
      securityGroupsByVpc.getOrElse(vpc.vpcId, Seq()).map(createSecurityGroupResponse))
  }

  /**
   * All five Futures are created before the for-comprehension, so the client calls run
   * concurrently and the comprehension only waits for them. If any call fails, the whole result
   * fails.
   */
  def vpcs(region: String): Future[Seq[VpcExtendedResponse]] = {

    val awsCredentials = userDao.currentUser.awsCredentials

    val vpcsF: Future[Seq[Vpc]] = awsClient.vpcs(awsCredentials, region)

    val subnetsF: Future[Seq[Subnet]] = awsClient.subnets(awsCredentials, region)

    val securityGroupsF: Future[Seq[SecurityGroup]] = awsClient.securityGroups(awsCredentials, region)

    val supportInstancesF: Future[Seq[Instance]] = awsClient.instances(awsCredentials, region, Option(Filter("tag:Name", "NetApp-Support")))

    val identityDataF: Future[Option[IdentityData]] = awsClient.identityData()

    for {
      vpcs <- vpcsF
      subnets <- subnetsF
      securityGroups <- securityGroupsF
      supportInstances <- supportInstancesF
      identityData <- identityDataF
    } yield vpcs.map(toExtendedVpcResponse(subnets, securityGroups, supportInstances))
  }

  /**
   * The first function handles a working environment whose region sits in its storage. The second
   * handles a FAS working environment that carries its region directly. Both pass the creator's
   * credentials to the three-argument overload.
   */
  def instancesByVpcId(vpcId: String): Future[Seq[Instance]] = {
    getByVpcIdAndExecuteOperation(
      vpcId,
      workingEnvironment => this.instancesByVpcId(workingEnvironment.creatorUser.awsCredentials, workingEnvironment.storage.region, vpcId),
      fasWorkingEnvironment => this.instancesByVpcId(fasWorkingEnvironment.creatorUser.awsCredentials, fasWorkingEnvironment.region, vpcId)
    )
  }

  /**
   * Only instances carrying the CloudFormation stack-id tag are compared. The result is the first
   * one whose tag equals stackId, or None.
   */
  def instanceByStackId(stackId: String, instances: Seq[Instance]): Option[Instance] = {

    val stackIdTagKey = "aws:cloudformation:stack-id"

    instances
      .filter(_.tags.contains(stackIdTagKey))
      .find( _.tags.getOrElse(stackIdTagKey, throw new ResourceNotFoundException("Failed to get stack-id tag")) == stackId )

  }

  /**
   * Pairs are deduplicated so each credentials and region pair is queried once. For example, three
   * environments where two share a creator and a region make two stacks calls. The merged stacks
   * are then deduplicated as well.
   */
  def stacksByRegion(workingEnvironments: Seq[WorkingEnvironment]): Future[Seq[Stack]] = {
    val regionAndCredentials: Seq[(AwsCredentials, String)] = workingEnvironments.map {
      workingEnvironment => (workingEnvironment.creatorUser.awsCredentials, workingEnvironment.storage.region)
    }.distinct

    Future.traverse(regionAndCredentials) { p =>
      awsClient.stacks(p._1, p._2)
    }.map(_.flatten.distinct)
  }

  /**
   * Fetches every connection in the region and picks the one with this id. No match fails the
   * Future with ResourceNotFoundException.
   */
  def directConnectById(region: String, awsCredentials: AwsCredentials, directConnectId: String): Future[ConnectionResponse] = {
    directConnects(region, awsCredentials).map(_.find(_.connectionId == directConnectId)).map { connectionOption =>
      connectionOption.getOrElse {
        throw new ResourceNotFoundException("Failed to get direct connect with id: " + directConnectId)
      }
    }
  }

  def directConnects(region: String, awsCredentials: AwsCredentials): Future[Seq[ConnectionResponse]] = {
    awsClient.connections(awsCredentials, region)
  }

  /**
    * @param region Optional, the default is the region of FasConnection
    */
  def directConnectsByFasConnectionId(region: Option[String], fasConnectionPublicId: String): Future[Seq[ConnectionResponse]] = {

    // The connection lookup runs synchronously before the client call. Its
    // directConnectCredentials are used rather than the current user's credentials.
    val fasConnection = fasConnectionDao.getConnectionByPublicId(fasConnectionPublicId)

    val targetRegion = region.getOrElse(fasConnection.region)

    awsClient.connections(fasConnection.directConnectCredentials, targetRegion)
  }

  def keyPairs(region: String): Future[Seq[KeyPair]] = {
    val awsCredentials = userDao.currentUser.awsCredentials

    awsClient.keyPairs(awsCredentials, region)
  }

  /**
   * Both Futures start before the for-comprehension, so the two calls overlap.
   */
  def instancesResponse(vpcId: String): Future[Seq[InstanceResponse]] = {
    val instancesFuture = instancesByVpcId(vpcId)
    val identityFuture = awsClient.identityData()

    def toResponse(instances: Seq[Instance], identity: Option[IdentityData]): Seq[InstanceResponse] = {
      instances.map { instance =>
        // An instance is flagged isOCCMInstance only when its id equals the identity's instanceId.
        // With no identity data, no instance is flagged.
        identity.fold(InstanceResponse(instance)) { identity =>
          if (identity.instanceId == instance.instanceId)
            InstanceResponse(instance, isOCCMInstance = true)
          else InstanceResponse(instance)
        }
      }
    }

    for {
      identityO <- identityFuture
      instances <- instancesFuture
    } yield toResponse(instances, identityO)
  }

  def instancePlacementResponse(): Future[Option[InstancePlacementResponse]] = {

    val awsCredentials = userDao.currentUser.awsCredentials

    def toInstancePlacementResponse(identityDataO: Option[IdentityData], instanceO: Option[Instance]) = {
      identityDataO.map { identityData =>
        instanceO.fold(InstancePlacementResponse(identityData.region, None, None)) { instance =>
          InstancePlacementResponse(identityData.region, Option(instance.vpcId), Option(instance.subnetId))
        }
      }
    }

    // No identity data yields None overall. Otherwise the instance with the identity's id is
    // fetched in the identity's region. A failure of only that fetch is recovered to None, so the
    // region is still returned with the VPC and subnet left as None. A failure of identityData
    // itself still fails the Future.
    awsClient.identityData().flatMap {
      identityDataO => identityDataO.fold(Future[Option[Instance]](None)) {
        identityData => awsClient.instances(awsCredentials, identityData.region, Option(Filter("instance-id", identityData.instanceId))).map(_.headOption)
      }.recoverWith{case _ => Future(None)}.map { occmInstanceO =>
        toInstancePlacementResponse(identityDataO, occmInstanceO)
      }
    }
  }
}
