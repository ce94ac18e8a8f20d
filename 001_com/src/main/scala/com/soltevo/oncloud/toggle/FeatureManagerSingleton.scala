/*
 * Provides a lazily built Togglz FeatureManager. getFeatureManager returns the cached field, or
 * runs init when the field is still null. init builds an in-memory manager over OnCloudFeatures,
 * treats every caller as a feature admin, and registers the manager with the static provider.
 */
package com.soltevo.oncloud.toggle

import org.togglz.core.context.StaticFeatureManagerProvider
import org.togglz.core.manager.{FeatureManager, FeatureManagerBuilder}
import org.togglz.core.repository.mem.InMemoryStateRepository
import org.togglz.core.spi.FeatureManagerProvider
import org.togglz.core.user.{SimpleFeatureUser, UserProvider}

class FeatureManagerSingleton extends FeatureManagerProvider {

  var featureManager: FeatureManager = _

  override def getFeatureManager(): FeatureManager = Option(this.featureManager).orElse(Option(init())).get

  override def priority(): Int = 30

  def init(): FeatureManager = {
    // programatically configure Togglz
    this.featureManager = new FeatureManagerBuilder()
      .featureEnum(classOf[OnCloudFeatures])
      .stateRepository(new InMemoryStateRepository())
      .userProvider(new UserProvider {
        // Feature state lives only in the InMemoryStateRepository, so changes are lost whenever
        // init builds a new manager.
        override def getCurrentUser = new SimpleFeatureUser("admin", true)
      })
      .build()

    // make the FeatureManager available through the static API
    StaticFeatureManagerProvider.setFeatureManager(this.featureManager)

    this.featureManager
  }

}
