/*
 * Request body for creating an aggregate. It carries a name, a disk count and an optional disk
 * size, each read through a bean getter and described for Swagger.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.rest.common.model.Capacity
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.beans.BeanProperty

@ApiModel(value = "Create Aggregate Request")
case class CreateAggregateRequest(@ApiModelProperty(value = "Name", required = true)
                                  @BeanProperty name: String,
                                  @ApiModelProperty(value = "Number of Disks", required = true)
                                  @BeanProperty numberOfDisks: Integer,
                                  @ApiModelProperty(value = "Disk Size", required = false)
                                  @BeanProperty diskSize: Capacity) {
  /**
   * The no-argument constructor leaves every field null; numberOfDisks is a boxed Integer, so it
   * can be null as well.
   */
  def this() = this(null, null, null)
}
