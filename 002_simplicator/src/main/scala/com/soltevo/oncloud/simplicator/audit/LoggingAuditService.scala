/*
 * Audit service that logs each event's string form at info level to the "e2e" logger, using an
 * empty request id.
 */
package com.soltevo.oncloud.simplicator.audit

import com.soltevo.oncloud.simplicator.audit.AuditService.{ RequestId, SimplicatorAudit }
import org.slf4j.LoggerFactory

object LoggingAuditService extends AuditService {
  val logger = LoggerFactory.getLogger("e2e")
  override def doAudit(e: SimplicatorAudit): Unit = {
    logger.info(e.toString)
  }

  override val requestId: RequestId = RequestId("")
}
