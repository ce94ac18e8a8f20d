/*
 * Builds the REST response that reports a working environment's storage sizes and its per-month
 * costs, documented for Swagger through field annotations. Callers make a StorageDetail, usually
 * from optional NetApp capacities plus an EBS capacity, and map each model cost record through
 * CostDetail. They then pass both to WorkingEnvironmentCostResponse.apply. All fields are mutable
 * bean properties, so serializers and other code can read or reset them through getters and
 * setters.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import java.util.{List => JList}

import com.soltevo.oncloud.cost.model.{CostDetail => ModelCostDetail}
import scala.beans.BeanProperty
import scala.collection.JavaConversions._
import java.util.Date

import com.soltevo.oncloud.facade.CostFacade.NetappCapacity
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rest.common.model.Money.MoneyDouble
import com.soltevo.oncloud.rest.common.model._
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity => ModelCapacity}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

object WorkingEnvironmentCostResponse {
  /**
   * Takes a Scala Seq and hands it to a constructor that wants a java.util.List. The implicit
   * JavaConversions import converts it, so callers never build a Java list themselves.
   */
  def apply(
             storage: StorageDetail,
             costs: Seq[CostDetail]
           ): WorkingEnvironmentCostResponse =
    new WorkingEnvironmentCostResponse(storage, costs)
}

@ApiModel("Working environment cost response")
class WorkingEnvironmentCostResponse(
                                      @(ApiModelProperty@scala.annotation.meta.field)(
                                        value = "working environment storage details",
                                        required = true
                                      )
                                      @BeanProperty var storage: StorageDetail,
                                      @(ApiModelProperty@scala.annotation.meta.field)(
                                        value = "working environment cost details",
                                        required = true
                                      )
                                      @BeanProperty var costs: JList[CostDetail]
                                    )

object CostDetail {
  /**
   * Flattens one model cost record. The period month, year and last-modified date come from its
   * monthlyCostRetrieval, and both cost amounts become REST Money through dollars. For example, a
   * compute cost of 12.5 becomes Money for 12.5 dollars.
   */
  def apply(modelCost: ModelCostDetail): CostDetail = CostDetail(
    month = modelCost.monthlyCostRetrieval.month,
    year = modelCost.monthlyCostRetrieval.year,
    lastModified = modelCost.monthlyCostRetrieval.lastModified,
    computeCost = modelCost.computeCost.dollars,
    storageCost = modelCost.storageCost.dollars
  )

  def apply(
             month: Int,
             year: Int,
             lastModified: Date,
             computeCost: Money,
             storageCost: Money
           ): CostDetail =
    new CostDetail(month, year, lastModified, computeCost, storageCost)
}

/**
 * Each instance covers a single month and year, with compute and storage costs kept apart rather
 * than summed.
 */
@ApiModel("Working environment cost details")
class CostDetail(
                  @(ApiModelProperty@scala.annotation.meta.field)(
                    value = "cost period month",
                    required = true
                  )
                  @BeanProperty var month: Int,
                  @(ApiModelProperty@scala.annotation.meta.field)(
                    value = "cost period year",
                    required = true
                  )
                  @BeanProperty var year: Int,
                  @(ApiModelProperty@scala.annotation.meta.field)(
                    value = "cost last modification date",
                    required = true
                  )
                  @BeanProperty var lastModified: Date,
                  @(ApiModelProperty@scala.annotation.meta.field)(
                    value = "Working environment cost for the period due computation",
                    required = true
                  )
                  @BeanProperty var computeCost: Money,
                  @(ApiModelProperty@scala.annotation.meta.field)(
                    value = "Working environment cost for the period due storage",
                    required = true
                  )
                  @BeanProperty var storageCost: Money
                )

object StorageDetail {
  /**
   * Gives an instance whose three sizes are all null, for use where no storage data is available.
   */
  def apply(): StorageDetail = new StorageDetail(null, null, null)

  /**
   * The arguments are model capacities, but the fields are typed with the REST Capacity. This
   * relies on the conversions in scope from the Capacity._ import.
   */
  def apply(
             usedCapacity: ModelCapacity,
             requestedCapacity: ModelCapacity,
             ebsCapacity: ModelCapacity
           ): StorageDetail =
    new StorageDetail(
      usedCapacity,
      requestedCapacity,
      ebsCapacity
    )

  /**
   * The NetApp figures are optional, while the EBS capacity is always passed through. With None,
   * used and requested sizes are left null and only ebsSize is set. With Some(c), they come from
   * c.usedCapacity and c.requestedCapacity.
   */
  def apply(
             npsCapacity: Option[NetappCapacity],
             ebsCapacity: ModelCapacity
           ): StorageDetail =
    npsCapacity.fold(apply(null, null, ebsCapacity)) { npsCapacityVal =>
      apply(
        npsCapacityVal.usedCapacity,
        npsCapacityVal.requestedCapacity,
        ebsCapacity
      )
    }
}

/**
 * usedSize and requestedSize both come from the NetApp capacity. ebsSize holds the separately
 * tracked EBS capacity.
 */
@ApiModel("Working environment storage details")
class StorageDetail(
                     @(ApiModelProperty@scala.annotation.meta.field)(value = "storage used size", required = true)
                     @BeanProperty
                     var usedSize: Capacity,

                     @(ApiModelProperty@scala.annotation.meta.field)(value = "storage requested size", required = true)
                     @BeanProperty
                     var requestedSize: Capacity,
                     @(ApiModelProperty@scala.annotation.meta.field)(
                       value = "EBS storage requested size",
                       required = true
                     )
                     @BeanProperty
                     var ebsSize: Capacity
                   )
