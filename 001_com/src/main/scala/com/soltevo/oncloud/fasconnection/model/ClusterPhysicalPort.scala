/*
 * Persistent record of a cluster physical port's name and node; the companion factory copies both
 * from the REST port type.
 */
package com.soltevo.oncloud.fasconnection.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

@Entity
@Table(catalog = "oncloud")
case class ClusterPhysicalPort(var name: String, var node: String) extends BaseEntity {
  /**
   * JPA needs a no-argument constructor; both fields start null.
   */
  def this() {
    this(null, null)
  }

}

object ClusterPhysicalPort {
  def apply(clusterPhysicalPort: com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort): ClusterPhysicalPort = {
    ClusterPhysicalPort(clusterPhysicalPort.name, clusterPhysicalPort.node)
  }
}
