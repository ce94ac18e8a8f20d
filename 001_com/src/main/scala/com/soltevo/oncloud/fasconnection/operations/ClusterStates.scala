/*
 * Fixed state labels that cluster information reports for an ONTAP cluster.
 */
package com.soltevo.oncloud.fasconnection.operations

object ClusterStates {
  val notAvailable = "NOT AVAILABLE"
  val available = "AVAILABLE"
}
