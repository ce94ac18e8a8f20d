/*
 * Describes one network interface in a REST response: its IP, netmask, type and supported data
 * protocols as mutable bean properties, built through the companion apply or the no-argument
 * constructor, which sets all four to null.
 */
package com.soltevo.oncloud.rest.common.model

import java.util.List

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.beans.BeanProperty

object LifResponse {
  def apply(ip: String, netmask: String, lifType: String, dataProtocols: List[String]): LifResponse =
    new LifResponse(ip, netmask, lifType, dataProtocols)
}

@ApiModel("Lif response")
class LifResponse(@ApiModelProperty(value = "Lif ip", required = true) @BeanProperty var ip: String,
                  @ApiModelProperty(value = "Lif netmask", required = true) @BeanProperty var netmask: String,
                  @ApiModelProperty(value = "Lif netmask", required = true) @BeanProperty var lifType: String,
                  @ApiModelProperty(value = "List of supported protocols", required = true) @BeanProperty var dataProtocols: List[String]) {
  def this() = this(null, null, null, null)
}
