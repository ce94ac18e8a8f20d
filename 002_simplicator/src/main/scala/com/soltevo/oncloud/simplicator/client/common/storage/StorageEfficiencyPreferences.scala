/*
 * Holds the deduplication and compression flags plus a schedule string. The two-flag factory fills
 * the schedule with a fixed default.
 */
package com.soltevo.oncloud.simplicator.client.common.storage

object StorageEfficiencyPreferences {
  /**
   * The schedule the two-argument apply uses.
   */
  val dailyMidnightSchedule = "sat-sun@0"
  def apply(deduplication: Boolean, compression: Boolean): StorageEfficiencyPreferences =
    new StorageEfficiencyPreferences(deduplication, compression, dailyMidnightSchedule)
}

/**
 * The schedule is stored exactly as given, and nothing here checks its format.
 */
case class StorageEfficiencyPreferences(deduplication: Boolean,
                                        compression: Boolean,
                                        schedule: String)
