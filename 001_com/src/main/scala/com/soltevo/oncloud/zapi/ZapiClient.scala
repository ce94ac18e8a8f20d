/*
 * Mixin that lazily builds one ZapiProtocol client from the implementing class's actor system,
 * auditing through JbossAuditService.
 */
package com.soltevo.oncloud.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.JbossAuditService
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

trait ZapiClient {
  def actorSystem: ActorSystem

  implicit val requestId: RequestId

  /**
   * Lazy, so actorSystem is read only on first use, after the implementing class has initialised
   * it.
   */
  lazy val zapiClient = ZapiProtocol(actorSystem, new JbossAuditService(actorSystem))
}
