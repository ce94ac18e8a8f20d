/*
 * Models a VLAN network configuration that gets fixed BGP addresses, ASNs and netmask widths from
 * a mixed-in defaults trait, plus an exception for configuration errors.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.model

import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils

object Model {

  case class NetworkConfigException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

  trait NetworkDefaults {
    val bgpAwsIp = "169.254.253.17"
    val bgpCustomerIp = "169.254.253.18"
    val customerAsn = 64514
    val awsAsn = 7224
    val svmNetmaskBits = 29
    val bgpNetmaskBits = 30
  }

  /**
   * If bgpAuthKey is omitted, NetworkingUtils.generateBgpAuthKey runs again for each new instance,
   * while copy keeps the existing key.
   */
  case class NetworkConfig(vlan: Int,
                           cidr: String,
                           svmMgmtIp: String,
                           svmDataIp: String,
                           bgpAuthKey: String = NetworkingUtils.generateBgpAuthKey) extends NetworkDefaults

}
