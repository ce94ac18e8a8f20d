/*
 * Serves the /config REST endpoints. It reads and changes the process-wide SimplicatorSettings,
 * reads and writes stored configuration values through ConfigDao, sets the default proxy and
 * reports build information. Each Simplicator endpoint that changes settings applies its changes
 * first and then hands the suspended AsyncResponse to currentSimplicatorConfig. That method pairs
 * a snapshot of the settings with an asynchronously fetched health status. Build information comes
 * from the AboutBuild trait, which combines JAR manifest attributes with values from the database.
 */
package com.soltevo.oncloud.rest

import javax.ejb.{ApplicationException, EJB, Stateless}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.akka.{ActorService, HealthClientService}
import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.utils.ProxyUrlValidator
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.Statuses.Status
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.simplicator.server.debug._
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}
import org.apache.commons.lang.StringUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.jboss.vfs.{VFS, VFSUtils}
import spray.http.Uri

import scala.concurrent.ExecutionContext

/**
  * Resource to handle Simplicator settings and general configuration
  */
@Api(value = "/config", description = "OnCloud Configuration")
@Path("/config")
@Produces(Array("application/json"))
@Consumes(Array("application/json"))
@Stateless
@Secured
class ConfigResource {

  import ConfigResource._
  import AsyncUtils._

  @EJB
  var healthClientService: HealthClientService = _
  /**
   * Marked implicit so that methods taking an implicit ConfigDao, such as aboutKuki, receive the
   * injected DAO without it being passed explicitly.
   */
  @EJB
  implicit var configDao: ConfigDao = _
  @EJB
  implicit var actorService: ActorService = _

  /**
   * Evaluated on every use, so actorService must already be injected; the status future in
   * currentSimplicatorConfig is mapped on this dispatcher.
   */
  implicit def ec: ExecutionContext = actorService.actorSystem.dispatcher

  /**
   * Builds a new AboutKukiImpl on each call, bound to whichever ConfigDao is in implicit scope.
   */
  def aboutKuki(implicit configDao: ConfigDao): AboutKuki = new AboutKukiImpl

  def proxyValidator: ProxyUrlValidator = new ProxyUrlValidator {}

  @PUT
  @Path("/simplicator")
  @ApiOperation(value = "Sets the current simplicator URI", response = classOf[ConfigResponse])
  @RequiresPermissions(Array("config:set:simplicator"))
  def setSimplicatorConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse, request: ConfigRequest) {
    // StringUtils.isNotEmpty is false for both null and "", so an absent uri leaves the current
    // Simplicator URI untouched.
    if (StringUtils.isNotEmpty(request.uri)) {
      SimplicatorSettings.withSimplicatorUri(Uri(request.uri))
    }

    // The level is recorded in the settings and then applied to DebugLogger, so the stored value
    // and the live logger agree.
    if (StringUtils.isNotEmpty(request.debugLogLevel)) {
      SimplicatorSettings.withDebugLogLevel(request.debugLogLevel)
      setDebugLogLevel(request.debugLogLevel)
    }

    // A positive value sets the interval. Exactly 0 matches neither branch and leaves the interval
    // unchanged.
    if (request.pollingIntervalSeconds > 0) {
      SimplicatorSettings.withMonitorInterval(request.pollingIntervalSeconds)
    }

    // A negative value, such as -1, sets the interval to 0L.
    if (request.pollingIntervalSeconds < 0) {
      SimplicatorSettings.withMonitorInterval(0L)
    }

    // Responds through the same path as the GET endpoint, so the caller sees the settings as they
    // now stand.
    currentSimplicatorConfig(ar)
  }

  @GET
  @Path("/simplicator")
  @ApiOperation(value = "Returns the current simplicator URI and status", response = classOf[ConfigResponse])
  @RequiresPermissions(Array("config:get:simplicator"))
  def currentSimplicatorConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    // Taken once, so the response describes the same snapshot that was passed to the status query.
    val settings = SimplicatorSettings()
    asyncHandle(
      for {
        status <- healthClientService.healthClient.status(settings)
      } yield ConfigResponse(settings, status),
      ar
    )
  }

  @POST
  @Path("/simplicator/reset")
  @ApiOperation(value = "Resets to the default simplicator URI", response = classOf[ConfigResponse])
  @RequiresPermissions(Array("config:set:simplicator"))
  def resetSimplicatorConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    // The logger is switched off alongside the settings reset so that the live logger matches the
    // defaults.
    SimplicatorSettings.reset()
    DebugLogger.off()
    currentSimplicatorConfig(ar)
  }

  @GET
  @Path("/about")
  @ApiOperation(value = "Returns server version build number and time", response = classOf[About])
  @ExcludeAuthentication
  def getAbout: About = {
    aboutKuki.about()
  }

  @GET
  @Path("/values/{config_key}")
  @ApiOperation(value = "Returns a configuration value", response = classOf[ConfigValue])
  @RequiresPermissions(Array("configuration:*"))
  def configValue(@PathParam("config_key") @ApiParam(value = "Configuration key", required = true) configKey: String) =
    // If the key is missing, the lookup yields None and the endpoint throws
    // ResourceNotFoundException.
    configDao.valueByKey(configKey).map(c => ConfigValue(configKey, c.configValue))
      .getOrElse(throw new ResourceNotFoundException(s"Config key $configKey not found in configuration"))

  @PUT
  @Path("/values/{config_key}")
  @ApiOperation(value = "Sets a configuration value", response = classOf[ConfigValue])
  @RequiresPermissions(Array("configuration:*"))
  def setConfigValue(@PathParam("config_key") @ApiParam(value = "Configuration key", required = true) configKey: String, configValue: ConfigValue) = {
    // Option only rejects null. An empty string passes this check and is stored.
    val value = Option(configValue.value).getOrElse(throw new BadRequestException("Config value should not be empty"))
    // map is used only for its side effect of saving. The request body is echoed back rather than
    // the saved entity.
    configDao.valueByKey(configKey).map {
      c =>
        c.setConfigValue(value)
        configDao.save(c)
    }.getOrElse(throw new ResourceNotFoundException(s"Config key $configKey not found in configuration"))
    configValue
  }

  @GET
  @Path("/proxy")
  @ApiOperation(value = "Returns a configuration value", response = classOf[String])
  @RequiresPermissions(Array("configuration:*"))
  def defaultProxy() = configDao.defaultProxy.orNull

  @PUT
  @Path("/proxy")
  @ApiOperation(value = "Sets a configuration value", response = classOf[ConfigValue])
  @RequiresPermissions(Array("configuration:*"))
  def setDefaultProxy(proxyUrl: ProxyUri) = {
    // Validation runs before the DAO and the live ProxyServerSettings are updated, and the DAO is
    // written before the in-memory proxy.
    proxyValidator.validate(proxyUrl.uri)
    configDao.updateProxy(proxyUrl.uri)
    ProxyServerSettings.updateProxy(proxyUrl.uri)
    ConfigValue(Config.CONFIG_DEFAULT_PROXY, proxyUrl.uri)
  }

  /**
   * A null level does nothing. Matching ignores case, so "DEBUG" calls DebugLogger.debug(), and
   * any other text throws BadRequestException.
   */
  def setDebugLogLevel(level: String) {
    Option(level).foreach {
      _.toLowerCase() match {
        case "off" => DebugLogger.off()
        case "debug" => DebugLogger.debug()
        case "verbose" => DebugLogger.verbose()
        case _ => throw new BadRequestException(s"Unsupported debug log level '$level'")
      }
    }
  }
}

object ConfigResource {
  /**
   * The configuration key whose stored value about() reports as systemId.
   */
  val SYSTEM_ID: String = "system_id"

  /**
   * BeanProperty generates Java-style getters and setters for each field.
   */
  case class ConfigRequest(
                            @scala.beans.BeanProperty
                            uri: String,
                            @scala.beans.BeanProperty
                            pollingIntervalSeconds: Long = -1L,
                            @scala.beans.BeanProperty
                            debugLogLevel: String
                          )

  object ConfigResponse {
    def apply(settings: SimplicatorSettings, status: Status): ConfigResponse =
      // Flattens the settings: the URI is turned into a string and the monitor interval is
      // converted to whole seconds.
      ConfigResponse(settings.uri.toString(), status, settings.redirected, settings.monitor.interval.toSeconds, settings.debugLogLevel)
  }

  case class ConfigResponse(
                             @scala.beans.BeanProperty
                             uri: String,
                             @scala.beans.BeanProperty
                             status: Status,
                             @scala.beans.BeanProperty
                             redirected: Boolean,
                             @scala.beans.BeanProperty
                             pollingIntervalSeconds: Long,
                             @scala.beans.BeanProperty
                             debugLogLevel: String
                           )

  case class About(version: String, dbVersion: String, build: String, buildTimestamp: String, systemId: String)

  /**
   * As an EJB application exception, it reaches the caller as thrown instead of being wrapped by
   * the container.
   */
  @ApplicationException
  case class UndefinedSystemIdException(message: String) extends RuntimeException(message)

  case class ConfigValue(
                          @scala.beans.BeanProperty
                          key: String,
                          @scala.beans.BeanProperty
                          value: String
                        )

  case class ProxyUri(
                       @scala.beans.BeanProperty
                       uri: String
                     )

}

trait AboutBuild {

  import com.soltevo.oncloud.rest.ConfigResource._

  /**
   * Abstract, so each implementation must supply the DAO; AboutKukiImpl does so through its
   * constructor.
   */
  val configDao: ConfigDao

  def about(): About = {

    // Walk up from the package directory to the deployment root that holds the manifest
    val mf = VFSUtils.getManifest(
      VFS
        .getChild(classOf[AboutBuild].getClassLoader.getResource("/com/soltevo/oncloud/rest").toURI)
        .getParent
        .getParent
        .getParent
        .getParent
        .getParent
        .getParent)
    // The database version is read separately from the build version, so the response shows both.
    val dbVersion = configDao.currentVersion()
    // Manifest getValue returns null for an absent attribute, so these fields may be null in the
    // response.
    val version = mf.getMainAttributes.getValue("oncloud-version")
    val build = mf.getMainAttributes.getValue("oncloud-build")
    val buildTimestamp = mf.getMainAttributes.getValue("oncloud-build-timestamp")

    // A missing system_id entry fails the whole request with UndefinedSystemIdException rather
    // than returning partial data.
    val systemId = configDao.valueByKey(SYSTEM_ID).getOrElse(throw new UndefinedSystemIdException("Undefined systemId"))
    About(version, dbVersion, build, buildTimestamp, systemId.getConfigValue)
  }
}

/**
 * The implicit constructor val satisfies the abstract configDao of AboutBuild.
 */
class AboutKukiImpl(implicit val configDao: ConfigDao) extends AboutKuki {

}

trait AboutKuki extends AboutBuild {

}
