/*
 * Groups the Direct Connect, cluster and switch information gathered for one FAS connection.
 */
package com.soltevo.oncloud.fasconnection.operations

import com.soltevo.oncloud.rest.fasconnection.model.{ClusterInformation, DirectConnectInformation, SwitchInformation}

case class UnitsInformation(connection: DirectConnectInformation, cluster: ClusterInformation, `switch`: SwitchInformation)
