/*
 * Describes a storage aggregate's sizes, disks, volumes and state, and ranks aggregates by disk
 * count. The companion sums raw capacity from disk size times disk count, not from totalSize or
 * freeSize.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity._

case class AggregateInfo(name: String,
                         totalSize: Capacity,
                         freeSize: Capacity,
                         numberOfDisks: Int,
                         diskSize: Capacity,
                         volumeNames: Seq[String],
                         overProvisioningAmount: Capacity,
                         state: String)

object AggregateInfo {

  implicit object AggregateInfoOrdering extends Ordering[AggregateInfo] {
    /**
     * Ties on disk count compare as equal.
     */
    def compare(a: AggregateInfo, b: AggregateInfo): Int = a.numberOfDisks compare b.numberOfDisks
  }

  def currentCapacity(aggregates: Seq[AggregateInfo]): Capacity = {
    // Empty input gives 0 GB; e.g. 4 disks of 500 GB plus 2 of 1000 GB give 4000 GB.
    aggregates.foldLeft(0.gigabyte)((sum, aggr) => {
      sum + aggr.diskSize * aggr.numberOfDisks
    })
  }
}
