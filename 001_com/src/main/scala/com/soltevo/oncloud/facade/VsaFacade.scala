/*
 * Gathers instance, stack, template and action traits into one facade for VSA working
 * environments. It looks environments up by VSA public id, starts and stops their instances,
 * reports their state and details, and checks platform-license uniqueness and run permission. Most
 * methods resolve the working environment synchronously and then chain futures. Those futures find
 * the instance behind the environment's stack and, when it is running, query the cluster through
 * zapiClient. Start and stop pass the background work to the audit group facade and return once
 * the instance id is known.
 */
package com.soltevo.oncloud.facade

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import com.soltevo.oncloud.aws.AwsStackOperations.StackParameters
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.utils.VsaTemplate
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.asup._
import com.soltevo.oncloud.aws._
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.rest.common.model.LifResponse
import com.soltevo.oncloud.rest.vsa.{CloudType, VsaResponse, VsaStateResponse}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceStates._
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits.TB
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.workingenvironment.actions.ActiveActions
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType._
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

trait VsaFacade extends VsaManager
  with SetVsaSvmPassword
  with VsaInstanceLogsKeeper
  with AwsStackOperations
  with ActiveActions
  with AwsInstanceOperations
  with VsaTemplate {

  val logger = LoggerFactory.getLogger("OnCloud")

  /**
   * Abstract collaborators that the implementing class must supply, through its constructor or its
   * own initialisers.
   */
  val userDao: UserDao
  val vsaDao: VsaDao
  val auditGroupFacade: AuditGroupFacade
  val awsFacade: AwsFacade
  val aggregateFacade: AggregateFacade

  /**
   * Succeeds with Unit when the license is free and fails with BadRequestException when any
   * existing VSA stack already carries it.
   */
  def isPlatformLicenseUnique(platformLicense: String): Future[Unit.type] = {
    platformLicense match {
      case license if license != null && !license.isEmpty =>
        // Only VSA working environments are considered, so licenses recorded on other environment
        // types are never compared.
        val workingEnvironments = workingEnvironmentDao.getAll.filter(_.workingEnvironmentType == VSA)
        val stacksFuture = awsFacade.stacksByRegion(workingEnvironments)
        // A stack without a PlatformLicense parameter counts as "", which never equals the
        // non-empty license being checked.
        stacksFuture.map(_.forall(stack => stack.parameters.getOrElse("PlatformLicense", "") != platformLicense))
          .map {
            case false => throw new BadRequestException("Platform license already in use.")
            case true => Unit
          }
      // A null or empty license skips the lookup entirely and completes as unique.
      case _ => Future(Unit)
    }
  }

  def isCloudTypeValid(cloudType: CloudType): Boolean = cloudTypes.contains(cloudType)

  /**
   * Offers a fixed catalogue filtered by the configured instanceTypes and capacityLimits. A type
   * is kept when its instance type is allowed and it is either licensed or its capacity limit is
   * allowed. For example, with only m3.xlarge and 2 TB configured, the result is m3.xlarge/2 TB
   * and the licensed m3.xlarge/50 TB.
   */
  def cloudTypes: List[CloudType] = {
    val validInstanceTypes: List[String] = instanceTypes
    val validCapacityLimits: List[Capacity] = capacityLimits
    val validCloudTypes: List[CloudType] = List(
      CloudType("m3.xlarge", Capacity(2, TB), requiresLicense = false),
      CloudType("m3.xlarge", Capacity(10, TB), requiresLicense = false),
      CloudType("m3.2xlarge", Capacity(10, TB), requiresLicense = false),
      CloudType("m3.xlarge", Capacity(50, TB), requiresLicense = true),
      CloudType("m3.2xlarge", Capacity(50, TB), requiresLicense = true)
    )

    validCloudTypes.filter(cloudType => {
      validInstanceTypes.contains(cloudType.instanceType) &&
        (cloudType.requiresLicense || validCapacityLimits.contains(cloudType.capacityLimit))
    })
  }

  /**
   * Returns the instance id future; the stop itself completes later inside the audit group.
   */
  def stopVsaInstance(vsaPublicId: String, takeSnapshots: Boolean): Future[String] = {
    logger.info(s"Received a request to stop VSA Instance $vsaPublicId")
    // Throws ResourceNotFoundException synchronously, before any future exists, when the public id
    // is unknown.
    val vsaWorkingEnvironment = workingEnvByVsaPublicId(vsaPublicId).asInstanceOf[VsaWorkingEnvironment]
    val credentials = userDao.currentUser.awsCredentials

    def stopVsaAction(instanceId: String): Future[String] = {
      // Both futures are created before the for-comprehension, so stopping and saving the console
      // log run concurrently. The result yields the id only after both succeed.
      val stopVsaFuture = stopVsa(credentials, vsaWorkingEnvironment.vsa.region, instanceId, vsaWorkingEnvironment, takeSnapshots)
      val consoleLogFuture = saveInstanceConsoleLogByInstance(credentials, vsaWorkingEnvironment.storage.region, instanceId)
      for {
        _ <- stopVsaFuture
        _ <- consoleLogFuture
      } yield instanceId
    }

    val instanceIdFuture = getVsaInstanceId(vsaWorkingEnvironment, credentials)
    // The stop chain is handed to endAuditGroup, so the returned future does not wait for the stop
    // to finish.
    auditGroupFacade.endAuditGroup(instanceIdFuture.flatMap(stopVsaAction))
    instanceIdFuture
  }

  def getVsaInstanceId(vsaWorkingEnvironment: VsaWorkingEnvironment, credentials: Messages.AwsCredentials): Future[String] = {
    for {
      // Fails the future with BadRequestException when no instance is found for the environment's
      // stack.
      instanceOpt <- instanceByStackId(credentials, vsaWorkingEnvironment.storage.region, vsaWorkingEnvironment.vsa.stackId)
      instance = instanceOpt getOrElse (throw new BadRequestException("Unable to retrieve instance - please check your Aws Credentials"))
    } yield instance.instanceId
  }

  /**
   * Works like stopVsaInstance: the returned future holds only the instance id, and the start runs
   * inside the audit group.
   */
  def startVsaInstance(vsaPublicId: String): Future[String] = {
    logger.info(s"Received a request to start VSA Instance $vsaPublicId")
    val credentials = userDao.currentUser.awsCredentials
    val workingEnvironment: WorkingEnvironment = workingEnvByVsaPublicId(vsaPublicId)
    val vsa = workingEnvironment.asInstanceOf[VsaWorkingEnvironment].vsa
    val instanceIdFuture = getVsaInstanceId(workingEnvironment.asInstanceOf[VsaWorkingEnvironment], credentials)
    auditGroupFacade.endAuditGroup(instanceIdFuture.flatMap(startAmazonInstance(credentials, vsa.region, _)))
    instanceIdFuture

  }

  /**
   * Throws ResourceNotFoundException instead of returning an empty result when no environment
   * matches.
   */
  def workingEnvByVsaPublicId(vsaPublicId: String): WorkingEnvironment = {
    workingEnvironmentDao.workingEnvironmentByVsaPublicId(vsaPublicId).
      getOrElse(throw new ResourceNotFoundException(s"Unable to find working environment with VSA public id $vsaPublicId"))
  }

  /**
   * Queries the state by stack id rather than by instance, for cases where no instance object is
   * available.
   */
  def instanceStateToVsaResponse(credentials: Messages.AwsCredentials, region: String, stackId: String, publicId: String): Future[VsaResponse] = {
    instanceState(credentials, region, stackId).flatMap {
      state => Future(VsaResponse(publicId, state.toString))
    }
  }

  /**
   * Builds full details only for a running instance and reports just the state otherwise. With no
   * instance, or when any step of the detailed path fails, it falls back to the state looked up by
   * stack id.
   */
  def vsa(vsaId: String): Future[VsaResponse] = {
    val (credentials, vsa, workingEnvironment, instanceF) = instanceStateOfVsa(vsaId)
    instanceF.flatMap {
      case Some(i) => {
        instanceState(credentials, vsa.region, i).flatMap {
          case state if state == running => populateVsaResponse(workingEnvironment, vsa, i, credentials)
          case state => Future {
            VsaResponse(vsa.publicId, state.toString)
          }
        }.recoverWith{
          // Any failure, including one from the ZAPI or stack calls in populateVsaResponse, is
          // replaced by the stack-based state response.
          case _ => instanceStateToVsaResponse(credentials, vsa.region, vsa.stackId, vsa.publicId)
        }
      }
      case None => instanceStateToVsaResponse(credentials, vsa.region, vsa.stackId, vsa.publicId)
    }
  }

  /**
   * Lighter variant of vsa that returns the state plus, for a running instance, its non-empty list
   * of active actions.
   */
  def vsaState(vsaId: String): Future[VsaStateResponse] = {
    val (credentials, vsa, workingEnvironment, instanceF) = instanceStateOfVsa(vsaId)
    instanceF.flatMap {
      case Some(i) =>
        instanceState(credentials, vsa.region, i).flatMap {
          case state if state == running =>
            currentActions(workingEnvironment.publicId).flatMap {
              activeActions =>
                Future {
                  if (activeActions.nonEmpty)
                    VsaStateResponse(state.toString, activeActions)
                  else
                    VsaStateResponse(state.toString)
                }
            }
          case diffState => Future(VsaStateResponse(diffState.toString))
        }
      case None =>
        instanceState(credentials, vsa.region, vsa.stackId).flatMap {
          state => Future(VsaStateResponse(state.toString))
        }
    }
  }

  /**
   * Uses the creator user's AWS credentials rather than the current user's. It returns the
   * environment data together with the already-started instance lookup future.
   */
  def instanceStateOfVsa(vsaId: String) = {
    val workingEnvironment = workingEnvByVsaPublicId(vsaId)
    val vsa = workingEnvironment.asInstanceOf[VsaWorkingEnvironment].vsa
    val credentials = workingEnvironment.creatorUser.awsCredentials
    (credentials, vsa, workingEnvironment, instanceByStackId(credentials, vsa.region, vsa.stackId))
  }

  /**
   * Assembles the running-VSA response from cluster system, cluster, LIF and VM-account info, plus
   * the stack, aggregates and active actions.
   */
  def populateVsaResponse(workingEnvironment: WorkingEnvironment, vsa: Vsa, instance: Messages.Instance, awsCredentials: Messages.AwsCredentials): Future[VsaResponse] = {
    val zapiCredentials = Credentials(vsa.getClusterAddress, vsa.getClusterCredentials.userName, vsa.getClusterCredentials.password)
    val systemInfoF = zapiClient.systemInfo(zapiCredentials)
    val clusterInfoF = zapiClient.clusterInfo(zapiCredentials)
    val lifsF = zapiClient.lifs(zapiCredentials, None)
    val virtualMachineInstanceInfoF = zapiClient.virtualMachineAccountIdInfo(zapiCredentials, s"${workingEnvironment.name}-01")
    val stackF = awsClient.stack(awsCredentials, vsa.region, vsa.stackId).map(_.get)
    val aggregatesF = aggregateFacade.aggregates(workingEnvironment.publicId)
    val activeActionsF = currentActions(workingEnvironment.publicId)

    // Every future above was started before this point, so the calls run in parallel and the
    // comprehension only waits for them. A failure in any one fails the whole response.
    for {
      systemInfo <- systemInfoF
      clusterInfo <- clusterInfoF
      lifs <- lifsF
      virtualMachineInstanceInfo <- virtualMachineInstanceInfoF
      stack <- stackF
      aggregates <- aggregatesF
      activeActions <- activeActionsF
    }
      yield VsaResponse(
        vsa.publicId,
        "running",
        seqAsJavaList(lifs.map(lif => LifResponse(lif.address, lif.firewallPolicy, lif.lifTypeDesc, seqAsJavaList(lif.dataProtocols.filter(protocol => protocol != "none" && protocol != "fcache"))))),
        systemInfo.serialNumber,
        systemInfo.systemId,
        clusterInfo.clusterName,
        systemInfo.systemVersion,
        virtualMachineInstanceInfo.accountId,
        instance.productCodes.map(code => (code.productCodeId, code.productCodeType)).mkString(":"),
        instance.imageId,
        "https://" + vsa.getClusterAddress + "/sysmgr/SysMgr.html",
        new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").format(new Date(stack.creationTime.toLong)),
        instance.instanceId,
        stack.parameters.getOrElse("PlatformLicense", ""), {
          // a platform license expires six months after the stack was created
          val calendar = Calendar.getInstance()
          // The stack creation time is a millisecond epoch string.
          calendar.setTime(new Date(stack.creationTime.toLong))
          // Calendar is lenient, so month overflow rolls into the next year; for example, a
          // September creation gives March of the following year.
          calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 6)
          // Without a platform license, the expiry field is an empty string.
          if (!stack.parameters.getOrElse("PlatformLicense", "").isEmpty)
            new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").format(calendar.getTime)
          else
            ""
        },
        Capacity.modelCapacity2RestCapacity(StackParameters("", "", stack.parameters.getOrElse("CapacityLimit","0").toInt, stack.parameters("PlatformLicense").nonEmpty).maxCapacity),
        instance.instanceType,
        instance.publicIpAddress,
        instance.publicDnsName,
        stack.parameters.getOrElse("EncryptRoot", "false").toBoolean,
        if (activeActions.nonEmpty) activeActions else null
      )
  }

  /**
   * Wraps each cluster's system-info result in Success or Failure, so one unreachable cluster does
   * not fail the whole sequence. Results keep the order of the input environments.
   */
  def systemInfos(workingEnvironments: Seq[WorkingEnvironment]): Future[Seq[Product with Serializable with Try[com.soltevo.oncloud.simplicator.client.zapi.Messages.SystemInfo]]] = {
    Future.sequence(workingEnvironments.map(_.asInstanceOf[VsaWorkingEnvironment].vsa)
      .map(vsa => zapiClient.systemInfo(Credentials(vsa.getClusterAddress, vsa.getClusterCredentials.userName, vsa.getClusterCredentials.password)))
      .map(f => f.map(Success(_)).recover { case e => Failure(e) }))
  }

  def saveVsa(vsa: Vsa): Unit = vsaDao.save(vsa)

  /**
   * Picks the AMI from the region, the license flag and the capacity limit, then asks AWS whether
   * the instance type may run in the subnet.
   */
  def allowedToRunInstance(credentials: Messages.AwsCredentials,
                           region: String,
                           subnetId: String,
                           instanceType: String,
                           capacityLimit: Int,
                           requiresLicense: Boolean): Future[Unit.type] = {
    val ami = amiId(region, requiresLicense, capacityLimit)
    awsClient.allowedToRunInstance(credentials, region, Messages.AllowedToRunInstanceRequest(instanceType, ami, subnetId)).map {
      res =>
        // Both a null response and a reported failureInfo fail the future with
        // NoLicenseForProductException; only an absent failureInfo succeeds.
        if (res == null) throw new NoLicenseForProductException("No license for product")
        res.failureInfo match {
          case None => Unit
          case Some(failureInfo) => throw new NoLicenseForProductException(failureInfo)
        }
    }
  }
}
