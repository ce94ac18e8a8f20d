/*
 * Chooses between two by-name blocks by feature state; neither runs until alternatively is called.
 */
package com.soltevo.oncloud

package object toggle {

  def featureToggled[T](feature: OnCloudFeatures)(onBlock: => T) = new {
    def alternatively(offBlock: => T) = if (feature.isActive) onBlock else offBlock
  }
}
