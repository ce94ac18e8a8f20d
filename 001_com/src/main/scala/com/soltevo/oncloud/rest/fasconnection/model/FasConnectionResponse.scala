/*
 * REST response models describing an NPS connection together with the Direct Connect link, network
 * switch and Data ONTAP cluster behind it. Each info type's companion offers an error-placeholder
 * factory that keeps only an identifier and an error message and leaves every other field null.
 * These let a response still be built when one lookup fails. FasConnectionResponse factories copy
 * the connection's own fields from the domain model and attach the three info records, taken
 * either from a UnitsInformation bundle or passed one by one. The single-argument form attaches
 * none of them.
 */
package com.soltevo.oncloud.rest.fasconnection.model

import com.soltevo.oncloud.fasconnection.operations.UnitsInformation
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort
import com.soltevo.oncloud.simplicator.client.aws.Messages.ConnectionResponse
import com.wordnik.swagger.annotations.ApiModelProperty

import com.soltevo.oncloud.fasconnection.model.{FasConnection => FasConnectionModel}

import scala.collection.JavaConversions._

/**
 * Direct Connect details as returned to the REST client. A successful lookup fills every field and
 * leaves errorMessage null. A failed lookup fills only connectionId and errorMessage.
 */
case class DirectConnectInformation(
                                     @ApiModelProperty(value = "Direct connect name", required = true)
                                     name: String,
                                     @ApiModelProperty(value = "Direct connect state", required = true)
                                     state: String,
                                     @ApiModelProperty(value = "Direct connect location", required = true)
                                     location: String,
                                     @ApiModelProperty(value = "Direct connect Port speed", required = true)
                                     portSpeed: String,
                                     @ApiModelProperty(value = "Amazon connection id", required = true)
                                     connectionId: String,
                                     @ApiModelProperty(value = "Error message in case failed to retrieve direct connect", required = true)
                                     errorMessage: String
                                   )

object DirectConnectInformation {

  /**
   * Maps a looked-up connection one to one, turning its state into text with toString and its
   * bandwidth into portSpeed. The error option becomes null through orNull, so apply(conn) has a
   * null errorMessage, while apply(conn, Some("timeout")) keeps "timeout" next to otherwise valid
   * data.
   */
  def apply(conn: ConnectionResponse, error: Option[String] = None): DirectConnectInformation = {
    DirectConnectInformation(
      name = conn.connectionName,
      state = conn.state.toString,
      location = conn.location,
      portSpeed = conn.bandwidth,
      connectionId = conn.connectionId,
      errorMessage = error.orNull)
  }

  /**
   * Builds the failure form when the connection could not be fetched. Only the requested id and
   * the message are kept, and name, state, location and portSpeed stay null, so consumers must
   * null-check them.
   */
  def apply(directConnectId: String, errorMsg: String): DirectConnectInformation = {
    DirectConnectInformation(
      name = null,
      state = null,
      location = null,
      portSpeed = null,
      connectionId = directConnectId,
      errorMessage = errorMsg)
  }
}

/**
 * Cluster details. The capacities use the shared Capacity model, and a failed lookup leaves them
 * null rather than zero.
 */
case class ClusterInformation(
                               @ApiModelProperty(value = "Data ONTAP cluster serial number", required = true)
                               serialNumber: String,
                               @ApiModelProperty(value = "Data ONTAP cluster system id", required = true)
                               systemId: String,
                               @ApiModelProperty(value = "Data ONTAP cluster name", required = true)
                               name: String,
                               @ApiModelProperty(value = "Data ONTAP cluster state", required = true)
                               state: String,
                               @ApiModelProperty(value = "Data ONTAP cluster used capacity", required = true)
                               usedCapacity: Capacity,
                               @ApiModelProperty(value = "Data ONTAP cluster total capacity", required = true)
                               totalCapacity: Capacity,
                               @ApiModelProperty(value = "Data ONTAP cluster address", required = true)
                               address: String,
                               @ApiModelProperty(value = "Data ONTAP cluster version", required = true)
                               version: String,
                               @ApiModelProperty(value = "Error message in case failed to retrieve information", required = true)
                               errorMessage: String
                             )

object ClusterInformation {

  /**
   * Failure form for a cluster. It records the address that was queried in address and the
   * message, and leaves the other seven fields, including both capacities, null.
   */
  def apply(clusterIp: String, errorMsg: String): ClusterInformation = {
    ClusterInformation(
      serialNumber = null,
      systemId = null,
      name = null,
      state = null,
      usedCapacity = null,
      totalCapacity = null,
      address = clusterIp,
      version = null,
      errorMessage = errorMsg)
  }
}

/**
 * Switch details. Besides the failure form built below, no factory that fills name, version or
 * model appears here.
 */
case class SwitchInformation(
                              @ApiModelProperty(value = "Network switch IP", required = true)
                              address: String,
                              @ApiModelProperty(value = "Network switch name", required = true)
                              name: String,
                              @ApiModelProperty(value = "Network switch version", required = true)
                              version: String,
                              @ApiModelProperty(value = "Network switch model", required = true)
                              model: String,
                              @ApiModelProperty(value = "Error message in case failed to retrieve information", required = true)
                              errorMessage: String
                            )

object SwitchInformation {
  /**
   * errorMsg defaults to null, so SwitchInformation(ip) gives a record holding just the address
   * with no error. Passing a message gives the failure form. Because the default makes the second
   * argument optional, a single-String call resolves to this method.
   */
  def apply(switchIp: String, errorMsg: String = null): SwitchInformation = {
    SwitchInformation(
      address = switchIp,
      name = null,
      version = null,
      model = null,
      errorMessage = errorMsg)
  }
}

/**
 * The constructor takes networkSwitchInfo before clusterInformation. This is the reverse of the
 * four-argument factory's cluster-then-switch parameters, so positional calls must follow the
 * order of whichever overload they target.
 */
case class FasConnectionResponse(
                                  @ApiModelProperty(value = "Public ID", required = true)
                                  publicId: String,
                                  @ApiModelProperty(value = "NPS connection name ", required = true)
                                  name: String,
                                  @ApiModelProperty(value = "Region ", required = true)
                                  region: String,
                                  @ApiModelProperty(value = "description", required = true)
                                  description: String,
                                  @ApiModelProperty(value = "Permitted Range of VLANs", required = true)
                                  vlanRange: String,
                                  @ApiModelProperty(value = "Permitted CIDR range", required = true)
                                  cidr: String,
                                  @ApiModelProperty(value = "Is NPS connection already in use", required = true)
                                  inUse: Boolean,
                                  @ApiModelProperty(value = "Direct Connect information", required = true)
                                  directConnectInfo: DirectConnectInformation,
                                  @ApiModelProperty(value = "Network switch information", required = true)
                                  networkSwitchInfo: SwitchInformation,
                                  @ApiModelProperty(value = "Network switch information", required = true)
                                  clusterInformation: ClusterInformation,
                                  @ApiModelProperty(value = "Cluster home ports for VLAN tagging", required = true)
                                  clusterPorts: List[ClusterPhysicalPort]
                                  )

object FasConnectionResponse {

  /**
   * Copies the model's scalar fields in constructor order and fills the three info slots from the
   * bundle's connection, switch and cluster members. Each cluster port is wrapped in
   * ClusterPhysicalPort and the result is materialised as an immutable List.
   */
  def apply(fasConnection: FasConnectionModel, unitsInfo: UnitsInformation): FasConnectionResponse = {
    FasConnectionResponse(fasConnection.publicId,
      fasConnection.name,
      fasConnection.region,
      fasConnection.description,
      fasConnection.vlanRange,
      fasConnection.cidr,
      fasConnection.isFasConnectionInUse,
      unitsInfo.connection,
      unitsInfo.switch,
      unitsInfo.cluster,
      fasConnection.clusterPorts.map(port => ClusterPhysicalPort(port)).toList
    )
  }

  /**
   * The four arguments resolve to the four-parameter overload below. The result therefore carries
   * the connection's own fields and ports, with directConnectInfo, networkSwitchInfo and
   * clusterInformation all null, for use when unit details are not fetched.
   */
  def apply(fasConnection: FasConnectionModel): FasConnectionResponse = {
    FasConnectionResponse(fasConnection, null, null, null)
  }

  /**
   * Same field copying as the UnitsInformation variant, but the caller supplies each info record,
   * nulls included. Switch and cluster are swapped into constructor order here, so passing them in
   * this parameter order is correct.
   */
  def apply(fasConnection: FasConnectionModel, directConnect: DirectConnectInformation, cluster: ClusterInformation, switch: SwitchInformation): FasConnectionResponse = {
    FasConnectionResponse(fasConnection.publicId,
      fasConnection.name,
      fasConnection.region,
      fasConnection.description,
      fasConnection.vlanRange,
      fasConnection.cidr,
      fasConnection.isFasConnectionInUse,
      directConnect,
      switch,
      cluster,
      fasConnection.clusterPorts.map(port => ClusterPhysicalPort(port)).toList
    )
  }
}
