/*
 * Loads the ASUP configuration and, when it is enabled, registers a repeating send task on the
 * sender's actor-system scheduler. It keeps the returned handle so that a later call can cancel
 * the task. rescheduleAsup cancels before scheduling, so a configuration change replaces the
 * running task instead of adding a second one.
 */
package com.soltevo.oncloud.asup

import java.util.concurrent.TimeUnit

import akka.actor.Cancellable
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.typesafe.config.ConfigFactory
import javax.ejb.Local
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

@Local
trait AsupScheduler {

  def load(): AsupConfiguration

  def asupSender(implicit requestId: RequestId): AsupSender

  private def logger = LoggerFactory.getLogger("asup")

  def rescheduleAsup()(implicit ec: ExecutionContext, requestId: RequestId) = {
    cancelAsup()
    scheduleAsup()
  }

  /**
   * Handle of the current task. It is None before the first schedule and after a disabled
   * configuration.
   */
  var asupTask: Option[Cancellable] = None

  def cancelAsup(): Unit = {
    asupTask foreach { t =>
      logger.info(s"Cancelling ASUP send task")
      t.cancel
    }
  }

  def scheduleAsup()(implicit ec: ExecutionContext, requestId: RequestId): Option[Cancellable] = {
    val asupConfig = load()
    if (asupConfig.enabled) {
      val asupSchedule = asupConfig.schedule
      // Initial delay until the schedule's next slot after the current time. Later runs then
      // repeat every sendInterval.
      val nextTime = asupSchedule.until(DateTime.now)
      implicit val timeout = Timeout(ConfigFactory.load().getDuration("noc.timeouts.default-timeout", TimeUnit.SECONDS) seconds)
      logger.info(s"Scheduling ASUP send task on ${asupSchedule}")
      asupTask = Some(asupSender.actorSystem.scheduler.schedule(nextTime, asupSchedule.sendInterval, asupSender))
    }
    else asupTask = None
    asupTask
  }
}
