package com.soltevo.oncloud.cost.model

import java.util.Date
import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.security.model.User
import org.hibernate.annotations.Type

import scala.annotation.meta.field
import scala.beans.BeanProperty

/**
 * Utility methods and constants
 */
object MonthlyCostRetrieval {

  object MonthAndYear {
    def apply(monthlyRetrieval: MonthlyCostRetrieval): MonthAndYear =
      MonthAndYear(monthlyRetrieval.month, monthlyRetrieval.year)

    def apply(): MonthAndYear = {
      val cal = java.util.Calendar.getInstance()
      cal.setTime(new Date)
      // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12, matching the stored month.
      // Uses the default time zone.
      MonthAndYear(cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.YEAR))
    }
  }

  case class MonthAndYear(month: Int, year: Int) extends Ordered[MonthAndYear] {
    /**
     * Orders by year, then month. For example, 1/2024 against 12/2023 gives 1, so January 2024
     * comes later.
     */
    override def compare(that: MonthAndYear): Int = {
      val yearDiff = this.year - that.year
      if (yearDiff != 0) {
        yearDiff
      } else {
        this.month - that.month
      }
    }

    /**
     * Consecutive months differ by exactly 1 across a year boundary. For example, 12/2023 gives
     * 24288 and 1/2024 gives 24289.
     */
    def toMonths: Int = {
      this.month + 12 * this.year
    }
  }

  final val LATEST_MONTHLY_RETRIEVAL_FOR_USER = "LATEST_MONTHLY_RETRIEVAL_FOR_USER"
  final val GET_BY_MONTH_YEAR_AND_USER = "GET_BY_MONTH_YEAR_AND_USER"

  /**
   * Stored as plain strings in the status column, so renaming either one breaks matching against
   * existing rows.
   */
  final val SUCCESS = "SUCCESS"
  final val FAILURE = "FAILURE"

}

/**
 * This status represents a single retrieval request of a user and its status.
 *
 * @param user the user who made the request
 * @param month the month the data corresponds to
 * @param year the year the data corresponds to
 * @param status status of operation
 * @param lastModified the last time this record was modified
 */
@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = MonthlyCostRetrieval.LATEST_MONTHLY_RETRIEVAL_FOR_USER,
    query = "SELECT mr FROM MonthlyCostRetrieval AS mr WHERE mr.user.id = :userId " +
      "ORDER BY mr.year DESC, mr.month DESC"),
  new NamedQuery(name = MonthlyCostRetrieval.GET_BY_MONTH_YEAR_AND_USER,
    query = "SELECT mr FROM MonthlyCostRetrieval AS mr WHERE mr.user.id = :userId" +
      " AND mr.year = :year AND mr.month = :month")
))
case class MonthlyCostRetrieval(@(OneToOne @field)
                                @(JoinColumn @field)(name = "user_id")
                                var user: User,
                                @BeanProperty var month: Int, @BeanProperty var year: Int,
                                @BeanProperty var status: String,
                                @(Type @field)(`type` = "com.soltevo.oncloud.common.db.DateAsBigInt")
                                @BeanProperty var lastModified: Date) extends BaseEntity {

  def this() {
    // No-argument constructor for JPA. The -1 month and year mark a row that has not been loaded
    // yet.
    this(null, -1, -1, null, null)
  }
}
