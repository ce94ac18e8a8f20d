/*
 * Each unit-named accessor calls the one abstract capacityIn, so a type that mixes this in only
 * supplies that conversion. Each singular name returns the same result as its plural.
 */
package com.soltevo.oncloud.simplicator.client.common.storage

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits._

/**
 * Extending Any makes this a universal trait, which value classes can mix in.
 */
trait CapacityConversions extends Any {
  protected def capacityIn(unit: CapacityUnit): Capacity

  def bytes = capacityIn( Byte )
  def byte = bytes

  def kilobytes = capacityIn( KB )
  def kilobyte = kilobytes

  def megabytes = capacityIn( MB )
  def megabyte = megabytes

  def gigabytes = capacityIn( GB )
  def gigabyte = gigabytes

  def terabytes = capacityIn( TB )
  def terabyte = terabytes
}
