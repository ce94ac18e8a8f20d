/*
 * Models one cloud type option as a mutable bean holding an instance type, a capacity limit and a
 * license flag. It is built either through the companion apply or through the no-argument
 * constructor. Only the first two fields identify an option.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.Capacity
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.beans.BeanProperty

object CloudType{
  def apply( instanceType: String,capacityLimit:Capacity, requiresLicense:Boolean ): CloudType={
    new CloudType( instanceType,
      capacityLimit,
      requiresLicense
    )
  }
}

@ApiModel(value = "Cloud Type Option")
class CloudType (@BeanProperty @ApiModelProperty(value = "Instance type", required = true) var instanceType: String,
                 @BeanProperty @ApiModelProperty(value = "Capacity limit", required = true) var capacityLimit: Capacity,
                 @BeanProperty @ApiModelProperty(value = "Whether this cloud type option requires a license", required = false) var requiresLicense: Boolean){
  /**
   * No-argument constructor: leaves instanceType and capacityLimit null and requiresLicense false
   * until the bean setters fill them.
   */
  def this() = this(null, null, false)

  // requiresLicense is not part of equality
  override def equals(that: Any) = that match {
    case t: CloudType => instanceType == t.instanceType && capacityLimit == t.capacityLimit
    case _ => false
  }

  /**
   * Hashes the same pair that equals compares, so two options that differ only in requiresLicense
   * still get equal hashes.
   */
  override def hashCode = (instanceType, capacityLimit).##
}
