package com.soltevo.oncloud.audit

import akka.actor.ActorContext
import com.soltevo.oncloud.akka.AkkaJbossService
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.audit.AuditService.{RequestId, SimplicatorAudit}

/**
  * The {{{ActorAuditService}}} is a utility trait that adds to the {{{AuditService}}}.
  * For this trait, we implement the {{{doAudit}}} method to use akka as a 'backend' to record
  * audits: each record is sent to the audit service actor.
  */
trait ActorAuditService extends AuditService {
  /**
   * Read when the audit selection is built, so it must already be set at that point.
   */
  val context: ActorContext
  val requestIdStr: String

  /**
   * Lazy so requestIdStr, which the implementing class supplies, is read on first use rather than
   * during trait setup.
   */
  override lazy val requestId = new RequestId(requestIdStr)
  val selection = context.actorSelection(s"akka://oncloud/user/${AkkaJbossService.AUDIT_SERVICE}")

  override def doAudit(record: SimplicatorAudit): Unit = {
    // Fire-and-forget: nothing confirms delivery, and records sent while no actor answers the path
    // go to dead letters.
    selection ! record
  }
}
