/*
 * Returns a copy of a volume with its size, used size and compression and deduplication savings
 * converted to one capacity unit, other fields unchanged.
 */
package com.soltevo.oncloud.common.utils

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits.CapacityUnit
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume

object VolumeUtils {
  /**
   * Fields are passed positionally, so their order must match the Volume constructor.
   */
  def convertVolumeCapacities(volume: Volume, capacityUnit: CapacityUnit): Volume = {
    Volume(volume.name, volume.svmName, volume.sizeTotal convertTo capacityUnit, volume.usedSize convertTo capacityUnit, volume.state, volume.isVserverRoot, volume.junctionPath, volume.compressionSpaceSaved convertTo capacityUnit, volume.deduplicationSpaceSaved convertTo capacityUnit, volume.thinProvisioning, volume.snapshotPolicy, volume.exportPolicy, volume.parentVolumeName, volume.aggregateName)
  }
}
