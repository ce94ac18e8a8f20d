/*
 * Actor that turns incoming audit messages into persistence calls through AuditPersistence, using
 * the DAO passed to its constructor and the "audit" logger.
 */
package com.soltevo.oncloud.audit.execution

import akka.actor.{ Actor, Props }
import akka.event.LoggingReceive
import com.soltevo.oncloud.audit.{ AuditGroupDao, AuditGroupRecord }
import com.soltevo.oncloud.audit.status2String
import com.soltevo.oncloud.simplicator.audit.AuditService.{ EndAuditGroup, SimplicatorAudit }
import org.slf4j.LoggerFactory

class AuditSupervisor(val auditGroupDao: AuditGroupDao) extends Actor with AuditPersistence {

  override val logger = LoggerFactory.getLogger("audit")

  override def receive: Receive = LoggingReceive {
    case action: SimplicatorAudit =>
      // A successful action maps to Success and any other to Failed; status2String turns the
      // status into the string stored in the record.
      val status =
        if (action.isSuccess) com.soltevo.oncloud.audit.AuditActionStatus.Success
        else com.soltevo.oncloud.audit.AuditActionStatus.Failed
      val groupRecord = AuditGroupRecord(action.action, status2String(status), action.requestParams, action.errorMessage)

      doAudit(action.requestId, groupRecord)
    // If no group exists for the request id, the RuntimeException from endAuditGroup is thrown out
    // of receive.
    case group: EndAuditGroup =>
      endAuditGroup(group.requestId, group.status, group.errorMessage, group.workingEnvironmentName, group.workingEnvironmentId)
  }
}

object AuditSupervisor {
  def props(auditGroupDao: AuditGroupDao): Props = Props(new AuditSupervisor(auditGroupDao))
}
