/*
 * Base JPA entity for storage clusters, kept in a single table whose storage_type column tells
 * subclasses such as Vsa apart.
 */
package com.soltevo.oncloud.nps.model

import javax.persistence.{JoinColumn, CascadeType, OneToOne, Inheritance, DiscriminatorColumn, Table, Entity}

import com.soltevo.oncloud.common.model.BaseEntity
import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Inheritance
@DiscriminatorColumn(name = "storage_type")
@Table(catalog = "oncloud")
class Storage extends BaseEntity {

  def this(clusterAddress: String, region: String, clusterCredentials: ClusterCredentials) {
    this ()
    this.clusterAddress = clusterAddress
    this.region = region
    this.clusterCredentials = clusterCredentials
  }

  @BeanProperty var clusterAddress: String = _
  @BeanProperty var region: String = _

  // Cascade ALL makes saving or deleting a Storage do the same to its credentials; @field puts the
  // annotation on the backing field rather than on the generated accessors.
  @(OneToOne @field)(cascade = Array(CascadeType.ALL))
  @JoinColumn(name = "cluster_credentials_id")
  @BeanProperty var clusterCredentials: ClusterCredentials = _
}
