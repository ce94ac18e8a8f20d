/*
 * Request body model carrying the number of disks to add to an aggregate, with a factory that
 * accepts a Scala Int for the boxed Integer field.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.beans.BeanProperty

object AddDisksToAggregateRequest {
  def apply(numberOfDisks: Int): AddDisksToAggregateRequest = new AddDisksToAggregateRequest(numberOfDisks)
}

@ApiModel("Disk")
case class AddDisksToAggregateRequest(@BeanProperty @ApiModelProperty(value = "Number of Disks", required = true) numberOfDisks: Integer)
