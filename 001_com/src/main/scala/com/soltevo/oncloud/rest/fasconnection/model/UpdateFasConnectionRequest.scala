/*
 * Carries the JSON body of a FAS connection update and turns it into a FasConnection entity. The
 * companion's apply builds a request from positional arguments. asFasConnectionEntity copies each
 * field by name into the entity and converts the REST-layer cluster port type into the
 * fasconnection model's port type. The class exposes bean getters and Swagger field metadata. Its
 * no-argument constructor leaves every field null, so the conversion must tolerate a missing port
 * list.
 */
package com.soltevo.oncloud.rest.fasconnection.model

import com.soltevo.oncloud.fasconnection.model.{ClusterPhysicalPort, FasConnection}
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field
import scala.beans.BeanProperty

/**
 * Companion holding the factory and the request-to-entity conversion; neither keeps any state.
 */
object UpdateFasConnectionRequest {
  /**
   * The parameters list clusterPassword before awsMasterAccountAccessKey, while the constructor
   * expects the access key first, so callers must follow this method's order.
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
    // Arguments are positional, so they follow the constructor's order, not this method's: the
    // access key goes in the tenth slot and clusterPassword in the eleventh. Reordering either
    // list without the other would silently swap a password and a key, since both are String.
    new UpdateFasConnectionRequest(name,
      region,
      description,
      directConnectionId,
      networkSwitchAddress,
      networkSwitchUserName,
      networkSwitchPassword,
      clusterAddress,
      clusterUserName,
      awsMasterAccountAccessKey,
      clusterPassword,
      awsMasterAccountSecretKey,
      vlanRange,
      cidr,
      clusterPorts)

  /**
   * Named arguments make the order here independent of both the constructor and FasConnection.
   * Each request field is copied one-to-one into the entity; omitted cluster ports become an empty
   * list, which copyIfNotPopulated fills from the stored connection.
   */
  def asFasConnectionEntity(request: UpdateFasConnectionRequest): FasConnection = {
    // Option(...) turns a null port list, such as one left by the no-argument constructor, into
    // Nil before mapping, so the entity never gets null there. For example, two incoming ports
    // yield a two-element list of model ports in the same order.
    FasConnection(
          name = request.name,
          description = request.description,
          region = request.region,
          directConnectionId = request.directConnectionId,
          networkSwitchAddress = request.networkSwitchAddress,
          networkSwitchUserName = request.networkSwitchUserName,
          networkSwitchPassword = request.networkSwitchPassword,
          clusterAddress = request.clusterAddress,
          clusterUserName = request.clusterUserName,
          clusterPassword = request.clusterPassword,
          vlanRange = request.vlanRange,
          cidr = request.cidr,
          clusterPorts = Option(request.clusterPorts).getOrElse(Nil).map(homePort => ClusterPhysicalPort(homePort)).toList,
          awsMasterAccountAccessKey = request.awsMasterAccountAccessKey,
          awsMasterAccountSecretKey = request.awsMasterAccountSecretKey
    )
  }
}

class UpdateFasConnectionRequest(
                                  @(ApiModelProperty@field)(value = "FAS connection name ", required = true)
                                  @BeanProperty val name: String,
                                  @(ApiModelProperty@field)(value = "Region ", required = true)
                                  @BeanProperty val region: String,
                                  @(ApiModelProperty@field)(value = "description", required = true)
                                  @BeanProperty val description: String,
                                  @(ApiModelProperty@field)(value = "Amazon connection identifier", required = true)
                                  @BeanProperty val directConnectionId: String,
                                  @(ApiModelProperty@field)(value = "Network switch IP", required = true)
                                  @BeanProperty val networkSwitchAddress: String,
                                  @(ApiModelProperty@field)(value = "Network switch user name credential", required = true)
                                  @BeanProperty val networkSwitchUserName: String,
                                  @(ApiModelProperty@field)(value = "Network switch password credential", required = true)
                                  @BeanProperty val networkSwitchPassword: String,
                                  @(ApiModelProperty@field)(value = "Ontap cluster management IP", required = true)
                                  @BeanProperty val clusterAddress: String,
                                  @(ApiModelProperty@field)(value = "Ontap cluster user name credential", required = true)
                                  @BeanProperty val clusterUserName: String,
                                  @(ApiModelProperty@field)(value = "Amazon master account access key", required = true)
                                  @BeanProperty val awsMasterAccountAccessKey: String,
                                  @(ApiModelProperty@field)(value = "Ontap cluster password credential", required = true)
                                  @BeanProperty val clusterPassword: String,
                                  @(ApiModelProperty@field)(value = "Amazon master account secret key", required = true)
                                  @BeanProperty val awsMasterAccountSecretKey: String,
                                  @(ApiModelProperty@field)(value = "Range of VLAN numbers allowed for OnCloud", required = true)
                                  @BeanProperty val vlanRange: String,
                                  @(ApiModelProperty@field)(value = "CIDR range allowed for OnCloud", required = true)
                                  @BeanProperty val cidr: String,
                                  @(ApiModelProperty@field)(value = "Cluster home ports for vlan ports creation", required = false)
                                  @BeanProperty val clusterPorts: List[com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort]) {
  /**
   * No-argument constructor for code that builds the instance reflectively; it passes null for all
   * fifteen fields, so any value not set later stays null.
   */
  def this() = this(
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null)
}
