/*
 * Finds AWS instances in a region that carry a working-environment id tag but match none of the
 * current user's working environments. Each such instance is paired with a stack in a valid status
 * and filled in with its VPC name, subnet and cluster address, so it can be offered as
 * recoverable. recover then rebuilds and saves a Vsa and a working environment from one chosen
 * candidate. discovery runs as chained Futures on the implicit execution context supplied by the
 * implementing class. recover does its DAO work synchronously and returns an already-completed
 * future after ending the audit group.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.aws.{AwsInstanceOperations, AwsStackOperations}
import com.soltevo.oncloud.common.CommonPermissionValidator
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import com.soltevo.oncloud.workingenvironment.{VsaWorkingEnvironmentGeneral, WorkingEnvironmentInstanceAndZapiOperations}
import org.slf4j.Logger

import scala.concurrent.Future

/**
 * One recoverable instance as discovery reports it; a missing instance name or working-environment
 * id is reported as an empty string.
 */
case class RecoveredWorkingEnvironmentResponse(name: String,
                                               region: String,
                                               workingEnvironmentPublicId: String,
                                               vpcName: String,
                                               vpcId: String,
                                               availabilityZone: String,
                                               subnetId: String,
                                               stackName: String,
                                               stackId: String,
                                               clusterAddress: String)

/**
 * Input to recover: clusterAddress, region, clusterCredentials and stackId go into the new Vsa,
 * and workingEnvironmentPublicId is set on the rebuilt working environment.
 */
case class RecoveredWorkingEnvironmentRequest(name: String,
                                              workingEnvironmentPublicId: String,
                                              consumerPublicId: String,
                                              region: String,
                                              vpcId: String,
                                              stackId: String,
                                              clusterAddress: String,
                                              clusterCredentials: ClusterCredentials)

/**
 * The abstract dependencies below are supplied by the implementing class.
 */
trait DiscoveryFacade extends WorkingEnvironmentInstanceAndZapiOperations
  with VsaWorkingEnvironmentGeneral with AwsInstanceOperations with AwsStackOperations {
  val workingEnvironmentDao: WorkingEnvironmentDao
  val consumerDao: ConsumerDao
  val userDao: UserDao
  val vsaDao: VsaDao
  val permissionValidator: CommonPermissionValidator
  val auditGroupFacade: AuditGroupFacade
  val logger: Logger

  /**
   * Completes with only fully resolved candidates: instances whose VPC or subnet lookup finds
   * nothing are dropped. A failure of any AWS lookup fails the whole future.
   */
  def discovery(region: String): Future[Seq[RecoveredWorkingEnvironmentResponse]] = {
    val currentUser = userDao.currentUser
    val workingEnvironments = workingEnvironmentsOfCurrentUser(None)
    val credentials = currentUser.awsCredentials
    // Public ids of the user's existing working environments, used to exclude instances that are
    // already registered.
    val existingWorkingEnvironmentPublicIds = workingEnvironments map { _.publicId }

    // Local holder for one instance's lookups; vpcName and subnet stay Options so incomplete
    // entries can be filtered out at the end.
    case class InstanceStackVpcNameSubnetIdClusterAddress(instance: Instance, stack: Stack, vpcName: Option[String], subnet: Option[Subnet], clusterAddress: String)

    /*
    This method is written in a non-blocking way by making use of Scala Futures.
      1. Filter out instances that already have a working environment
      2. Get stacks for the filtered instances
      3. Get VPCs for the filtered instances
      4. Get subnets for the filtered instances
      5. Get the cluster address for the filtered instances
     */
    val instanceStackVpcNameSubnetIdClusterAddressSeqF =
      instancesWithTagOfWorkingEnvironmentId(credentials, region)
        .flatMap(instances => Future {
          instances filterNot { instance =>
            // An instance is dropped when its WorkingEnvironmentId tag equals an existing public
            // id, e.g. tag "abc" with existing ids Seq("abc") removes it.
            existingWorkingEnvironmentPublicIds contains instance.tags.getOrElse("WorkingEnvironmentId", "")
          }
        })
        .flatMap(instances =>
          awsClient.stacks(credentials, region)
            .flatMap(stacks => Future { stacks filter { stack => validStackStatus(stack.status) } })
            .flatMap { stacks =>

              // Get instances that are actually valid and have a CfnStack
              val instancesAndValidStacks = instances flatMap { instance =>
                // Pairs each instance with every valid stack whose instanceId equals its id. An
                // instance with no such stack disappears, and one matched by two stacks yields two
                // pairs.
                for {
                  stack <- stacks
                  if stack.instanceId.getOrElse("") == instance.instanceId
                } yield (instance, stack)
              }

              // For each pair the VPC and subnet lookups start at once, so they run concurrently
              // across all instances; instance, stack and cluster address are wrapped in futures
              // only so all five combine the same way.
              val allF = for {
                (instance, stack) <- instancesAndValidStacks
              } yield {
                val instanceF = Future { instance }
                val stackF = Future { stack }
                val vpcNameF = awsClient.vpcById(credentials, region, instance.vpcId).flatMap {
                  // A VPC without a Name tag yields Some(""), which keeps the instance, whereas a
                  // VPC that cannot be found yields None, which later drops it.
                  case Some(vpc) if !vpc.tags.isDefinedAt("Name") =>
                    logger.debug(s"VPC of id ${instance.vpcId} doesn't contain tag 'Name'")
                    Future(Option(""))
                  case Some(vpc) => Future(Some(vpc.tags.getOrElse("Name", "")))
                  case None =>
                    logger.debug(s"Could not find VPC with id ${instance.vpcId}")
                    Future(None)
                }
                val subnetF = awsClient.subnet(credentials, region, instance.subnetId).flatMap {
                  case Some(subnet) => Future(Option(subnet))
                  case None =>
                    logger.debug(s"Could not locate subnet with id ${instance.subnetId}")
                    Future(None)
                }
                // A stack without a management IP gives "" instead of dropping the instance.
                val clusterAddressF = Future { stack.clusterMgmtIpAddress.getOrElse("") }

                (instanceF, stackF, vpcNameF, subnetF, clusterAddressF)
              }

              // Future.sequence turns the per-pair futures into one future of the whole list,
              // failing if any pair fails.
              Future.sequence(allF map {
                case (instanceF, stackF, vpcF, subnetF, clusterAddressF)
                => for {
                  instance <- instanceF
                  stack <- stackF
                  vpc <- vpcF
                  subnet <- subnetF
                  clusterAddress <- clusterAddressF
                } yield InstanceStackVpcNameSubnetIdClusterAddress(instance, stack, vpc, subnet, clusterAddress)
              })
            }
        )

    instanceStackVpcNameSubnetIdClusterAddressSeqF flatMap { instancesStacksVpcNamesSubnetIdsClusterAddresses =>
      Future {
        instancesStacksVpcNamesSubnetIdsClusterAddresses map {
          // Only entries with both a VPC name and a subnet produce a response; the rest map to
          // None and are removed by the final flatten.
          case InstanceStackVpcNameSubnetIdClusterAddress(instance, stack, Some(vpcName), Some(subnet), clusterAddress) =>
            Some(RecoveredWorkingEnvironmentResponse(
              instance.name.getOrElse(""),
              region,
              instance.workingEnvironmentPublicId.getOrElse(""),
              vpcName,
              instance.vpcId,
              subnet.availabilityZone,
              subnet.subnetId,
              stack.name,
              stack.id,
              clusterAddress))
          case _ => None
        }
      }
    } flatMap { seq => Future { seq.flatten } }
  }

  /**
   * Saves a new Vsa and an AVAILABLE working environment for the given consumer and the current
   * user. The DAO calls run before the future is returned, so their exceptions are thrown directly
   * rather than carried by the future.
   */
  def recover(workingEnvironmentRecoverRequest: RecoveredWorkingEnvironmentRequest): Future[String] = {
    val currentUser = userDao.currentUser
    val consumer = consumerDao.consumerByPublicId(workingEnvironmentRecoverRequest.consumerPublicId)
    // Create VSA
    val vsa = Vsa(
      clusterAddress = workingEnvironmentRecoverRequest.clusterAddress,
      region = workingEnvironmentRecoverRequest.region,
      clusterCredentials = workingEnvironmentRecoverRequest.clusterCredentials,
      stackId = workingEnvironmentRecoverRequest.stackId
    )
    // Saved before the working environment, which references this Vsa.
    vsaDao.save(vsa)

    // The second name is "svm_" plus the requested name, e.g. "prod" gives "svm_prod"; the fourth
    // argument is passed empty.
    val workingEnvironment: VsaWorkingEnvironment = WorkingEnvironment(
      workingEnvironmentRecoverRequest.name,
      s"svm_${workingEnvironmentRecoverRequest.name}",
      workingEnvironmentRecoverRequest.vpcId,
      "",
      WorkingEnvironment.AVAILABLE,
      consumer,
      vsa,
      currentUser
    )
    // Set from the request so the recovered environment keeps the id that discovery read from the
    // instance's tag.
    workingEnvironment.setPublicId(workingEnvironmentRecoverRequest.workingEnvironmentPublicId)
    handleEntityOperations(workingEnvironment, currentUser)
    val future = FSuccess
    // endAuditGroup receives the same future that recover returns.
    auditGroupFacade.endAuditGroup(future)
    future
  }
}
