/*
 * Defines the REST form of a capacity, a size plus a unit name, with value equality and implicit
 * conversions to and from the storage client's Capacity, whose unit is a CapacityUnit rather than
 * a string.
 */
package com.soltevo.oncloud.rest.common.model

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits.CapacityUnit
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel("Capacity")
class Capacity(@(ApiModelProperty @field)(value = "Size", required = true) @BeanProperty val size:Double,
               @(ApiModelProperty @field)(value = "Unit", required = true) @BeanProperty val unit:String) {
  /**
   * The no-argument constructor yields size 0 and a null unit.
   */
  def this() {
    this(0, null)
  }

  override def equals(obj: scala.Any): Boolean = obj match {
    case capacity: Capacity => {
      capacity.size == size && capacity.unit == unit
    }
    case _ => false;
  }

  /**
   * Hashes the same two fields that equals compares, so equal capacities hash alike.
   */
  override def hashCode(): Int = (size, unit).##

  override def toString: String = {
    s"Capacity $size $unit"
  }
}

object Capacity {
  implicit def restCapacity2ModelCapacity(capacity: Capacity): com.soltevo.oncloud.simplicator.client.common.storage.Capacity = {
    new com.soltevo.oncloud.simplicator.client.common.storage.Capacity(capacity.size, CapacityUnit.fromString(capacity.unit))
  }

  implicit def modelCapacity2RestCapacity(capacity: com.soltevo.oncloud.simplicator.client.common.storage.Capacity): Capacity = {
    // A null storage capacity converts to null instead of failing on capacity.size.
    if (capacity == null) null else Capacity(capacity)
  }

  def apply(capacity: com.soltevo.oncloud.simplicator.client.common.storage.Capacity) = {
    new Capacity(capacity.size, capacity.unit.toString)
  }

  def apply(size:Double, unit:CapacityUnit) = {
    new Capacity(size, unit.toString)
  }
}
