/*
 * Describes a cluster as returned over REST: its id, state, network interfaces, identifiers, name,
 * version, system manager URL and creation time, all held as mutable bean properties. The
 * companion apply forwards its arguments in the same order to the primary constructor, and the
 * no-argument constructor leaves every field null.
 */
package com.soltevo.oncloud.rest.common.model

import java.util.List

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty

object ClusterResponse {
  def apply(id: String, state: String, lifs: List[LifResponse], serialNumber: String, systemId: String,
            clusterName: String, ontapVersion: String, systemManagerUrl: String, creationTime: String): ClusterResponse
  = new ClusterResponse(id, state, lifs, serialNumber, systemId, clusterName, ontapVersion, systemManagerUrl,
    creationTime)
}

@ApiModel("Cluster response")
class ClusterResponse(@(ApiModelProperty @field)(value = "public id", required = true) @BeanProperty var id: String,
                      @(ApiModelProperty @field)(value = "Cluster state", required = true) @BeanProperty var state: String,
                      @(ApiModelProperty @field)(value = "Cluster lifs", required = true) @BeanProperty var lifs: List[LifResponse],
                      @(ApiModelProperty @field)(value = "Cluster Serial number", required = true) @BeanProperty var serialNumber: String,
                      @(ApiModelProperty @field)(value = "Cluster system id", required = true) @BeanProperty var systemId: String,
                      @(ApiModelProperty @field)(value = "Cluster name", required = true) @BeanProperty var clusterName: String,
                      @(ApiModelProperty @field)(value = "Data ONTAP version", required = true) @BeanProperty var ontapVersion: String,
                      @(ApiModelProperty @field)(value = "System manager url", required = true) @(NotEmpty @field) @BeanProperty var systemManagerUrl: String,
                      @(ApiModelProperty @field)(value = "Creation time", required = true) @BeanProperty var creationTime: String) {
  def this() {
    this(null, null, null, null, null, null, null, null, null)
  }
}
