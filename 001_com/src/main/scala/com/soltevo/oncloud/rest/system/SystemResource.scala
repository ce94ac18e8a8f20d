/*
 * Serves the /system REST endpoints for ASUP bundles, the ASUP configuration, database backup and
 * restore, patch deployment and client log storage. Each handler wraps the request id header in a
 * RequestId and calls asupService, which builds a new ResourceAsupService from the injected DAOs
 * and facades. Long-running work returns futures on the actor system dispatcher, and AsyncUtils
 * uses them to resume the suspended AsyncResponse. Uploads pass through FileUploader, which writes
 * multipart parts into a temp directory that the caller deletes afterwards. AsupService and
 * AsupServiceWithRestore combine the behaviour traits that ResourceAsupService completes.
 */
package com.soltevo.oncloud.rest.system

import java.io._

import javax.annotation.Resource
import javax.ejb.{EJB, Local, Stateless, TransactionManagement, TransactionManagementType}
import javax.servlet.http.HttpServletRequest
import javax.sql.DataSource
import javax.transaction.UserTransaction
import javax.ws.rs.{Consumes, GET, HeaderParam, POST, PUT, Path}
import javax.ws.rs.core.Context
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{MediaType, NewCookie, Response}

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.akka.{ActorService, AwsClientService, NexusClientService, ZapiClientService}
import com.soltevo.oncloud.asup._
import com.soltevo.oncloud.audit._
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.{AuditGroupFacade, AwsFacade, AwsFacadeImpl, FasConnectionFacade, VsaFacade, VsaFacadeImpl}
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.AboutBuild
import com.soltevo.oncloud.rest.AsyncUtils.asyncHandle
import com.soltevo.oncloud.rest.fasconnection.model.FasConnectionResponse
import com.soltevo.oncloud.rest.system.model.ClientLogRequest
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.DatabaseUpdater
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.common.utils.FileUtils._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.typesafe.config.ConfigFactory
import com.wordnik.swagger.annotations.ApiParam
import org.apache.commons.io.IOUtils
import org.apache.commons.io.{FileUtils => CommonsFileUtils}
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.jboss.resteasy.plugins.providers.multipart.{InputPart, MultipartFormDataInput}
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}


/**
 * Bean-managed transactions mean the container opens none around these methods, so currentUser has
 * to begin and commit its own through tx.
 */
@Path("/system")
@Stateless
@Secured
@TransactionManagement(TransactionManagementType.BEAN)
class SystemResource {

  private val logger = LoggerFactory.getLogger("SystemResource")


  @Resource
  var dataSource: DataSource = _

  @Resource
  var tx: UserTransaction = _

  @EJB
  implicit var configDao: ConfigDao = _

  @EJB
  implicit var consumerDao: ConsumerDao = _

  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var roleDao: RoleDao = _

  @EJB
  implicit var vsaDao: VsaDao = _

  @EJB
  implicit var weDao: WorkingEnvironmentDao = _

  @EJB
  var asupScheduler: AsupScheduler = _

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

  /**
   * Lazy because actorService is injected after construction, so reading it during construction
   * would dereference null.
   */
  implicit lazy val ec = actorService.actorSystem.dispatcher
  implicit lazy val as = actorService.actorSystem

  /**
   * Builds a new facade on each call, passing the request id and the injected services explicitly.
   */
  def fasConnection(implicit requestId: RequestId) = new FasConnectionFacade()(requestId, actorService, fasConnectionDao, zapiClientService, awsClientService, nexusClientService, auditGroupFacade)
  /**
   * Builds a new service on each call, so sendAsup, which calls this three times, works with three
   * separate instances that share the same DAOs and data source.
   */
  def asupService(implicit requestId: RequestId): AsupServiceWithRestore = new ResourceAsupService(configDao, new VsaFacadeImpl()(requestId, userDao, vsaDao, actorService, weDao, auditGroupFacade, configDao, newFasWorkingEnvironmentDao, fasConnectionDao, consumerDao), new AwsFacadeImpl()(requestId, weDao, userDao, fasConnectionDao, actorService, newFasWorkingEnvironmentDao), dataSource, as, fasConnection)(requestId, consumerDao, userDao, roleDao, weDao, actorService)

  /**
   * Supplies true to any implicit Boolean parameter required by calls made inside this class.
   */
  implicit val userTriggered = true

  /**
   * Runs f once and turns the file into an octet-stream attachment named after the file. It also
   * sets a cookie whose name and value both equal cookie, with path "/", version 1 and a max age
   * of 600 seconds.
   */
  private def download(f: () => Future[File], cookie: String, ar: AsyncResponse)(implicit ec: ExecutionContext): Future[Response] = {
    val fileFuture: Future[File] = f()
    val downloadFuture = fileFuture.map { case asupFile =>
      val stream = new FileInputStream(asupFile)
      Response.ok(stream).`type`(MediaType.APPLICATION_OCTET_STREAM_TYPE)
        .header("Content-Disposition", s"attachment;filename=${asupFile.getName}")
        .cookie(new NewCookie(cookie, cookie, "/", null, 1, null, 600, null, false, false))
        .build()
    }

    // Runs on success or failure and deletes the file's whole parent directory, so f must produce
    // a file that sits in a directory of its own. If fileFuture failed, foreach has nothing to
    // delete.
    AsyncUtils.asyncHandleAndThen(downloadFuture, ar).andThen {
      case _ => fileFuture.foreach {
        ff => recursiveDelete(ff.getParentFile)
      }
    }
  }

  @Path("/asup")
  @GET
  @RequiresPermissions(Array("asup:*"))
  @AuditOptedIn
  def downloadAsupFile(@Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse, @HeaderParam("OnCloud-Request-Id") requestIdString: String): Unit = {
    implicit val requestId = RequestId(requestIdString)
    // The audit group is ended with the outcome of the download future.
    auditGroupFacade.endAuditGroup(download(() => asupService.asupFile(), "OnCloud-Asup-Finished", ar))
  }

  @Path("/asup")
  @POST
  @RequiresPermissions(Array("asup:*"))
  def sendAsup(@Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    // The key is read in whole seconds each time the endpoint is called.
    implicit val timeout = Timeout(ConfigFactory.load().getDuration("noc.timeouts.default-timeout", SECONDS) seconds)
    AsyncUtils.asyncHandle(asupService.sendAndDelete(asupService.asupFile, asupService.load.url), ar)
  }

  @Path("/asup/configuration")
  @PUT
  @RequiresPermissions(Array("asup:*"))
  def saveAsupConfiguration(asupConfiguration: AsupConfiguration, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    // The configuration is saved before rescheduling, so the scheduler reads the new settings.
    asupService.save(asupConfiguration)
    asupScheduler.rescheduleAsup()
  }

  @Path("/asup/configuration")
  @GET
  @RequiresPermissions(Array("asup:*"))
  def asupConfiguration(@HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    asupService.load
  }

  @Path("/backup")
  @GET
  @RequiresPermissions(Array("backup-restore:*"))
  @AuditOptedIn
  def backupDatabase(@Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    auditGroupFacade.endAuditGroup(download(() => asupService.backupDb(true), "OnCloud-Backup-Finished", ar))
  }

  @Path("/restore")
  @POST
  @Consumes(Array("multipart/form-data"))
  @RequiresPermissions(Array("backup-restore:*"))
  def restoreDatabase(input: MultipartFormDataInput, @HeaderParam("filename") filename: String,@Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    logger.info(s"Restoring Cloud Manager database from $filename")
    // The user is read before the restore, and that record is what saveUser writes back after the
    // restore.
    val user = currentUser()
    val uploadedFile = asupService.uploadedFile(input, "backup", Some(filename))
    // Steps run in order: restore, then save the user, then reapply the default proxy, or "" when
    // none is set. A failure skips the remaining steps, and the result is the Int from
    // restoreBackup.
    val restoreFuture = for {
      result <- asupService.restoreBackup(uploadedFile)
      _ <- asupService.saveUser(user)
      _ <- Future {ProxyServerSettings.updateProxy(configDao.defaultProxy.getOrElse(""))}
    } yield result

    // Both branches delete the upload directory and audit the same future, which has already
    // completed by then. This cleanup is not ordered against the response sent by asyncHandle.
    restoreFuture.onComplete {
      case Success(result) =>
        logger.info(s"Successfully restored Cloud Manager database from $filename")
        recursiveDelete(uploadedFile.getParentFile)
        auditRestore(restoreFuture, user)
      case Failure(t) =>
        logger.error(s"Restoring Cloud Manager database failed ${t.getMessage}")
        recursiveDelete(uploadedFile.getParentFile)
        auditRestore(restoreFuture, user)
    }
    asyncHandle(restoreFuture, ar)
  }

  /**
   * Opens an audit group with status Received for the given user, then closes it with the restore
   * future's outcome.
   */
  def auditRestore(restoreFuture: Future[Int], user: User)(implicit requestId: RequestId) = {
    val auditGroup = AuditGroup(requestId.id, "Restore Database", AuditActionStatus.Received, user.publicId, null, null, null)
    auditGroup.userName = user.fullName
    auditGroupFacade.startAuditGroup(auditGroup)
    auditGroupFacade.endAuditGroup(restoreFuture)
  }

  // loads the current user inside a bean-managed transaction
  def currentUser() = {
    tx.begin()
    val user = userDao.currentUser
    tx.commit()
    user
  }

  @Path("/patch")
  @POST
  @Consumes(Array("multipart/form-data"))
  @RequiresPermissions(Array("patch:*"))
  def deployPatch(input: MultipartFormDataInput, @HeaderParam("filename") filename: String, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    // No header name is passed here, so the file name comes from the "filename" form field.
    val patchFile = new PatchFileUploader().uploadedFile(input, "patch")
    val patchFileName = patchFile.getName
    logger.info(s"Deploying patch $patchFileName to ${deployDirectory}")
    // Files are removed by prefix, so a patch named x.war also removes x.war.failed before the
    // move.
    deployDirectory.listFiles().filter(_.getName.startsWith(patchFileName)).foreach(_.delete())
    // Passing true creates the deploy directory if it is missing.
    CommonsFileUtils.moveFileToDirectory(patchFile, deployDirectory, true)
    recursiveDelete(patchFile.getParentFile)
    Response.noContent().build()
  }

  @Path("/client-logs")
  @POST
  @Consumes(Array(MediaType.APPLICATION_JSON))
  def saveClientLogs(logRequests: java.util.List[ClientLogRequest], @Context req: HttpServletRequest, @Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse, @HeaderParam("OnCloud-Request-Id") requestIdString: String) = {
    implicit val requestId = RequestId(requestIdString)
    // The forwarded header is used unchanged, possibly as a comma-separated list, and the socket
    // address is used only when the header is absent.
    val ip = Option(req.getHeader("X-Forwarded-For")).getOrElse(req.getRemoteAddr)
    // getSession creates a session when none exists, so a session id is always available.
    AsyncUtils.asyncHandle(asupService.saveClientLogs(logRequests.toList, req.getSession.getId, ip), ar)
  }

}

class PatchFileUploader extends FileUploader {
  /**
   * Gives patch uploads their own logger, named "patch".
   */
  override val logger: Logger = LoggerFactory.getLogger("patch")
}

@Local
trait FileUploader {
  val logger: Logger

  /**
   * Writes the parts stored under multiPartKey into one file, in order, and returns that file. The
   * name comes from headerFileName when present, otherwise from the first "filename" form part. A
   * missing name or key throws IllegalArgumentException.
   */
  def uploadedFile(input: MultipartFormDataInput, multiPartKey: String, headerFileName: Option[String] = None) = {
    val uploadForm = input.getFormDataMap

    def writeFile(inputPart: InputPart, outFile: OutputStream) = {
      // Each part's body is read fully into memory before it is written.
      val inputStream = inputPart.getBody(classOf[InputStream], null)
      val bytes = IOUtils.toByteArray(inputStream)
      outFile.write(bytes)
      outFile.flush()
    }

    val filename = headerFileName getOrElse {
      Option(uploadForm.get("filename")).getOrElse {
        throw new IllegalArgumentException(s"The 'filename' attribute is missing")
      }.get(0).getBodyAsString
    }
    val parts = Option(uploadForm.get(multiPartKey)).getOrElse(throw new IllegalArgumentException(s"The multi part key $multiPartKey is missing"))
    // only the last path element is used so the file stays inside a temp directory of its own,
    // which the restore and the patch delete afterwards
    val uploadDirectory = createTempDir()
    logger.info(s"Uploading file $filename to ${uploadDirectory.getAbsolutePath}")
    // For example, a name of "../../x.sql" becomes "x.sql".
    val tempFile = new File(uploadDirectory, new File(filename).getName)
    tempFile.delete()
    // using closes the output stream even if a write throws.
    using(new FileOutputStream(tempFile)) { outFile =>
      parts.foreach(writeFile(_, outFile))
    }
    tempFile
  }
}

/**
 * Completes the trait stack by supplying its collaborators through constructor parameters, with
 * the request id and DAOs supplied implicitly.
 */
class ResourceAsupService(val configDao: ConfigDao, val vsaFacade: VsaFacade, val awsFacade: AwsFacade, var dataSource: DataSource, val actorSystem: ActorSystem, val fasConnectionFacade: FasConnectionFacade)(implicit val requestId: RequestId, val consumerDao: ConsumerDao, val userDao: UserDao, val roleDao: RoleDao, val workingEnvironmentDao: WorkingEnvironmentDao, val actorService: ActorService) extends AsupServiceWithRestore  {

  /**
   * The logger is named asup-<id>, or plain asup when the request id is null.
   */
  val logger = LoggerFactory.getLogger(s"asup${loggerName(requestId)}")

  private def loggerName(requestId: RequestId) = {
    // Option turns a null id into an empty suffix.
    Option(requestId.id).map("-" + _).getOrElse("")
  }

  override def fasConnections(): Future[Seq[FasConnectionResponse]] = fasConnectionFacade.fasConnections()

  /**
   * Futures created by the mixed-in traits run on the actor system dispatcher.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher
}

/**
 * Combines the ASUP packing, sending, dumping, restore and log traits into one service type.
 */
trait AsupService extends AsupPacker with AboutBuild with SevenZipPackager with XHeaderFile with MySqlDumper with AsupHttpSender with DatabaseUpdater with AsupVsaInfoCollector with MysqlRestorer with AsupConfigurator with FileUploader with ServerLogs  with VsaInstanceLogsKeeper with NpsInfoCollector

/**
 * Adds backup restore and client log storage, the two capabilities SystemResource needs beyond
 * AsupService.
 */
trait AsupServiceWithRestore extends AsupService with BackupRestorer with ClientLogsKeeper
