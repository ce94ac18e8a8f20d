/*
 * Storage subclass that adds a stackId, with factory methods that build it with or without a
 * publicId.
 */
package com.soltevo.oncloud.nps.model

import javax.persistence.Entity

object Vsa {
  def apply(clusterAddress: String, region: String, clusterCredentials: ClusterCredentials, stackId: String): Vsa =
    new Vsa(clusterAddress, region, clusterCredentials, stackId)

  /**
   * Builds through the four-argument apply, then assigns publicId on the new instance.
   */
  def apply(clusterAddress: String, region: String, clusterCredentials: ClusterCredentials,
            stackId: String, publicId: String): Vsa = {
    val vsa = apply(clusterAddress, region, clusterCredentials, stackId)
    vsa.publicId = publicId
    vsa
  }
}

@Entity
class Vsa(clusterAddress: String, region: String, clusterCredentials: ClusterCredentials, var stackId: String) extends
    Storage(clusterAddress, region, clusterCredentials) {

  /**
   * No-argument constructor leaving every field null, since JPA needs one to instantiate entities.
   */
  def this() = this(null, null, null, null)
}
