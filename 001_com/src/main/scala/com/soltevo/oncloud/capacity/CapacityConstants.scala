package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2RestCapacity

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity._

case class DiskSize(size: com.soltevo.oncloud.rest.common.model.Capacity, description: String)

object CapacityConstants {
	val maxDisksToAllocatePerAggregate = 4     // when creating / expanding an aggr, do not allocate more than 4 disks at a time
	val maxDisksPerAggregate = 6               // an aggr cannot have more than 6 disks
	val maxVsaCapacity = 50.terabyte           // no vsa can have more than 50 TB
	val aggregateNamePrefix = "aggr"
	/**
	 * Matches names such as "aggr12", with the prefix in group 1 and the number in group 2.
	 */
	val aggregateNameRegex = s"($aggregateNamePrefix)(\\d+)"
	
	val defaultDiskSize = 500.gigabyte          // default size of a single disk
	val maxDiskSize = 1.terabyte               // biggest disk can be used to compose an aggregate
	/**
	 * Listed from smallest to largest, ending at maxDiskSize.
	 */
	val supportedDiskSizes = Seq(DiskSize(100.gigabyte, "Low performance"), DiskSize(defaultDiskSize, "Medium performance"), DiskSize(maxDiskSize, "High performance"))
}
