/*
 * Stateless EJB data access for audit groups and their records, built on BaseEntityDaoImpl's
 * entity manager and result helpers. Every lookup runs one of the named queries declared on
 * AuditGroup.
 */
package com.soltevo.oncloud.audit

import java.util.Date
import javax.ejb.{EJB, Stateless}
import javax.persistence.PersistenceException

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl

@Stateless
class AuditGroupRecordDao extends BaseEntityDaoImpl[AuditGroupRecord] {

}

@Stateless
class AuditGroupDao extends BaseEntityDaoImpl[AuditGroup] {

  @EJB
  var auditGroupRecordDao: AuditGroupRecordDao = _

  /**
   * after is epoch milliseconds and inclusive; the default 0 maps to the start of 1970, so only
   * limit bounds the newest-first result.
   */
  def auditGroups(limit: Int, after: Long = 0): Seq[AuditGroup] = {
    val query = entityManager.createNamedQuery(AuditGroup.AUDIT_GROUPS)
    query.setMaxResults(limit.toInt)
    query.setParameter("after", new Date(after))

    getResultListAndCast(query)
  }

  /**
   * Returns Some(true) when the record joins the group's set and Some(false) when the set already
   * held it. orElse evaluates its argument only on None, so a missing group throws
   * PersistenceException and None is never returned.
   */
  def addRecord(requestId: String, record: AuditGroupRecord): Option[Boolean] = {
    getByRequestId(requestId).map(_.records.add(record)).orElse(
      throw new PersistenceException(s"Audit Group for request id $requestId not found while saving record $record")
    )
  }

  def getByRequestId(requestId: String): Option[AuditGroup] = {
    val query = entityManager.createNamedQuery(AuditGroup.AUDIT_GROUP_BY_REQUEST_ID)
    query.setParameter("requestId", requestId)

    getSingleResultAndCast(query)
  }

  /**
   * Curried so the environment id can be fixed first and paging applied later; after and limit
   * behave as in auditGroups.
   */
  def getByWorkingEnvironmentId(workingEnvironmentId: String)(limit: Int, after: Long = 0): Seq[AuditGroup] = {
    val query = entityManager.createNamedQuery(AuditGroup.AUDIT_GROUP_BY_WORK_ENV_ID)
    query.setParameter("workingEnvironmentId", workingEnvironmentId)
    query.setParameter("after", new Date(after))
    query.setMaxResults(limit.toInt)

    getResultListAndCast(query)
  }
}
