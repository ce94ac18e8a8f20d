/*
 * Mixes in a lazily built AWS protocol client that audits through a JBoss audit service, using the
 * implementer's actor system and request id.
 */
package com.soltevo.oncloud.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.JbossAuditService
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol

trait AwsClient {

  def actorSystem: ActorSystem

  implicit val requestId: RequestId

  lazy val awsClient = AwsProtocol(actorSystem, new JbossAuditService(actorSystem)(requestId))
}
