/*
 * Runs one Akka actor system inside a JBoss startup singleton and hands it the injected DAOs and
 * services as actors for auditing, cost updates, active actions and capacity state. boot builds
 * the system from a bundled JSON config, starts the actors, schedules periodic cost updates and
 * ASUP reporting, and applies any stored default proxy. shutdown stops the system and then cancels
 * those schedules. The client-service traits share the system through an abstract actorSystem var
 * that boot fills in. Each trait builds a protocol client with a JbossAuditService, which sends
 * audit records to the audit actor by its path.
 */
package com.soltevo.oncloud.akka

import javax.annotation.{PostConstruct, PreDestroy, Resource}
import javax.ejb._
import javax.sql.DataSource

import akka.actor.{ActorRef, _}
import akka.util.Timeout
import com.soltevo.oncloud.asup.{AsupConfigurator, AsupConfiguration, AsupScheduler, AsupSender}
import com.soltevo.oncloud.audit.AuditGroupDao
import com.soltevo.oncloud.audit.execution.AuditSupervisor
import com.soltevo.oncloud.capacity.CapacityStateUpdater
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.cost.{CostDao, MonthlyCostRetrievalDao, UpdateCostActor}
import com.soltevo.oncloud.facade.{AuditGroupFacade, VsaFacadeImpl, AwsFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.{AuditService, EndAuditService}
import com.soltevo.oncloud.simplicator.audit.AuditService.{RequestId, EndAuditGroup, SimplicatorAudit}
import com.soltevo.oncloud.simplicator.client.HealthClient
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.workingenvironment.actor.{CapacityStateActor, ActiveActionsActor}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.typesafe.config.{Config, ConfigFactory}
import org.slf4j.LoggerFactory
import spray.can.client.ClientConnectionSettings

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.io.Source

/*
* Entry point for connecting the spray-client with EJB's and so on JBoss.
*/

/*
 * @DependsOn("UpdateDatabaseOnStartup"): we need this annotation to specify the order of @Startup beans.
 * */
@Startup
@Singleton
@DependsOn(Array("UpdateDatabaseOnStartup"))
class AkkaJbossService extends HealthClientService with ZapiClientService with AwsClientService with NexusClientService with ActorService with AsupScheduler {

  /*
  * EJBs to be used in Actors
  * */
  @EJB
  implicit var auditGroupDao: AuditGroupDao = _

  @EJB
  implicit var configDao: ConfigDao = _

  @EJB
  implicit var consumerDao: ConsumerDao = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var vsaDao: VsaDao = _

  @EJB
  implicit var costDao: CostDao = _

  @EJB
  implicit var monthlyCostRetrievalDao: MonthlyCostRetrievalDao = _

  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @Resource
  implicit var dataSource: DataSource = _

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _

  @EJB
  implicit var zapiClientService: ZapiClientService = _

  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = _

  @EJB
  implicit var awsClientService: AwsClientService = _

  @EJB
  implicit var nexusClientService: NexusClientService = _

  @EJB
  implicit var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

  var credentials: AwsCredentials = _

  var actorSystem: ActorSystem = _

  var auditActor: ActorRef = _

  var costUpdateActor: ActorRef = _

  var costUpdateTask: Cancellable = _

  var currentActionsAuditActor: ActorRef = _

  var capacityStateUpdaterActor: ActorRef = _

  implicit var ec: ExecutionContext = _

  private val logger = LoggerFactory.getLogger("CloudManager")

  // lifecycle methods

  @PostConstruct
  def boot(): Unit = {
    logger.info("Initiating startup sequence")

    // The system name "oncloud" is part of the path that JbossAuditService selects, so renaming it
    // here sends audit records to dead letters.
    actorSystem = ActorSystem.create("oncloud", actorSystemConfig)

    // The dispatcher becomes the implicit execution context, and it must be set before
    // scheduleAsup below uses it.
    ec = actorSystem.dispatcher

    // Naming the supervisor AUDIT_SERVICE is what lets JbossAuditService reach it by
    // actorSelection without holding this ActorRef.
    auditActor = actorSystem.actorOf(AuditSupervisor.props(auditGroupDao), name = AkkaJbossService.AUDIT_SERVICE)

    costUpdateActor = actorSystem.actorOf(UpdateCostActor.props(costDao,
      monthlyCostRetrievalDao,
      userDao,
      configDao,
      workingEnvironmentDao,
      actorService,
      auditGroupFacade),
      name = "UpdateCostActor")

    // Top-level actor names must be unique within the system, because actorOf throws on a
    // duplicate name.
    currentActionsAuditActor = actorSystem.actorOf(ActiveActionsActor.props(), name = com.soltevo.oncloud.workingenvironment.actions.ActiveActions.CURRENT_ACTIONS_SERVICE)

    capacityStateUpdaterActor = actorSystem.actorOf(CapacityStateActor.props(), name = CapacityStateUpdater.CAPACITY_STATE_ACTOR_NAME)

    // This must come after costUpdateActor is created, since the schedule captures that reference
    // when it is made.
    costUpdateTask = scheduleCostUpdates

    // A fresh request id for the ASUP schedule, passed explicitly on the call below.
    implicit val requestId = AuditService.RequestId.generate

    // The body runs only when a default proxy is stored, and otherwise the proxy settings are left
    // as they are.
    configDao.defaultProxy foreach { proxy =>
      logger.info(s"Using proxy $proxy")
      ProxyServerSettings.updateProxy(proxy)
    }

    scheduleAsup()(ec, requestId)

    logger.info("CloudManager actor system is up")
    logger.debug("Spray client configuration: " + ClientConnectionSettings(actorSystem))
  }

  private def actorSystemConfig: Config =
    // Reads the classpath resource fully into a string, closing the stream through using, and
    // parses it as the actor system's only config.
    ConfigFactory parseString using(Source.fromInputStream(getClass.getResourceAsStream("/com/soltevo/oncloud/akka/application.json")))(_.mkString)

  private def scheduleCostUpdates: Cancellable = {
    // The first UpdateCosts message goes to the cost actor 30 seconds after boot, and another
    // follows every costUpdateInterval.
    actorSystem.scheduler.schedule(30 seconds, costUpdateInterval, costUpdateActor, UpdateCostActor.UpdateCosts)
  }

  // configured interval in hours, or the default when no value is stored
  private def costUpdateInterval: FiniteDuration =
    // The stored value is taken as whole hours, so a stored 6 gives 6 hours, and with no stored
    // value the default of 12 hours applies.
    configDao.valueByKey(AkkaJbossService.COST_UPDATE_INTERVAL_KEY).fold(AkkaJbossService.DEFAULT_COST_UPDATE_INTERVAL)(_.intValue hours)

  @PreDestroy
  def shutdown(): Unit = {
    logger.info("Initiating shutdown sequence")

    actorSystem.shutdown()
    // Blocks for up to one minute while the actors stop, before the scheduled tasks below are
    // cancelled.
    actorSystem.awaitTermination(1 minutes)

    costUpdateTask.cancel()

    cancelAsup()

    logger.info("CloudManager actor system is down")
  }

  override def load(): AsupConfiguration = new AsupConfig(configDao).load()

  override def asupSender(implicit requestId: RequestId): AsupSender =
    // Builds a new sender on each call, with VSA and AWS facades bound to the given request id.
    // Its ask timeout is read in seconds from noc.timeouts.default-timeout in the default loaded
    // config, not from the JSON used for the actor system.
    new AsupSender(configDao, consumerDao, dataSource, workingEnvironmentDao, new VsaFacadeImpl()(requestId, userDao, vsaDao, actorService, workingEnvironmentDao, auditGroupFacade, configDao, newFasWorkingEnvironmentDao, fasConnectionDao, consumerDao), new AwsFacadeImpl()(requestId, workingEnvironmentDao, userDao, fasConnectionDao, actorService, newFasWorkingEnvironmentDao), actorSystem)(requestId, actorService, Timeout(ConfigFactory.load().getDuration("noc.timeouts.default-timeout", SECONDS) seconds), fasConnectionDao, zapiClientService, awsClientService, nexusClientService, auditGroupFacade)

}

class AsupConfig(val configDao: ConfigDao) extends AsupConfigurator

object AkkaJbossService {
  val AUDIT_SERVICE = "OnCloudAuditSystem"

  /**
   * Request id used by the no-argument client factories below.
   */
  val NO_REQUEST_ID = RequestId("")

  val COST_UPDATE_INTERVAL_KEY = "cost_update_interval"

  /**
   * Fallback interval used when no cost_update_interval value is stored.
   */
  val DEFAULT_COST_UPDATE_INTERVAL = 12 hours
}

// health and zapi client services
@Local trait HealthClientService {
  /**
   * Implemented by AkkaJbossService's var, so the client uses whatever system boot created and
   * sees null before boot runs.
   */
  var actorSystem: ActorSystem

  def healthClient(): HealthClient = HealthClient()(actorSystem)
}

@Local trait ZapiClientService {
  var actorSystem: ActorSystem

  /**
   * The no-argument form delegates to the overload below with NO_REQUEST_ID.
   */
  def zapiClient(): ZapiProtocol = zapiClient(AkkaJbossService.NO_REQUEST_ID)

  def zapiClient(implicit reqId: RequestId): ZapiProtocol = ZapiProtocol(actorSystem, new JbossAuditService(actorSystem)(reqId))
}

@Local trait AwsClientService {

  var actorSystem: ActorSystem

  /**
   * Implicit 30-minute Timeout in scope for this trait and any class mixing it in,
   * AkkaJbossService included.
   */
  implicit val timeout = Timeout(30 minutes)

  def awsClient(): AwsProtocol = awsClient(AkkaJbossService.NO_REQUEST_ID)

  def awsClient(implicit reqId: RequestId) = AwsProtocol(actorSystem, new JbossAuditService(actorSystem)(reqId))
}

@Local trait NexusClientService {
  var actorSystem: ActorSystem

  def nexusClient(): NexusProtocol = nexusClient(AkkaJbossService.NO_REQUEST_ID)

  def nexusClient(implicit reqId: RequestId) = NexusProtocol(actorSystem, new JbossAuditService(actorSystem)(reqId))
}

/**
 * Each instance carries one request id, and it forwards records fire-and-forget to the audit
 * supervisor's fixed path under the "oncloud" system.
 */
class JbossAuditService(actorSystem: ActorSystem)(implicit val reqId: RequestId) extends AuditService with EndAuditService {

  override def doAudit(record: SimplicatorAudit): Unit = {
    actorSystem.actorSelection(s"akka://oncloud/user/${
      AkkaJbossService.AUDIT_SERVICE
    }") ! record
  }

  override def endAuditGroup(record: EndAuditGroup): Unit = {
    actorSystem.actorSelection(s"akka://oncloud/user/${
      AkkaJbossService.AUDIT_SERVICE
    }") ! record
  }

  /**
   * Exposes the constructor's reqId as the AuditService requestId.
   */
  override val requestId = reqId

}

/**
 * Local view that exposes only the shared actor system. It is injected into AkkaJbossService as
 * actorService and passed on to actors and facades.
 */
@Local trait ActorService {
  var actorSystem: ActorSystem

}
