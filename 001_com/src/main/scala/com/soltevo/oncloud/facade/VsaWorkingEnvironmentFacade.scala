/*
 * Creates, deletes and lists VSA working environments on AWS, and keeps their stored status and
 * audit groups in step with the asynchronous AWS and ZAPI work. The trait
 * VsaWorkingEnvironmentFacade composes manager, instance, backup, action and proxy traits. It
 * leaves its DAOs, facades and logger abstract; VsaWorkingEnvironmentFacadeImpl supplies them,
 * along with the actor system, execution context and request id that every Future here runs on.
 * Creation and deletion return an ExtendedWorkingEnvironment at once while the cloud work
 * continues in futures. Each of those futures ends the request's audit group as success or
 * failure, and on success it moves the stored entity to its next status. Listing enriches each
 * stored VSA entity with live stack, capacity, instance and action data, unless only local data is
 * requested.
 */
package com.soltevo.oncloud.facade

import akka.actor.{ActorSystem, Scheduler}
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.capacity.{CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.exception.{DeleteResourceNotAllowedException, ResourceNotFoundException}
import com.soltevo.oncloud.common.{CommonPermissionValidator, CommonValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.vsa.CloudType
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, InstanceStates, KeyPair, Stack}
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.storage.execution.{CreateVolume, CreateVolumeImpl, StorageRequest}
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.WorkingEnvironmentInstanceAndZapiOperations
import com.soltevo.oncloud.workingenvironment.actions.ActiveActions
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager.AwsCredentialsWithRegion
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AsupModifyProxyUrlRequest
import com.soltevo.oncloud.zapi.ZapiClient
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.Seq
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Input to createVsaWorkingEnvironment. It carries the SVM password in clear, so the creation log
 * masks that field with copy before printing the request.
 */
case class CreateVsaWorkingEnvironmentRequest(workingEnvironment: VsaWorkingEnvironment,
                                              requestId: String,
                                              svmUserName: String,
                                              svmPassword: String,
                                              vpcId: String,
                                              volumeRequest: Option[StorageRequest],
                                              cloudType: CloudType,
                                              subnetId: String,
                                              platformLicense: String,
                                              keyPair: Option[KeyPair],
                                              encryptVolume: Boolean,
                                              securityGroupId: Option[String])

/**
 * Result shape shared by create, delete and list. The defaults (zero GB, no instances, null
 * actions, empty instance state) are what callers get when live data is skipped or not yet known;
 * activeActions is null rather than empty when there are no actions.
 */
case class ExtendedWorkingEnvironment(workingEnvironment: WorkingEnvironment,
                                      reservedSize: Capacity = Capacity(0, capacityUnits.GB),
                                      instancesCount: Int = 0,
                                      activeActions: Seq[String] = null,
                                      encryptVolume: Boolean = false,
                                      instanceState: String = "")

case class RecoveredWorkingEnvironment(
                                      name: String,
                                      region: String,
                                      vpcName: String,
                                      vpcId: String,
                                      subnetId: String,
                                      stackName: String,
                                      stackId: String,
                                      clusterIp: String
                                      )

trait VsaWorkingEnvironmentFacade extends VsaManager
  with WorkingEnvironmentInstanceAndZapiOperations
  with VsaWorkingEnvironmentGeneral
  with AwsInstanceOperations
  with OffboxBackup
  with ActiveActions
  with AsupProxySetter {

  /**
   * Abstract dependencies that the implementing class must provide as vals; the methods below
   * reach the database and AWS only through these.
   */
  val workingEnvironmentDao: WorkingEnvironmentDao
  val consumerDao: ConsumerDao
  val awsFacade: AwsFacade
  val userDao: UserDao
  val vsaDao: VsaDao
  val permissionValidator: CommonPermissionValidator
  val vsaFacade: VsaFacade

  val logger: Logger

  /**
   * Validation failures and an unknown cloud type throw synchronously, before any Future exists.
   * Otherwise the returned Future completes once the instance-run check and the license-uniqueness
   * check pass. It holds a zero-capacity snapshot, while the VSA and support-instance creation
   * keeps running in the background.
   */
  def createVsaWorkingEnvironment(request: CreateVsaWorkingEnvironmentRequest): Future[ExtendedWorkingEnvironment] = {
    def createSupportInstance(currentUser: User) = {
      val workingEnvironment = request.workingEnvironment
      workingEnvironment.creatorUser = currentUser
      // The storage row and entity are persisted before any AWS call, so the environment is
      // visible even if provisioning later fails.
      vsaDao.save(workingEnvironment.storage)

      handleEntityOperations(workingEnvironment, currentUser)

      val supportInstanceF = vpcById(new AwsCredentialsWithRegion(currentUser.awsCredentials, workingEnvironment.storage.region), request.workingEnvironment.vpcId) flatMap { vpc =>
        this.supportInstance(currentUser.awsCredentials, request.workingEnvironment, request.keyPair, request.subnetId, vpc)
      }

      val vsaF = createVsa(currentUser.awsCredentials, request)

      // Offbox backup runs only after both the VSA and the support stack succeed, and the ASUP
      // proxy is set after backup. Any failure in the chain skips the later steps.
      val f = for {
        workingEnvironment <- vsaF
        supportStack <- supportInstanceF
        offboxBackup <- configureOffboxBackup(supportStack, workingEnvironment.credentials, workingEnvironment.vpcId)
        asupInt <- setAsupProxyUrl(workingEnvironment)
      } yield workingEnvironment

      // Ends the audit group for this request. Only success marks the entity AVAILABLE; on failure
      // the stored status is left unchanged here.
      f.onComplete {
        case Success(result) =>
          auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
          onWorkingEnvironmentStatusChange(workingEnvironment, WorkingEnvironment.AVAILABLE , svmRemoved= false)
        case Failure(t) =>
          auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
      }
      ExtendedWorkingEnvironment(workingEnvironment, Capacity(0, capacityUnits.GB), 0)
    }

    logger.info(s"creating VSA with request ${request.copy(svmPassword = "*****")}")
    // Order matters: user name, then password (which is checked against the user name), then cloud
    // type. Each check throws on the first failure.
    CommonValidator.validateVsaSvmUserName(request.svmUserName)
    CommonValidator.validateSvmUserPassword(request.svmUserName, request.svmPassword)
    if (vsaFacade.isCloudTypeValid(request.cloudType)) {
      val currentUser: User = userDao.currentUser
      // The capacity limit is truncated to Int. The license-uniqueness check runs only after this
      // Future succeeds, and its failure propagates as the returned Future's failure.
      vsaFacade.allowedToRunInstance(currentUser.awsCredentials,
        request.workingEnvironment.region,
        request.subnetId,
        request.cloudType.instanceType,
        request.cloudType.capacityLimit.size.toInt,
        request.cloudType.requiresLicense) flatMap {
        unit => vsaFacade.isPlatformLicenseUnique(request.platformLicense) map {
          unit => createSupportInstance(currentUser)
        }
      }
    }
    else
      throw new BadRequestException("Illegal cloud type chosen.")
  }

  /**
   * Loads the entity by public id, checks the delete permission against its consumer, then
   * branches on status. FAILED and ROLL_BACK_FAILED only drop the database record. AVAILABLE
   * starts the AWS teardown. Any other status throws.
   */
  def deleteWorkingEnvironment(workingEnvironmentId: String): ExtendedWorkingEnvironment = {
    val workingEnvironmentConsumerId: String = workingEnvironmentByPubId(workingEnvironmentId).consumer.publicId
    permissionValidator.checkPermissions("we", "delete", workingEnvironmentConsumerId, Option(workingEnvironmentId))
    val workingEnvironment: VsaWorkingEnvironment = workingEnvironmentByPubId(workingEnvironmentId).asInstanceOf[VsaWorkingEnvironment]
    // No AWS resources are touched for these statuses. The audit group is closed as success and
    // the record removed synchronously.
    if (workingEnvironment.status == WorkingEnvironment.FAILED.toString) {
      auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
      workingEnvironmentDao.removeByPublicId(workingEnvironment.publicId)
    }
    else if (workingEnvironment.status == WorkingEnvironment.ROLL_BACK_FAILED.toString) {
      auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
      workingEnvironmentDao.removeByPublicId(workingEnvironment.publicId)
    }
    else if (workingEnvironment.status != WorkingEnvironment.AVAILABLE.getName)
      throw new DeleteResourceNotAllowedException(s"Delete working environment with id $workingEnvironmentId not allowed")
    else {
      val currentUserCredentials: AwsCredentials = userDao.currentUser.awsCredentials
      // The future from this map is not awaited, so the method returns before the instance lookup
      // or the delete finishes. A failed lookup ends the audit group as failed; the delete ends it
      // itself.
      instanceByStackId(workingEnvironment.creatorUser.awsCredentials, workingEnvironment.vsa.region, workingEnvironment.vsa.stackId) andThen {
        case Failure(t) => auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
      } map {
        instance =>
          // If no instance exists for the stack, nothing is left in AWS, so only the record is
          // removed. If one exists, the entity is saved as DELETING before the asynchronous
          // teardown begins.
          instance.fold {
            Future {
              auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
              workingEnvironmentDao.removeByPublicId(workingEnvironment.publicId)
            }
          } { _ =>
            onWorkingEnvironmentStatusChange(workingEnvironment, WorkingEnvironment.DELETING , svmRemoved = false)
            deleteVsaWorkingEnvironment(workingEnvironment, currentUserCredentials) map { _ => }
          }
      }
    }
    // Built from the entity loaded before deletion, so it reflects the pre-delete state; in the
    // AVAILABLE case the status may already read DELETING if the lookup finished first.
    ExtendedWorkingEnvironment(workingEnvironment, Capacity(0, capacityUnits.GB), 0)
  }

  /**
   * Returns one entry per VSA environment of the current user for the given consumer, in input
   * order, because Future.traverse keeps order. Any failing enrichment fails the whole Future.
   */
  def vsaWorkingEnvironments(consumerPublicId: String, localDataOnly: Boolean = false): Future[Seq[ExtendedWorkingEnvironment]] = {
    val workingEnvironments = workingEnvironmentsOfCurrentUser(Option(consumerPublicId))
    val filteredWorkingEnvironments = workingEnvironments.filter(_.workingEnvironmentType == WorkingEnvironmentType.VSA)

    Future.traverse(filteredWorkingEnvironments) { workingEnvironment =>
      (localDataOnly, workingEnvironment.status) match {
        case (false, status) if status != WorkingEnvironment.ROLL_BACK_FAILED.toString =>
          val credentials = workingEnvironment.creatorUser.awsCredentials
          // The stack lookup is started before the for-comprehension so it overlaps the cluster
          // check. The remaining lookups run one after another.
          val stackFuture = stack(credentials, workingEnvironment.storage.region, workingEnvironment.name)

          for {
            isClusterAvailable <- isClusterAvailable(workingEnvironment)
            stack <- stackFuture
            capacity <- calculateWorkingEnvironment(createCredential(workingEnvironment.storage), workingEnvironment.svmName, isClusterAvailable)
            instancesCount <- instancesSizeByVpcId(credentials, workingEnvironment.status, workingEnvironment.storage.region, workingEnvironment.vpcId, workingEnvironment.creatorUser)
            actionsList <- currentActions(workingEnvironment.publicId)
            instanceStateResult <- instanceStateWithStack(workingEnvironment, credentials, stack)
          } yield {
            ExtendedWorkingEnvironment(
              workingEnvironment,
              Capacity.modelCapacity2RestCapacity(capacity),
              instancesCount,
              if (actionsList.nonEmpty) actionsList else null,
              volumeEncryption(stack),
              instanceStateResult.toString)
          }
        case _ => Future(ExtendedWorkingEnvironment(workingEnvironment))
      }
    }
  }

  /**
   * Without a stack there is nothing to query, so the state is reported as not-found instead of
   * calling AWS.
   */
  private def instanceStateWithStack(workingEnvironment: WorkingEnvironment, credentials: AwsCredentials, stack: Option[Stack]): Future[InstanceStates.InstanceState] = {
    if (stack.isEmpty) Future(InstanceStates.`not-found`)
    else vsaFacade.instanceState(credentials, workingEnvironment.storage.region, stack.get.id)
  }

  /**
   * Reads the stack's EncryptRoot parameter. A missing stack or missing parameter counts as
   * unencrypted. A value other than true or false (case-insensitive) makes toBoolean throw.
   */
  private def volumeEncryption(stack: Option[Stack]): Boolean = {
    if (stack == None) false
    else stack.get.parameters.getOrElse("EncryptRoot", "false").toBoolean
  }

  /**
   * With svmRemoved the record is deleted outright; otherwise the status name is written and the
   * entity saved. The in-memory object is mutated either way, so callers holding it see the new
   * status.
   */
  def onWorkingEnvironmentStatusChange(workingEnvironment: WorkingEnvironment, status: WorkingEnvironmentStatus , svmRemoved:Boolean) = {
    if (svmRemoved) {
      workingEnvironmentDao.removeByPublicId(workingEnvironment.publicId)
    }
    else {
      workingEnvironment.status = status.getName
      workingEnvironmentDao.save(workingEnvironment)
    }
  }

  /**
   * Throws ResourceNotFoundException for an unknown id, so callers never get an empty result.
   */
  def workingEnvironmentByPubId(workingEnvironmentPublicId: String):WorkingEnvironment =
    workingEnvironmentDao.getByPublicId(workingEnvironmentPublicId).getOrElse(throw new ResourceNotFoundException(
      s"Unable to find working environment with id $workingEnvironmentPublicId"))

}

/**
 * requestId is implicit so that audit calls and the logger name are tied to one request; one
 * instance is meant to serve that request.
 */
class VsaWorkingEnvironmentFacadeImpl(implicit val requestId: RequestId,
                                      val workingEnvironmentDao: WorkingEnvironmentDao,
                                      val consumerDao: ConsumerDao,
                                      val userDao: UserDao,
                                      val fasConnectionDao: FasConnectionDao,
                                      val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao,
                                      val vsaDao: VsaDao,
                                      val configDao: ConfigDao,
                                      val actorService: ActorService,
                                      val auditGroupFacade: AuditGroupFacade
                                     ) extends VsaWorkingEnvironmentFacade {

  override implicit def actorSystem: ActorSystem = actorService.actorSystem
  /**
   * All futures in the facade run on the actor system's dispatcher, so they share its thread pool.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher
  implicit def scheduler: Scheduler = actorSystem.scheduler
  implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator
  implicit val vsaFacade: VsaFacade = new VsaFacadeImpl
  implicit val awsFacade: AwsFacade = new AwsFacadeImpl
  implicit val aggregateFacade: AggregateFacade = new AggregateFacadeImpl
  val logger: Logger = LoggerFactory.getLogger(s"VsaWorkingEnvironment-$requestId")
  override val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorService)
  /**
   * Lazy, so the volume creator is only built if a code path first asks for it.
   */
  lazy val volumeCreator: CreateVolume = new CreateVolumeImpl()
}

/**
 * Points ONTAP AutoSupport at the configured default proxy server, if there is one.
 */
trait AsupProxySetter extends ZapiClient{

  def setAsupProxyUrl(workingEnvironment: VsaWorkingEnvironment): Future[Any] = {
    ProxyServerSettings.defaultProxy.map {
      uri =>
        zapiClient.setAutoSupportProxy(workingEnvironment.credentials,
          AsupModifyProxyUrlRequest(s"${workingEnvironment.name}-01", s"${uri.getHost}:${uri.getPort}"))
    }.getOrElse(Future.successful(""))
  }
}
