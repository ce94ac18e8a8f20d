/*
 * Stores one working environment's compute and storage cost for one monthly cost retrieval as
 * plain Double amounts. The companion builds entities from Money values and names the queries
 * declared on the entity, which filter by environment public id (sorted by year, then month), by
 * retrieval and environment internal ids, or by retrieval alone.
 */
package com.soltevo.oncloud.cost.model

import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.rest.common.model.Money
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

import scala.annotation.meta.field
import scala.beans.BeanProperty

object CostDetail {
  /**
   * Keeps only the amount of each Money.
   */
  def apply(retrieval: MonthlyCostRetrieval, workingEnvironment: WorkingEnvironment, computeCost: Money, storageCost: Money): CostDetail =
    new CostDetail(retrieval, workingEnvironment, computeCost.amount, storageCost.amount)

  /**
   * Each constant is reused as a NamedQuery name below, so renaming one renames the query.
   */
  final val COST_DETAIL_BY_WORKING_ENV_ID = "COST_DETAIL_BY_WORKING_ENV_ID"
  final val GET_BY_MONTHLY_COST_RETRIEVAL_AND_WE = "GET_BY_MONTHLY_COST_RETRIEVAL_AND_WE"
  final val GET_ALL_FOR_MONTHLY_COST_RETRIEVAL = "GET_ALL_FOR_MONTHLY_COST_RETRIEVAL"

}

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = CostDetail.COST_DETAIL_BY_WORKING_ENV_ID,
    query = "SELECT cd FROM CostDetail AS cd WHERE cd.workingEnvironment.publicId = :workingEnvironmentId " +
      "ORDER BY cd.monthlyCostRetrieval.year, cd.monthlyCostRetrieval.month"),
  new NamedQuery(name = CostDetail.GET_BY_MONTHLY_COST_RETRIEVAL_AND_WE,
    query = "SELECT cd FROM CostDetail AS cd WHERE cd.monthlyCostRetrieval.id = :monthlyCostRetrievalId " +
      "AND cd.workingEnvironment.id = :workingEnvironmentId"),
  new NamedQuery(name = CostDetail.GET_ALL_FOR_MONTHLY_COST_RETRIEVAL,
    query = "SELECT cd FROM CostDetail AS cd WHERE cd.monthlyCostRetrieval.id = :monthlyCostRetrievalId")
))
class CostDetail(@(ManyToOne @field)
                 @(JoinColumn @field)(name = "monthly_cost_retrieval_id")
                 var monthlyCostRetrieval: MonthlyCostRetrieval,
                 @(ManyToOne @field)
                 @(JoinColumn @field)(name = "working_environment_id")
                 var workingEnvironment: WorkingEnvironment,
                 @BeanProperty
                 var computeCost: Double,
                 @BeanProperty
                 var storageCost: Double) extends BaseEntity {

  /**
   * JPA needs a no-argument constructor to instantiate loaded entities; references start null and
   * costs zero until fields are populated.
   */
  def this() {
    this(null, null, 0.0, 0.0)
  }

}
