/*
 * Models the JSON body used to create or verify an NPS connection and converts it to the domain
 * FasConnection. The companion's apply builds a request from a Scala List of ports, converting
 * them to the java.util.List the class stores. asFasConnectionEntity goes the other way, mapping
 * each REST ClusterPhysicalPort into the domain port type. Fields are immutable vals exposed as
 * bean getters, and their NotEmpty constraints are checked when a resource parameter carries
 * @Valid.
 */
package com.soltevo.oncloud.rest.fasconnection.model

import org.hibernate.validator.constraints.NotEmpty

import scala.beans.BeanProperty
import com.soltevo.oncloud.fasconnection.model
import com.wordnik.swagger.annotations.ApiModelProperty
import scala.annotation.meta.field

/**
 * JavaConversions supplies the implicit Java-to-Scala collection conversions that
 * asFasConnectionEntity relies on.
 */
object FasConnectionRequest {
  import scala.collection.JavaConversions._

  /**
   * Argument order matches the class constructor exactly, so Scala callers can pass a Scala List
   * instead of a java.util.List.
   */
  def apply(name: String,
            region: String,
            description: String,
            directConnectionId: String,
            networkSwitchAddress: String,
            networkSwitchUserName: String,
            networkSwitchPassword: String,
            clusterAddress: String,
            clusterUserName: String,
            clusterPassword: String,
            awsMasterAccountAccessKey: String,
            awsMasterAccountSecretKey: String,
            vlanRange: String,
            cidr: String,
            clusterPorts: List[com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort]) =
    // seqAsJavaList turns the Scala ports list into the java.util.List the constructor requires.
    new FasConnectionRequest(name, region, description, directConnectionId, networkSwitchAddress, networkSwitchUserName,
      networkSwitchPassword, clusterAddress, clusterUserName, clusterPassword, awsMasterAccountAccessKey, awsMasterAccountSecretKey, vlanRange, cidr, seqAsJavaList(clusterPorts))

  /**
   * The domain constructor takes description before region and the two AWS keys last, an order
   * different from the request's. For example, name "a", region "r", description "d" becomes
   * FasConnection("a", "d", "r", …), so keep that order when adding fields. clusterPorts must be
   * non-null because it is mapped directly.
   */
  def asFasConnectionEntity(request: FasConnectionRequest): model.FasConnection = {
    // The Java ports list is implicitly converted so map and toList apply, yielding an immutable
    // Scala List of domain ports in the same order.
    model.FasConnection(request.name, request.description, request.region, request.directConnectionId, request.networkSwitchAddress, request.networkSwitchUserName, request.networkSwitchPassword, request.clusterAddress, request.clusterUserName, request.clusterPassword, request.vlanRange, request.cidr, request.clusterPorts.map(homePort => com.soltevo.oncloud.fasconnection.model.ClusterPhysicalPort(homePort)).toList, request.awsMasterAccountAccessKey, request.awsMasterAccountSecretKey)
  }
}

/**
  * REST API representation of a FasConnection request.
  */
class FasConnectionRequest(@BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "FAS connection name ", required = true) val name: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Region ", required = true) val region: String,
                           @BeanProperty @ApiModelProperty(value = "description", required = true) val description: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Amazon connection identifier", required = true) val directConnectionId: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Network switch IP", required = true) val networkSwitchAddress: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Network switch user name credential", required = true) val networkSwitchUserName: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Network switch password credential", required = true) val networkSwitchPassword: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Ontap cluster management IP", required = true) val clusterAddress: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Ontap cluster user name credential", required = true) val clusterUserName: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Ontap cluster password credential", required = true) val clusterPassword: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Amazon master account access key", required = true) val awsMasterAccountAccessKey: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Amazon master account secret key", required = true) val awsMasterAccountSecretKey: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Range of VLAN numbers allowed for OnCloud", required = true) val vlanRange: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "CIDR range allowed for OnCloud", required = true) val cidr: String,
                           @BeanProperty @(NotEmpty @field) @ApiModelProperty(value = "Cluster home ports for vlan ports creation", required = false)
                           val clusterPorts: java.util.List[com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort]) {

  /**
   * Provides the no-argument constructor some frameworks require, with all fifteen fields null.
   * Such an instance fails every NotEmpty check until its fields are filled.
   */
  def this() = this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
}
