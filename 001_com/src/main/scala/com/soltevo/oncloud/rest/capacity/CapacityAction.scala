/*
 * Converts a capacity-planning AggregateStatus into a CapacityAction REST model. The companion
 * apply matches on the status, copies the aggregate's name, disk count, disk size and volume names
 * into CapacityActionParameters, and tags the result with a string equal to the matched case's
 * name.
 */
package com.soltevo.oncloud.rest.capacity

import com.soltevo.oncloud.capacity.AggregateChooser._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.annotation.meta.field

object CapacityAction {
  /**
   * Parameters a case doesn't set keep their defaults, 0 for numOfDisks and null for the rest, so
   * clients must tolerate nulls.
   */
  def apply(status: AggregateStatus): CapacityAction = status match {
    case NeedsMoreDisks(aggregate, disksNeeded, diskSize) => CapacityAction(
      actionType = "NeedsMoreDisks",
      parameters = CapacityActionParameters(
        aggregateName = aggregate.name,
        numOfDisks = disksNeeded,
        diskSize = diskSize,
        volumeNames = aggregate.volumeNames
      )
    )
    // The status's fourth field is dropped, so the output differs from NeedsMoreDisks only in
    // actionType.
    case MoreDisksNeededButDiskLimitExceeded(aggregate, disksNeeded, diskSize, _) =>
      CapacityAction(
        actionType = "MoreDisksNeededButDiskLimitExceeded",
        parameters = CapacityActionParameters(
          aggregateName = aggregate.name,
          numOfDisks = disksNeeded,
          diskSize = diskSize,
          volumeNames = aggregate.volumeNames
        )
      )
    // Only this case fills maxCapacity, from the status's vsaLimit.
    case MoreDisksNeededButVsaLimitExceeded(aggregate, disksNeeded, diskSize, _, vsaLimit) =>
      CapacityAction(
        actionType = "MoreDisksNeededButVsaLimitExceeded",
        parameters = CapacityActionParameters(
          aggregateName = aggregate.name,
          numOfDisks = disksNeeded,
          diskSize = diskSize,
          volumeNames = aggregate.volumeNames,
          maxCapacity = vsaLimit
        )
      )
    // Here numOfDisks holds the aggregate's current disk count, not disks needed, and volumeNames
    // stays null.
    case ShouldBeRemoved(aggregate, diskSize, currentDisks) =>
      CapacityAction(
        actionType = "ShouldBeRemoved",
        parameters = CapacityActionParameters(
          aggregateName = aggregate.name,
          numOfDisks = currentDisks,
          diskSize = diskSize
        )
      )
    // Any other status throws UnsupportedOperationException without a message, so callers may pass
    // only the four handled kinds.
    case _ => throw new UnsupportedOperationException
  }
}

@ApiModel("CapacityActionParameters")
case class CapacityActionParameters(
    @(ApiModelProperty @field)(
      value = "Aggregate name",
      required = false
    )
    aggregateName: String,
    @(ApiModelProperty @field)(
      value = "Number opf disks relevant to the action",
      required = false
    )
    numOfDisks: Int = 0,
    @(ApiModelProperty @field)(
      value = "The size of the disks needed",
      required = false
    )
    diskSize: Capacity = null,
    @(ApiModelProperty @field)(
      value = "A limited list of volumes on the aggregate",
      required = false
    )
    volumeNames: Seq[String] = null,
    @(ApiModelProperty @field)(
      value = "The maximum capacity of the VSA",
      required = false
    )
    maxCapacity: Capacity = null
)

@ApiModel("CapacityAction")
case class CapacityAction(
    @(ApiModelProperty @field)(
      value = "The type of the Action",
      required = true
    )
    actionType: String,
    @(ApiModelProperty @field)(
      value = "The relevant parameters of the action",
      required = true
    )
    parameters: CapacityActionParameters
)
