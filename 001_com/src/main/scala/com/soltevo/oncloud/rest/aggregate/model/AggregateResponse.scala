/*
 * Builds the REST view of an aggregate and reduces it to an AggregateInfo for capacity
 * calculations. The companion apply assembles the response from the aggregate message plus
 * separately gathered disks, volumes and EBS volumes. The imported JavaConversions turn Scala
 * sequences into the Java lists that the bean properties expose, and turn them back when mapping.
 * The two conversion methods differ only in disk size: FAS aggregates report zero, while VSA
 * aggregates take the first EBS volume's size and require at least one.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.storage.model.Volume
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity => storageCapacity}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Aggregate => aggr}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.beans.BeanProperty
import scala.collection.JavaConversions.{seqAsJavaList, asScalaBuffer}

@ApiModel("AggregateResponse")
case class AggregateResponse(@BeanProperty @ApiModelProperty(value = "Aggregate name", required = true) name: String,
                             @BeanProperty @ApiModelProperty(value = "Available capacity", required = true) availableCapacity: Capacity,
                             @BeanProperty @ApiModelProperty(value = "Total capacity", required = true) totalCapacity: Capacity,
                             @BeanProperty @ApiModelProperty(value = "Volumes", required = true) volumes: java.util.List[Volume],
                             @BeanProperty @ApiModelProperty(value = "EBS volumes", required = true) ebsVolumes: java.util.List[EbsVolume],
                             @BeanProperty @ApiModelProperty(value = "Disks", required = true) disks: java.util.List[Disk],
                             @BeanProperty @ApiModelProperty(value = "State", required = true) state: String)
object AggregateResponse {
  /**
   * Name, capacities and state come from the message, while the three Scala sequences become Java
   * lists through the implicit seqAsJavaList conversion.
   */
  def apply(aggregate: aggr, disks: Seq[Disk], volumes: Seq[Volume], ebsVolumes: Seq[EbsVolume]): AggregateResponse = {
    AggregateResponse(
      name = aggregate.name,
      availableCapacity = aggregate.availableCapacity,
      totalCapacity = aggregate.totalCapacity,
      volumes = volumes,
      ebsVolumes = ebsVolumes,
      disks = disks,
      state = aggregate.state
    )
  }

  /**
   * Disk size is fixed at zero bytes here.
   */
  def fasAggregateToAggregateInfo(aggregate: AggregateResponse): AggregateInfo = {
    toAggregateInfo(aggregate, diskSize = Capacity(0.0, storageCapacity.capacityUnits.Byte))
  }

  def vsaAggregateToAggregateInfo(aggregate: AggregateResponse): AggregateInfo = {
    // Checked first so that indexing the first EBS volume below cannot fail on an empty list.
    if (aggregate.ebsVolumes.isEmpty) {
      throw new IllegalStateException(s"Aggregate ${aggregate.name} does not have any ebs volumes attached")
    }

    toAggregateInfo(aggregate, diskSize = aggregate.ebsVolumes(0).size)
  }

  /**
   * The disk count is the length of the disks list. Over-provisioning sums the unused space of
   * thin-provisioned volumes only: thin volumes of 100 GB with 30 GB used and 50 GB fully used
   * give 70 GB, and thick volumes add nothing.
   */
  private def toAggregateInfo(aggregate: AggregateResponse, diskSize: Capacity): AggregateInfo = {
    AggregateInfo(
      name = aggregate.name,
      totalSize = aggregate.totalCapacity,
      freeSize = aggregate.availableCapacity,
      numberOfDisks = aggregate.disks.size(),
      diskSize = diskSize,
      volumeNames = aggregate.volumes.map(_.name),
      // unused space of the thin-provisioned volumes
      overProvisioningAmount = aggregate.volumes.filter(_.thinProvisioned).foldLeft(0 gigabyte)
      { (sum, v) => sum + v.totalSize - v.usedSize },
      state = aggregate.state
    )
  }

}
