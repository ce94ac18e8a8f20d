/*
 * Builds connection and monitoring settings from a mutable Typesafe Config held by the companion
 * object. reset loads the default configuration and records its URI. The with methods replace that
 * config with modified copies, and each apply call reads a fresh snapshot of it. The redirected
 * flag compares the current URI with the one recorded at reset. Optional mock clients are kept in
 * public vars for callers to read.
 */
package com.soltevo.oncloud.simplicator

import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.typesafe.config._
import spray.http._

import scala.concurrent.duration._

/**
  * Simplicator connection settings.
  */
case class SimplicatorSettings(
    uri: Uri,
    port: Int,
    redirected: Boolean,
    monitor: MonitorSettings,
    debugLogLevel: String) {

  def withPort(portOverride: Int) = {
    this.copy(uri = uri.withPort(portOverride), port = portOverride)
  }
}

case class MonitorSettings(interval: FiniteDuration, failureRetries: Int, maxRetries: Int)

/**
  * Factory for [[com.soltevo.oncloud.simplicator.SimplicatorSettings]].
  */
object SimplicatorSettings {

  val URI_PATH = "noc.simplicator.uri"

  val DEBUG_LOG_LEVEL_PATH = "noc.simplicator.log.level"

  val MONITOR_INTERVAL_PATH = "noc.simplicator.monitor.interval"

  private var config: Config = _

  var mockZapiClient: Option[ZapiProtocol] = None

  var mockAwsClient: Option[AwsProtocol] = None

  var mockNexusClient: Option[NexusProtocol] = None

  private var defaultUri: Uri = _

  // Runs at object initialisation, so config and defaultUri are set before any apply or with call.
  reset()

  def apply(): SimplicatorSettings = {
    val uri = uriFromConfig(config)
    // effectivePort falls back to the scheme's default when the URI has no explicit port, e.g. an
    // http URI without a port yields 80.
    val port = uri.effectivePort
    val debugLogLevel = debugLogLevelFromConfig(config)
    // The URI counts as redirected when it differs from the one loaded at the last reset
    val redirected = defaultUri != uri
    val interval = config.getDuration(MONITOR_INTERVAL_PATH, MILLISECONDS) milliseconds
    val failureRetries = config.getInt("noc.simplicator.monitor.failure-retries")
    val maxRetries = config.getInt("noc.simplicator.monitor.max-retries")

    new SimplicatorSettings(uri, port, redirected, MonitorSettings(interval, failureRetries, maxRetries),
      debugLogLevel)
  }

  def withSimplicatorUri(uri: Uri) = {
    config = config.withValue(URI_PATH, ConfigValueFactory.fromAnyRef(uri.toString()))
  }

  def withDebugLogLevel(level: String) = {
    config = config.withValue(DEBUG_LOG_LEVEL_PATH, ConfigValueFactory.fromAnyRef(level))
  }

  def withMonitorInterval(durationSeconds: Long) = {
    // Stored as a millisecond number, which apply reads back with MILLISECONDS, e.g. 5 becomes
    // 5000 and then 5000 milliseconds.
    config = config.withValue(MONITOR_INTERVAL_PATH,
      ConfigValueFactory.fromAnyRef((durationSeconds seconds).toMillis))
  }

  def reset() = {
    config = ConfigFactory.load()
    // defaultUri is captured only here, so a later withSimplicatorUri makes redirected true until
    // the next reset.
    defaultUri = uriFromConfig(config)
  }

  def mockZapiClient(zapiClient: ZapiProtocol): Unit = {
    this.mockZapiClient = Some(zapiClient)
  }

  def mockAwsClient(awsClient: AwsProtocol): Unit = {
    this.mockAwsClient = Some(awsClient)
  }

  def mockNexusClient(nexusClient: NexusProtocol): Unit = {
    this.mockNexusClient = Some(nexusClient)
  }

  def uriFromConfig(config: Config): Uri = {
    Uri(config.getString(URI_PATH))
  }

  def debugLogLevelFromConfig(config: Config): String = {
    try {
      config.getString(DEBUG_LOG_LEVEL_PATH)
    } catch {
      // Only a missing key defaults to "off"; other config errors still propagate.
      case e: ConfigException.Missing => "off"
    }
  }
}
