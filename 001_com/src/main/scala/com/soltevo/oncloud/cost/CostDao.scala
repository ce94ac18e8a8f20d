/*
 * Holds two stateless EJB DAOs for cost data: CostDetail rows keyed by monthly cost retrieval and
 * working environment, and MonthlyCostRetrieval records keyed by user, month and year. Each
 * createOrUpdate first looks up the stored row by that key through a named query, copies the
 * changing fields onto it if found, and saves the result. A second save for the same key therefore
 * updates the row instead of adding a new one.
 */
package com.soltevo.oncloud.cost

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.cost.model.{CostDetail, MonthlyCostRetrieval}

@Stateless
class CostDao extends BaseEntityDaoImpl[CostDetail] {

  def costsForMonthlyCostRetrieval(monthlyCostRetrievalId: Int): Seq[CostDetail] = {
    val query = this.entityManager.createNamedQuery("GET_ALL_FOR_MONTHLY_COST_RETRIEVAL")
    query.setParameter("monthlyCostRetrievalId", monthlyCostRetrievalId)
    getResultListAndCast(query)
  }

  /**
   * On a match, only computeCost and storageCost are copied onto the stored row, and the other
   * fields of the incoming detail are ignored. With no match, the incoming object is saved as
   * given.
   */
  def createOrUpdate(costDetail: CostDetail): CostDetail = {
    val fromDb = this.getByMonthlyCostRetrievalAndWorkingEnvironment(
      costDetail.monthlyCostRetrieval.id, costDetail.workingEnvironment.id)
    val costDetailsToPersist = fromDb.fold(costDetail){ existing =>
      existing.computeCost = costDetail.computeCost
      existing.storageCost = costDetail.storageCost
      existing
    }
    this.save(costDetailsToPersist)
  }

  def getByMonthlyCostRetrievalAndWorkingEnvironment(monthlyCostRetrievalId: Int,
                                                     workingEnvironmentId: Int): Option[CostDetail] = {
    val query = this.entityManager.createNamedQuery("GET_BY_MONTHLY_COST_RETRIEVAL_AND_WE")
    query.setParameter("monthlyCostRetrievalId", monthlyCostRetrievalId)
    query.setParameter("workingEnvironmentId", workingEnvironmentId)
    getSingleResultAndCast(query)
  }

  def costsForWorkingEnvironment(workingEnvironmentId: String) : Seq[CostDetail] = {
    val query = entityManager.createNamedQuery("COST_DETAIL_BY_WORKING_ENV_ID")
    query.setParameter("workingEnvironmentId", workingEnvironmentId)
    getResultListAndCast(query)
  }
}

@Stateless
class MonthlyCostRetrievalDao extends BaseEntityDaoImpl[MonthlyCostRetrieval] {
  /**
   * On a match for the same user, month and year, only status is carried over to the stored
   * record.
   */
  def createOrUpdate(monthlyCostRetrieval: MonthlyCostRetrieval): MonthlyCostRetrieval = {
    val fromDb = this.getByMonthYearAndUser(monthlyCostRetrieval.user.id, monthlyCostRetrieval.month,
      monthlyCostRetrieval.year)
    val monthlyCostRetrievalToPersist = fromDb.fold(monthlyCostRetrieval) { existing =>
      existing.status = monthlyCostRetrieval.status
      existing
    }
    this.save(monthlyCostRetrievalToPersist)
  }

  def getByMonthYearAndUser(userId: Int, month: Int, year: Int): Option[MonthlyCostRetrieval]= {
    val query = entityManager.createNamedQuery("GET_BY_MONTH_YEAR_AND_USER")
    query.setParameter("userId", userId)
    query.setParameter("month", month)
    query.setParameter("year", year)
    getSingleResultAndCast(query)
  }

  def getLatestForUser(userId: Int): Option[MonthlyCostRetrieval] = {
    val query = entityManager.createNamedQuery("LATEST_MONTHLY_RETRIEVAL_FOR_USER")
    query.setParameter("userId", userId)
    // Limits the result to one row; the named query's ordering decides which record counts as
    // latest.
    query.setMaxResults(1)
    getSingleResultAndCast(query)
  }

  /**
   * Uses the same named query as getLatestForUser, cut to numLatest rows, so numLatest = 3 returns
   * at most three records.
   */
  def getXLatestForUser(userId: Int, numLatest: Int): Seq[MonthlyCostRetrieval] = {
    val query = entityManager.createNamedQuery("LATEST_MONTHLY_RETRIEVAL_FOR_USER")
    query.setParameter("userId", userId)
    query.setMaxResults(numLatest)
    getResultListAndCast(query)
  }
}
