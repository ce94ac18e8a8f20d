/*
 * Runs one ASUP upload inside an audit group. The implementer provides the configuration loading,
 * the file creation, the sending and the implicit context. runAsupTask opens the group first and
 * then passes the send future to endAuditGroup.
 */
package com.soltevo.oncloud.asup

import java.io.File

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.audit.{AuditGroup, AuditActionStatus}
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.simplicator.audit.AuditService
import spray.http.HttpResponse

import scala.concurrent.{ExecutionContext, Future}

trait AsupRunnableTask {

  def load(): AsupConfiguration

  def asupFile()(implicit ec: ExecutionContext, userTriggered: Boolean): Future[File]

  def sendAndDelete(message: Future[File], url: String)
                   (implicit ec: ExecutionContext, system: ActorSystem,
                    userTriggered: Boolean, timeout: Timeout): Future[HttpResponse]

  val auditGroupFacade: AuditGroupFacade

  implicit val userTriggered: Boolean

  implicit def ec: ExecutionContext

  implicit val as: ActorSystem

  implicit val timeout: Timeout

  def runAsupTask(): Unit = {
    // The configuration is loaded again on every run, so a changed URL is used from the next run
    // on.
    val url = load().url
    val auditRequestId = AuditService.RequestId.generate
    auditGroupFacade.startAuditGroup(AuditGroup(auditRequestId.id, "Send Asup", AuditActionStatus.Received,
      userId = null, consumerId = null, workEnvId = null,
      actionParams = s"""{"url":"$url"}"""))
    // asupFile() is only called here, after the group has started. The same request id links the
    // end of the group to its start.
    auditGroupFacade.endAuditGroup(sendAndDelete(asupFile(), url))(auditRequestId, ec)
  }
}
