/*
 * Records per-request audit entries and closes audit groups, using the DAO and logger that the
 * mixing class supplies. doAudit adds a record only for a non-null, non-empty request id and logs
 * persistence failures instead of rethrowing them. endAuditGroup loads the group by request id,
 * stamps the end date, status and given fields, then saves it.
 */
package com.soltevo.oncloud.audit.execution

import java.util.Date

import com.soltevo.oncloud.audit.{ AuditGroup, AuditGroupDao, AuditGroupRecord }
import javax.persistence.PersistenceException
import org.slf4j.{ Logger, LoggerFactory }

trait AuditPersistence {

  val auditGroupDao: AuditGroupDao

  val logger: Logger

  def doAudit(requestId: String, record: AuditGroupRecord) = {
    if (validRequest(requestId)) {
      try {
        auditGroupDao.addRecord(requestId, record)
        logger.info(s"requestId = $requestId ${record.toString}")
      } catch {
        // Only PersistenceException is caught, so any other DAO failure still reaches the caller.
        case ex: PersistenceException =>
          logger.error(s"Failed to persist audit record $record for request $requestId with error ${ex.getMessage}")
      }
    } else {
      val apiCallRecorder = LoggerFactory.getLogger("server")
      apiCallRecorder.debug(s"Trying to audit ${record.actionName} record with no request id $record")
    }

  }

  def endAuditGroup(requestId: String, status: String, errorMessage: Option[String] = None, workingEnvironmentName: Option[String] = None, workingEnvironmentId: Option[String] = None) = {
    auditGroupDao.getByRequestId(requestId) match {
      case Some(group: AuditGroup) =>
        group.endDate = new Date()
        group.status = status
        group.errorMessage = errorMessage.orNull
        // When the name or id is None, the group keeps its stored value, whereas a None
        // errorMessage overwrites the stored message with null.
        workingEnvironmentName.map { x => group.workingEnvironmentName = x }
        workingEnvironmentId.map { x => group.workingEnvironmentId = x }
        group.errorMessage = errorMessage.orNull
        auditGroupDao.save(group)
        logger.info(s"End audit group ${group.toString}")
      case None =>
        throw new RuntimeException(s"Audit group for request id $requestId was not found")
    }
  }

  /**
   * Option wraps the id first so that null short-circuits before isEmpty is called; both null and
   * "" count as invalid.
   */
  def validRequest(requestId: String) = Option(requestId).isDefined && !requestId.isEmpty
}
