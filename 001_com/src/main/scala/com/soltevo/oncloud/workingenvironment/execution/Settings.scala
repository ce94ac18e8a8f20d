/*
 * Exposes the retry interval from configuration as a FiniteDuration, created once per actor system
 * and reached through Settings(system).
 */
package com.soltevo.oncloud.workingenvironment.execution

import java.util.concurrent.TimeUnit

import akka.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import com.typesafe.config.Config

import scala.concurrent.duration._

class SettingsImpl(config: Config) extends Extension {
  /**
   * Read in milliseconds, so finer precision is truncated; a missing key throws when the extension
   * is created.
   */
  val RetryInterval = config.getDuration("oncloud.retry-interval", TimeUnit.MILLISECONDS).milliseconds
}

object Settings extends ExtensionId[SettingsImpl]
  with ExtensionIdProvider {
  override def lookup() = Settings
  override def createExtension(system: ExtendedActorSystem) =
    new SettingsImpl(system.settings.config)
}
