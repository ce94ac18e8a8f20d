/*
 * Decides where a requested storage volume should go among a set of aggregates, and reports on the
 * health of each aggregate. The companion object holds the result types and two Chooser
 * strategies, thin and thick. Both test an aggregate's free-space and over-provisioning ratios
 * against percentage limits, and both work out how many disks must be added or how large a volume
 * can fit. The AggregateChooser trait reads those limits from ConfigDao on every access and builds
 * a chooser per request. Its choose method then falls back in a fixed order: use an existing
 * aggregate, add disks to one, create a new aggregate, or report the largest volume that could
 * fit.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity._
import org.slf4j.LoggerFactory
import org.slf4j.helpers.NOPLogger

object AggregateChooser {
  /**
   * Sums raw disk capacity (disk size times disk count) across aggregates, with no overhead factor
   * applied; an empty sequence gives 0 GB. For example, 4 disks of 100 GB plus 2 of 500 GB gives
   * 1400 GB.
   */
  def vsaCurrentCapacity(aggregates: Seq[AggregateInfo]): Capacity =
    aggregates.foldLeft(0.gigabyte){ (sum, aggregate) =>
      sum + (aggregate.diskSize * aggregate.numberOfDisks)
    }

  /**
   * The four outcomes that choose can return, one for each stage of its fallback order.
   */
  sealed trait AggregateChooserOutput
  case class AddDisksToAggregate(aggregateName: String, disks: Int, diskSize: Capacity) extends AggregateChooserOutput
  case class AddNewAggregate(aggregateName: String, disks: Int, diskSize: Capacity) extends AggregateChooserOutput
  case class NoSuitableAggregate(maxVolumeSize: Capacity) extends AggregateChooserOutput
  case class UseExistingAggregate(aggregateName: String, diskSize: Capacity) extends AggregateChooserOutput

  /**
   * Results of aggregateStatus; every variant carries the aggregate it was computed for.
   */
  sealed trait AggregateStatus {
    def aggregate: AggregateInfo
  }
  case class AggregateOk(aggregate: AggregateInfo) extends AggregateStatus
  case class MoreDisksNeededButDiskLimitExceeded(aggregate: AggregateInfo,
                                                 disksNeeded: Int,
                                                 diskSize: Capacity,
                                                 currentDisks: Int) extends AggregateStatus
  case class MoreDisksNeededButVsaLimitExceeded(aggregate: AggregateInfo,
                                                disksNeeded: Int,
                                                diskSize: Capacity,
                                                currentDisks: Int,
                                                vsaLimit: Capacity) extends AggregateStatus
  case class NeedsMoreDisks(aggregate: AggregateInfo, disksNeeded: Int, diskSize: Capacity) extends AggregateStatus
  case class ShouldBeRemoved(aggregate: AggregateInfo, diskSize: Capacity, currentDisks: Int) extends AggregateStatus
  
  /**
   * Strategy for judging one aggregate against the configured percentage limits; concrete choosers
   * supply the two tests and maxVolSize. All methods only read the given AggregateInfo and return
   * copies, so the same chooser can be applied to many aggregates.
   */
  trait Chooser {
    val logger: org.slf4j.Logger
    val volumeSize: Capacity
    
    def freeSpaceTest(aggregate: AggregateInfo): Boolean

    /**
     * Fraction of the aggregate that would be used after placing size on it. For example, with
     * total 1000 GB, free 400 GB and size 100 GB, it gives (1000 - 400 + 100) / 1000 = 0.7.
     */
    def freeSpaceRatio(aggregate: AggregateInfo, size: Capacity): Double = {
      val ratio = (aggregate.totalSize.toBytes - aggregate.freeSize.toBytes + size.toBytes).toDouble / aggregate.totalSize.toBytes
      logFreeSpaceRatio(aggregate, size, ratio)
      ratio
    }
  
    def capacityOverProvTest(aggregate: AggregateInfo): Boolean
  
    /**
     * Both tests must pass. Because && short-circuits, the over-provisioning test is neither run
     * nor logged when the free-space test fails.
     */
    def enoughFreeCapacity(aggregate: AggregateInfo): Boolean = {
      freeSpaceTest(aggregate) && capacityOverProvTest(aggregate)
    }

    def maxVolSize(aggregate: AggregateInfo): Capacity
  
    /**
     * Computes the largest volume that fits once the aggregate is filled up to diskLimit disks.
     * Each added disk counts at its size times the overhead factor, and that amount is added to
     * both total and free size.
     */
    def maxVolSizeWithAddedDisks(diskLimit: Int, ontapSpaceOverheadRatio: Double)(aggregate: AggregateInfo): Capacity = {
      // Turns a percentage overhead into the usable share of each disk; for example, 5 gives 0.95.
      val ontapFactor = 1 - (ontapSpaceOverheadRatio / 100)
      // Clamped at zero so an aggregate already at or over the limit gains nothing. For example,
      // limit 10 with 6 disks allows 4 more, which at 100 GB and factor 0.95 adds 380 GB.
      val disksToAdd = Math.max(0, diskLimit - aggregate.numberOfDisks)
      val aggregateWithAddedCapacity = aggregate.copy(
        totalSize = aggregate.totalSize + (aggregate.diskSize * ontapFactor * disksToAdd),
        freeSize = aggregate.freeSize + (aggregate.diskSize * ontapFactor * disksToAdd))
      logger.info(s"Computing max volume size for aggregate ${aggregate.name}. With ${aggregate.numberOfDisks} disks of size ${aggregate.diskSize}. Can add $disksToAdd disks. Total size ${aggregate.totalSize}, free size ${aggregate.freeSize}, over provisioning amount ${aggregate.overProvisioningAmount}")
      
      maxVolSize(aggregateWithAddedCapacity)
    }
  
    /**
     * Returns the smallest disk count, starting from 1, that makes enoughFreeCapacity pass on a
     * copy of the aggregate grown by that many disks. It returns -1 once the count would push the
     * aggregate past diskLimit, so it never returns 0. Callers treat a negative result as "adding
     * disks does not help".
     */
    def numberOfDisksToAddToHaveEnoughFreeCapacity(diskLimit: Int, ontapSpaceOverheadRatio: Double)
                                                  (aggregate: AggregateInfo): Int = {
      logBeforeCheckNumOfDisksToAdd(aggregate, diskLimit)
      
      val ontapFactor = 1 - (ontapSpaceOverheadRatio / 100)
    
      def enoughFreeCapacityWithAddedDisks(disksToAdd: Int): Int = {
        // The recursion stops here; the number of steps is bounded by diskLimit minus the current
        // disk count.
        if (aggregate.numberOfDisks + disksToAdd > diskLimit) {
          // Adding disksToAdd disks to aggregate.numberOfDisks already existing disks exceeds the limit of allowed disks to have in an aggregate
          logNumOfDisksToAddExceedsDiskLimit(aggregate, disksToAdd, diskLimit)
          -1
        } else {
          // Added disks enlarge total and free size equally, each scaled by the overhead factor,
          // matching maxVolSizeWithAddedDisks.
          val candidate = aggregate.copy(
            totalSize = aggregate.totalSize + (aggregate.diskSize * ontapFactor * disksToAdd),
            freeSize = aggregate.freeSize + (aggregate.diskSize * ontapFactor * disksToAdd))
          if (!enoughFreeCapacity(candidate)) {
            logger.info(s"Addition of $disksToAdd to ${logAggregateName(aggregate)} is not enough ==> going to check addition of ${disksToAdd + 1} disks")
            enoughFreeCapacityWithAddedDisks(disksToAdd + 1)
          } else {
            logCanAddDisksToAggregate(aggregate, disksToAdd)
            disksToAdd
          }
        }
      }
    
      logger.info(s"Going to check if adding 1 disk to ${logAggregateName(aggregate)} is enough")
      enoughFreeCapacityWithAddedDisks(1)
    }
    
    def logFreeSpaceRatio(aggregate: AggregateInfo, size: Capacity, ratio: Double): Unit = {
      logger.info(s"Free space ratio for ${logAggregateName(aggregate)} ==> " +
                      "(current total size - current free size + requested capacity) / current total size = " +
                      s"(${aggregate.totalSize} - ${aggregate.freeSize} + $size) / ${aggregate.totalSize} = " +
                      ratio)
    }
  
    def logBeforeCheckNumOfDisksToAdd(aggregate: AggregateInfo, diskLimit: Int): Unit = {
      logger.info(s"Going to check how many disks we need to add to ${logAggregateName(aggregate)} so it will have " +
                      s"enough free capacity. Can add up to $diskLimit disks")
    }
    
    def logNumOfDisksToAddExceedsDiskLimit(aggregate: AggregateInfo, disksToAdd: Int, diskLimit: Int): Unit = {
      // The name "new" marks the synthetic aggregate built in choose, so it is described
      // differently in the logs.
      val description = if (aggregate.name == "new") { "New aggregate" } else { s"Existing aggregate '${aggregate.name}'" }
      logger.info(s"$description with ${aggregate.numberOfDisks} disks + $disksToAdd disks > $diskLimit disks ==> not good")
    }
  
    def logCanAddDisksToAggregate(aggregate: AggregateInfo, disksToAdd: Int): Unit = {
      logger.info(s"Addition of $disksToAdd disks to ${logAggregateName(aggregate)} is good")
    }
  
    /**
     * Log wording only; "new" is the name choose gives to the hypothetical aggregate it builds for
     * a new-aggregate check.
     */
    def logAggregateName(aggregate: AggregateInfo): String = {
      if (aggregate.name == "new") {
        "a new aggregate"
      } else {
        s"existing aggregate '${aggregate.name}'"
      }
    }
  
    def logFreeSpaceTestResult(aggregate: AggregateInfo, pass: Boolean, ratio: Double, desiredRatio: Double): Unit = {
      if (pass) {
        logger.info(s"Free space test for ${logAggregateName(aggregate)} passed because $ratio < $desiredRatio")
      } else {
        logger.info(s"Free space test for ${logAggregateName(aggregate)} failed because $ratio >= $desiredRatio")
      }
    }
  
    def logOverProvTestResult(aggregate: AggregateInfo, pass: Boolean, ratio: Double, desiredRatio: Double): Unit = {
      if (pass) {
        logger.info(s"Over provisioning test for ${logAggregateName(aggregate)} passed because $ratio < $desiredRatio")
      } else {
        logger.info(s"Over provisioning test for ${logAggregateName(aggregate)} failed because $ratio >= $desiredRatio")
      }
    }
  
    def logThinOverProvRatio(aggregate: AggregateInfo, volumeSize: Capacity, ratio: Double): Unit = {
      logger.info(s"Over provisioning ratio for ${logAggregateName(aggregate)} ==> " +
                      "(current over provisioning amount + requested capacity) / current free size = " +
                      s"(${aggregate.overProvisioningAmount} + $volumeSize) / ${aggregate.freeSize} = " +
                      ratio)
    }
  
    def logThickOverProvRatio(aggregate: AggregateInfo, volumeSize: Capacity, ratio: Double): Unit = {
      logger.info(s"Over provisioning ratio for ${logAggregateName(aggregate)} ==> " +
                      "over provisioning amount / (free size - requested capacity) = " +
                      s"${aggregate.overProvisioningAmount} / (${aggregate.freeSize} - $volumeSize) = " +
                      ratio)
    }
  }
  
  /**
   * Thin-provisioning rules: the free-space test ignores the requested size, while the
   * over-provisioning test counts it against the aggregate's free space.
   */
  class ThinChooser(
                     val volumeSize: Capacity,
                     val maxAggrFreeSpaceRatio: Double,
                     val maxAggrOverCommitmentCapacityRatio: Double
                   ) extends Chooser {
  
    val logger = LoggerFactory.getLogger("ThinChooser")
    
    /**
     * Returns 0 GB if the aggregate already fails the free-space test. Otherwise it returns the
     * volume size that would bring the over-provisioning ratio up to its limit. For example, free
     * 400 GB, limit 200% and current over-provisioning 500 GB gives 400 * 2 - 500 = 300 GB.
     */
    override def maxVolSize(aggregate: AggregateInfo): Capacity = {
      if (!freeSpaceTest(aggregate)) {
        logger.info(s"Not enough free space on ${aggregate.name} therefore max volume size is ${Capacity(0.0, Capacity.capacityUnits.Byte)}")
        Capacity(0.0, Capacity.capacityUnits.GB)
      } else {
        val maxSizeInBytesToSatisfyOverProvTest =
          (aggregate.freeSize.toBytes * maxAggrOverCommitmentCapacityRatio / 100) - aggregate.overProvisioningAmount.toBytes
        logger.info(s"max volume size to satisfy over provisioning test is (aggregateFree * overProvisioningRatio) / 100 - currentAggregateOverProvisioning = " +
                        s" (${aggregate.freeSize} * $maxAggrOverCommitmentCapacityRatio) / 100 - ${aggregate.overProvisioningAmount} =" +
                        s" ${Capacity(maxSizeInBytesToSatisfyOverProvTest, Capacity.capacityUnits.Byte)}")
  
        // A negative headroom, meaning the aggregate is already over-committed, becomes 0.
        val maxSizeInBytes = Math.max(maxSizeInBytesToSatisfyOverProvTest, 0.0)
        logger.info(s"max volume size on ${aggregate.name} is ${Capacity(maxSizeInBytes, Capacity.capacityUnits.Byte)} in bytes: $maxSizeInBytes")
        Capacity(maxSizeInBytes, Capacity.capacityUnits.Byte).convertTo(Capacity.capacityUnits.GB)
      }
  
    }
  
    /**
     * Passes while the used fraction stays below 1 minus the free-space percentage. For example,
     * 10 gives a threshold of 0.9, so at least 10% must remain free.
     */
    def freeSpaceTest(aggregate: AggregateInfo): Boolean = {
      val ratio = freeSpaceRatio(aggregate, 0.gigabyte)
      val desiredRatio = 1 - (maxAggrFreeSpaceRatio / 100)
      val pass = ratio < desiredRatio
      logFreeSpaceTestResult(aggregate, pass, ratio, desiredRatio)
      pass
    }
  
    /**
     * The ratio is (over-provisioning + requested size) / free size. For example, (500 + 100) /
     * 400 = 1.5, which passes a 200% limit (threshold 2.0).
     */
    def capacityOverProvTest(aggregate: AggregateInfo): Boolean = {
      val ratio = (aggregate.overProvisioningAmount.toBytes + volumeSize.toBytes).toDouble / aggregate.freeSize.toBytes
      logThinOverProvRatio(aggregate, volumeSize, ratio)
      val desiredRatio = maxAggrOverCommitmentCapacityRatio / 100
      val pass = ratio < desiredRatio
      logOverProvTestResult(aggregate, pass, ratio, desiredRatio)
      pass
    }
    
  }
  
  /**
   * Thick-provisioning rules: the requested size is counted as used space in the free-space test
   * and is taken out of free space in the over-provisioning test.
   */
  class ThickChooser(
                      val volumeSize: Capacity,
                      val maxAggrFreeSpaceRatio: Double,
                      val maxAggrOverCommitmentCapacityRatio: Double
                    ) extends Chooser {
  
    val logger = LoggerFactory.getLogger("ThickChooser")
  
    /**
     * Takes the smaller of two headrooms, clamped at zero. Example: free 400 GB, total 1000 GB and
     * a 10% free-space limit give 400 - 100 = 300. Over-provisioning 500 GB under a 200% limit
     * gives 400 - 250 = 150. The result is 150 GB.
     */
    override def maxVolSize(aggregate: AggregateInfo): Capacity = {
      val maxSizeInBytesToSatisfyFreeSpaceTest =
        aggregate.freeSize.toBytes - (aggregate.totalSize.toBytes * maxAggrFreeSpaceRatio / 100)
      logger.info(s"max volume size to satisfy free space test is aggregateFree - (aggregateTotal * freeSpaceRatio / 100) = " +
                      s"${aggregate.freeSize} - (${aggregate.totalSize} * $maxAggrFreeSpaceRatio / 100) = " +
                      s"${Capacity(maxSizeInBytesToSatisfyFreeSpaceTest, Capacity.capacityUnits.Byte)}")
  
      val maxSizeInBytesToSatisfyOverProvTest =
        aggregate.freeSize.toBytes - ((aggregate.overProvisioningAmount.toBytes.toDouble * 100) / maxAggrOverCommitmentCapacityRatio)
      logger.info(s"max volume size to satisfy over provisioning test is aggregateFree - (currentAggregateOverProvisioning * 100 / overProvisioningRatio) = " +
                      s"${aggregate.freeSize} - (${aggregate.overProvisioningAmount} * 100 / $maxAggrOverCommitmentCapacityRatio) = " +
                      s"${Capacity(maxSizeInBytesToSatisfyOverProvTest, Capacity.capacityUnits.Byte)}")
  
      val maxSizeInBytes = Math.max(0, Math.min(maxSizeInBytesToSatisfyFreeSpaceTest, maxSizeInBytesToSatisfyOverProvTest))
      logger.info(s"max volume size on ${aggregate.name} is therefore ${Capacity(maxSizeInBytes, Capacity.capacityUnits.Byte)} in bytes: $maxSizeInBytes")
      Capacity(maxSizeInBytes, Capacity.capacityUnits.Byte).convertTo(Capacity.capacityUnits.GB)
    }
  
    /**
     * Same threshold as the thin test, but the used fraction includes volumeSize.
     */
    def freeSpaceTest(aggregate: AggregateInfo): Boolean = {
      val ratio = freeSpaceRatio(aggregate, volumeSize)
      val desiredRatio = 1 - (maxAggrFreeSpaceRatio / 100)
      val pass = ratio < desiredRatio
      logFreeSpaceTestResult(aggregate, pass, ratio, desiredRatio)
      pass
    }
  
    def capacityOverProvTest(aggregate: AggregateInfo): Boolean = {
      // The volume must be strictly smaller than free space, which also keeps the divisor below
      // positive. For example, 500 / (400 - 100) is about 1.67, which passes a 200% limit.
      val volumeSizeValid = volumeSize < aggregate.freeSize
      if (!volumeSizeValid) {
        logger.info(s"Requested volume size ($volumeSize) should be smaller than aggregate free size (${aggregate.freeSize} " +
                        s"==> Ruling out aggregate '${aggregate.name}'")
        false
      } else {
        val ratio = aggregate.overProvisioningAmount.toBytes.toDouble / (aggregate.freeSize.toBytes - volumeSize.toBytes)
        logThickOverProvRatio(aggregate, volumeSize, ratio)
        val desiredRatio = maxAggrOverCommitmentCapacityRatio / 100
        val pass = ratio < desiredRatio
        logOverProvTestResult(aggregate, pass, ratio, desiredRatio)
        pass
      }
    }
    
  }
  
}

/**
 * Mixed into a component that supplies a logger and a ConfigDao; the three ratio defs query the
 * DAO on every call, so a config change shows up on the next call.
 */
trait AggregateChooser {
  import AggregateChooser._
  
  val logger: org.slf4j.Logger
  val configDao: ConfigDao
  
  val maxAggrFreeSpacePercentageConfigKey = "max_aggr_free_space_percentage"
  val maxAggrOverCommitmentCapacityPercentageConfigKey = "max_aggr_over_commitment_capacity_percentage"
  val ontapSpaceOverheadPercentageConfigKey = "ontap_space_overhead_percentage"
  
  /**
   * Throws RuntimeException when the key is absent; the value is a percentage, converted to a
   * ratio by the choosers.
   */
  def maxAggrFreeSpaceRatio = configDao.valueByKey(maxAggrFreeSpacePercentageConfigKey)
    .getOrElse(throw new RuntimeException(s"Key '$maxAggrFreeSpacePercentageConfigKey' not found in configuration"))
    .configValue.toDouble
  
  def maxAggrOverCommitmentCapacityRatio = configDao.valueByKey(maxAggrOverCommitmentCapacityPercentageConfigKey)
    .getOrElse(throw new RuntimeException(s"Key '$maxAggrOverCommitmentCapacityPercentageConfigKey' not found in configuration"))
    .configValue.toDouble
    
  def ontapSpaceOverheadRatio = configDao.valueByKey(ontapSpaceOverheadPercentageConfigKey)
    .getOrElse(throw new RuntimeException(s"Key '$ontapSpaceOverheadPercentageConfigKey' not found in configuration"))
    .configValue.toDouble
  
  /**
   * Names in these sets are never used: the first set is skipped by choose, the second by
   * relevantAggregatesForFas.
   */
  val defaultGlobalDiskSize = CapacityConstants.defaultDiskSize
  val aggregatesToExcludeForVsa = Set("aggr0")
  val forbiddenForFas = Set("aggr0", "coolvision_aggr",
                            "aggr0_root_sv5_cluster1_03", "aggr0_root_sv5_cluster1_04", "sv5_pe_ora_aggr1n3",
                            "sv5_pe_ora_aggr1n4", "sv5_pe_sql_aggr2n3", "sv5_pe_sql_aggr2n4")
  
  // Return those aggregates that can satisfy the requested capacity (used for FAS aggregates)
  def relevantAggregatesForFas(
                                requestedSize: Capacity,
                                thinProvisioning: Boolean,
                                aggregates: Seq[AggregateInfo]
                              ): Seq[AggregateInfo] = {
    // Only the chooser's tests are used here, so disk limits and overhead play no part in this
    // filter.
    val chooser = if (thinProvisioning) {
      new ThinChooser(requestedSize, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    } else {
      new ThickChooser(requestedSize, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    }
  
      // An aggregate is kept only if its name is not forbidden, it is online and the chooser's
      // tests pass.
      aggregates filter { aggregate =>
      if (forbiddenForFas.contains(aggregate.name)) {
        // You are not allowed to touch this!
        false
      } else if (aggregate.state != "online") {
        false
      } else {
        chooser.enoughFreeCapacity(aggregate)
      }
    }
  }
  
  // Return the aggregate that we should place the volume on
  def choose(
              requestedSize: Capacity,
              thinProvisioning: Boolean,
              aggregates: Seq[AggregateInfo],
              maxDisksPerAggregateToAllow: Int
            ): AggregateChooserOutput = {
    
    // Logs each exclusion so the choice can be traced in the logs.
    def checkAggregateName(aggregate: AggregateInfo): Boolean = {
      // Are we allowed to use this aggregate?
      if (aggregatesToExcludeForVsa contains aggregate.name) {
        logger.info(s"Aggregate '${aggregate.name}' appears in list of excluded aggregates ($aggregatesToExcludeForVsa) ==>" +
                        s" Ruling out aggregate '${aggregate.name}'")
        false
      } else {
        true
      }
    }
    
    // A hypothetical empty aggregate named "new": zero sizes and counts, the default disk size, no
    // volumes, online. As a def, it builds a fresh value on each use.
    def newAggregate = AggregateInfo(
      "new",
      0 gigabyte,
      0 gigabyte,
      0,
      defaultGlobalDiskSize,
      Seq(),
      0 gigabyte,
      "online"
    )
    
    // Disks needed for a brand-new aggregate to fit the request, or -1 when even
    // maxDisksPerAggregateToAllow disks are not enough.
    def getDiskCountForNewAggregate(chooser: Chooser): Int = {
      chooser.numberOfDisksToAddToHaveEnoughFreeCapacity(maxDisksPerAggregateToAllow, ontapSpaceOverheadRatio)(newAggregate)
    }
  
    
  
    // The request size goes into the chooser, so every test below is judged against this one
    // volume.
    val chooser = if (thinProvisioning) {
      new ThinChooser(requestedSize, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    } else {
      new ThickChooser(requestedSize, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    }
  
    logger.info(s"Choose aggregate for capacity request of $requestedSize thin provisioning = $thinProvisioning " +
                    s"max disks per aggregate = $maxDisksPerAggregateToAllow")
    logger.info(s"Aggregates: $aggregates")
    logger.info(s"Current ratios: Max aggregate free space ratio=${maxAggrFreeSpaceRatio}%, " +
                    s"Max aggregate over commitment capacity ratio=${maxAggrOverCommitmentCapacityRatio}%, " +
                    s"Ontap space overhead ratio=${ontapSpaceOverheadRatio}%")
  
    // filter out aggregates whose state isn't online and whose name is on the excluded list
    val aggregatesToConsider = aggregates filter { aggregate =>
      checkAggregateName(aggregate) && aggregate.state == "online"
    }
    logAggregatesToConsider(aggregatesToConsider)
    
    // Order is kept, which matters for the tie-breaking below.
    val aggregatesWithEnoughFreeCapacity = aggregatesToConsider filter chooser.enoughFreeCapacity
    logAggregatesWithEnoughFreeCapacity(aggregatesWithEnoughFreeCapacity, requestedSize)
    
    if (aggregatesWithEnoughFreeCapacity.nonEmpty) {
      // minBy keeps the first aggregate with the fewest disks when several tie.
      val aggrWithMinNumberOfDisks = aggregatesWithEnoughFreeCapacity.minBy(_.numberOfDisks)
      // Found aggregate that already has enough free capacity to accommodate requested size
      val output = UseExistingAggregate(aggrWithMinNumberOfDisks.name, aggrWithMinNumberOfDisks.diskSize)
      logger.info(s"Will use existing aggregate ${output.aggregateName}")
      output
    } else {
      // Aggregates already at the disk limit cannot grow and are dropped before any disk counts
      // are computed.
      val aggregatesCanAddDisks = aggregatesToConsider.filter(_.numberOfDisks < maxDisksPerAggregateToAllow) // filter aggregates that can have disks added to them
      logAggregatesCanAddDisks(aggregatesCanAddDisks)
      
      // The shadowing val keeps the trait's def from querying the DAO once per aggregate, so every
      // aggregate uses the same value.
      val ontapSpaceOverheadRatio = this.ontapSpaceOverheadRatio // take current value of ontapSpaceOverheadRatio and close over it
      val numberOfDisksToAddToAccommodateVolume = (aggregate: AggregateInfo) => {
        chooser.numberOfDisksToAddToHaveEnoughFreeCapacity(maxDisksPerAggregateToAllow,
          ontapSpaceOverheadRatio)(aggregate)
      }
      // map aggregates to how many disks we will need to add until they have enough free capacity for requested size
      // (negative number means disk addition is not good)
      // (if more than one number works for aggregate, the smaller one will be chosen)
      val aggregatesThatDiskAdditionWillSolveTheirProblem: Seq[(AggregateInfo, Int)] =
        // Pairs each aggregate with its needed disk count and drops the -1 results, so every
        // remaining pair is a workable disk addition.
        aggregatesCanAddDisks map (aggregate => {
          aggregate -> numberOfDisksToAddToAccommodateVolume(aggregate)
        }) filter { _._2 >= 0 }
  
      if (aggregatesThatDiskAdditionWillSolveTheirProblem.isEmpty) {
        logger.info(s"There are no aggregates that disk addition will solve their problem")
        
        // Reached when no existing aggregate works as it is or after adding disks; a fresh
        // aggregate is tried next.
        val numberOfDisksRequired = getDiskCountForNewAggregate(chooser)
        if (numberOfDisksRequired < 0) {
          logger.info(s"Unable to create a new aggregate that will accommodate requested capacity of $requestedSize")
          // Reports the best any option could reach: each considered aggregate and the new one are
          // filled to the disk limit, and the largest maxVolSize wins. Prepending newAggregate
          // keeps the sequence non-empty, so max cannot fail.
          val maxVolumeSize = {
            val ontapSpaceOverheadRatio = this.ontapSpaceOverheadRatio // take current value of ontapSpaceOverheadRatio and close over it
            (newAggregate +: aggregatesToConsider) map { aggregate =>
              chooser.maxVolSizeWithAddedDisks(maxDisksPerAggregateToAllow, ontapSpaceOverheadRatio)(aggregate)
            } max
          }
          NoSuitableAggregate(maxVolumeSize)
        } else {
          logger.info(s"A new aggregate will be created with $numberOfDisksRequired disks of size " +
                          s"$defaultGlobalDiskSize")
          // The name is derived from all input aggregates, including excluded and offline ones, so
          // it cannot reuse any of their names.
          AddNewAggregate(nextAggregateName(aggregates), numberOfDisksRequired, defaultGlobalDiskSize)
        }
  
      } else {
        logAggregatesThatDiskAdditionWillSolveTheirProblem(aggregatesThatDiskAdditionWillSolveTheirProblem)
  
        // Find aggregate to which we should add disks such that required capacity will be the smallest
        val aggregateWithMinimalCapacityToAdd = aggregatesThatDiskAdditionWillSolveTheirProblem.minBy(o => {
          val (agg, disksToAdd) = o
          agg.diskSize * disksToAdd
        })
        logger.info(s"Will add ${aggregateWithMinimalCapacityToAdd._2} disks " +
                        s"of size ${aggregateWithMinimalCapacityToAdd._1.diskSize.convertTo(Capacity.capacityUnits.GB)} " +
                        s"to aggregate ${aggregateWithMinimalCapacityToAdd._1.name}")
  
        AddDisksToAggregate(
          aggregateWithMinimalCapacityToAdd._1.name,
          aggregateWithMinimalCapacityToAdd._2,
          aggregateWithMinimalCapacityToAdd._1.diskSize)
      }
  
    }
  }
  
  // Compute the maximum size of a volume that can be placed on the specified aggregate
  def maxVolSizeForAggregate(thinProvisioning: Boolean, maxDisksPerAggregateToAllow: Int)
                            (aggregate: AggregateInfo): Capacity = {
    logger.info(s"Computing max volume size for aggregate ${aggregate.name}. Current ratios: " +
                    s"Max aggregate free space ratio=${maxAggrFreeSpaceRatio}%, " +
                    s"Max aggregate over commitment capacity ratio=${maxAggrOverCommitmentCapacityRatio}%, " +
                    s"Ontap space overhead ratio=${ontapSpaceOverheadRatio}%")
    // A zero volume size works here because neither chooser's maxVolSize reads volumeSize; the
    // result depends only on the aggregate, the limits and the disk cap.
    val chooser = if (thinProvisioning) {
      new ThinChooser(0 gigabyte, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    } else {
      new ThickChooser(0 gigabyte, maxAggrFreeSpaceRatio, maxAggrOverCommitmentCapacityRatio)
    }
    chooser.maxVolSizeWithAddedDisks(maxDisksPerAggregateToAllow, ontapSpaceOverheadRatio)(aggregate)
  }
  
  // Return the next available aggregate name, given the list of aggregates currently available
  def nextAggregateName(aggregates: Seq[AggregateInfo]): String = {
    // Result is the prefix followed by 2 when no name matches the pattern, otherwise the prefix
    // followed by the highest number found plus one.
    val aggrNames = aggregates.map(_.name)
    // only names matching the aggregate name pattern are taken into account
    val aggregatesWithAggrPrefix = aggrNames filter (_.matches(CapacityConstants.aggregateNameRegex))
    if (aggregatesWithAggrPrefix.isEmpty) {
      CapacityConstants.aggregateNamePrefix + 2
    } else {
      val maxDigits = aggregatesWithAggrPrefix.map{ aggregateName =>
        // Whatever follows the first four characters of a matching name is parsed as the number;
        // for example, numbers 1 and 3 lead to 4.
        val digits = aggregateName.substring(4)
        digits.toInt
      }.max
      CapacityConstants.aggregateNamePrefix + (maxDigits + 1)
    }
  }
  
  /**
   * A thin chooser with a zero volume size and a silent logger, used to judge an aggregate on its
   * own. As an object, it is built once on first access, so it keeps the ratios read from config
   * at that moment.
   */
  object NoVolumeChooser extends ThinChooser(
    0 gigabyte,
    maxAggrFreeSpaceRatio,
    maxAggrOverCommitmentCapacityRatio) {
    override val logger = NOPLogger.NOP_LOGGER
  }
  
  // Get status for aggregate
  // availableVsaCapacity - how much more capacity we are allowed to allocate to the vsa
  def aggregateStatus(aggregate: AggregateInfo, availableVsaCapacity: Capacity): AggregateStatus = {
    val chooser = NoVolumeChooser

    if (aggregate.volumeNames.isEmpty) {
      ShouldBeRemoved(aggregate, aggregate.diskSize, aggregate.numberOfDisks)
    } else if (chooser.enoughFreeCapacity(aggregate)) {
      AggregateOk(aggregate)
    } else {
      // A cap high enough that numberOfDisksToAddToHaveEnoughFreeCapacity is limited only by
      // capacity; the real per-aggregate cap is applied on the next lines.
      val noDiskLimit = 1000 // no limit for disks that can be added to an aggregate
      val disksNeeded =
        chooser.numberOfDisksToAddToHaveEnoughFreeCapacity(noDiskLimit, ontapSpaceOverheadRatio)(aggregate)
      // Needed disks are cut to the room left under the per-aggregate cap. For example, 3 needed
      // with room for 2 gives 2. A -1 result, or no room at all, gives a value of zero or below.
      val disksToAdd = Math.min(disksNeeded, CapacityConstants.maxDisksPerAggregate - aggregate.numberOfDisks)
      if (disksToAdd <= 0) {
        // more disks are needed but we cannot add any disks to this aggregate
        MoreDisksNeededButDiskLimitExceeded(aggregate, disksNeeded, aggregate.diskSize, aggregate.numberOfDisks)
      } else {
        // Only the disks that fit under the cap are priced against the available vsa capacity,
        // using raw disk size.
        if (aggregate.diskSize * disksToAdd > availableVsaCapacity) {
          // more disks are needed and in principle can be added but there is not enough available vsa capacity
          // to allocate them to this aggregate
          MoreDisksNeededButVsaLimitExceeded(
            aggregate, disksNeeded, aggregate.diskSize, aggregate.numberOfDisks, availableVsaCapacity)
        } else {
          // more disks are needed and there is enough available vsa capacity to add the disks to this aggregate
          NeedsMoreDisks(aggregate, disksToAdd, aggregate.diskSize)
        }
      }
    }
  }
  
  /**
   * Logs each candidate as "name -> count disks of size", with the disk size shown in GB.
   */
  def logAggregatesThatDiskAdditionWillSolveTheirProblem(
                                                          aggregatesThatDiskAdditionWillSolveTheirProblem: Seq[(AggregateInfo, Int)]
                                                        ): Unit = {
    logger.info(s"Existing aggregates that disk addition will solve their problem ==> " +
                    s"${aggregatesThatDiskAdditionWillSolveTheirProblem map { aggr => s"${aggr._1.name} -> ${aggr._2} disks of ${aggr._1.diskSize.convertTo(Capacity.capacityUnits.GB) }" } mkString ", "}")
  }
  
  /**
   * The three helpers below log either a "none" message or the comma-separated names of the
   * aggregates at that stage of choose.
   */
  def logAggregatesToConsider(aggregatesToConsider: Seq[AggregateInfo]): Unit = {
    if (aggregatesToConsider.size == 0) {
      logger.info(s"There are no aggregates found with non-excluded name")
    } else {
      logger.info(s"Aggregates to consider with non-excluded name: ${aggregatesToConsider map (_.name) mkString ", "}")
    }
  }
  
  def logAggregatesWithEnoughFreeCapacity(aggregatesWithEnoughFreeCapacity: Seq[AggregateInfo],
                                          requestedSize: Capacity): Unit = {
    if (aggregatesWithEnoughFreeCapacity.size == 0) {
      logger.info(s"There are no aggregates found with enough capacity to accommodate requested capacity of " +
                      s"$requestedSize")
    } else {
      logger.info(s"Aggregates to consider with enough free capacity: " +
                      s"${aggregatesWithEnoughFreeCapacity map (_.name) mkString ", "}")
    }
  }
  
  def logAggregatesCanAddDisks(aggregatesCanAddDisks: Seq[AggregateInfo]): Unit = {
    if (aggregatesCanAddDisks.size == 0) {
      logger.info(s"There are no aggregates that we can add disks to")
    } else {
      logger.info(s"Aggregates that we can add disks to: ${aggregatesCanAddDisks map (_.name) mkString ", "}")
    }
  }
  
}
