package com.soltevo.oncloud.simplicator.client

import akka.actor.ActorSystem
import akka.actor.Scheduler
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

object Workflow {

  /**
   * Monitor operation (until x is defined) until it is completed or it max attempts exceeded
   */
  def monitor[S](doneCriteria: => Future[Option[S]], failureRetries: Int = 0)(implicit actorSystem: ActorSystem): Future[S] = {
    import actorSystem.dispatcher
    val settings = SimplicatorSettings()
    implicit val scheduler = actorSystem.scheduler
    implicit val delay = settings.monitor.interval
    // collect turns None into a failed Future with NoSuchElementException, which retryOperation
    // treats as "not done yet" rather than as a failure.
    retryOperation[S](failureRetries, settings.monitor.maxRetries)(doneCriteria.collect { case Some(x) => x })
  }

  /**
   * Monitor Boolean operation  until it is completed or it max attempts exceeded
   */
  def monitorTrue(doneCriteria: => Future[Boolean], failureRetries: Int = 0)(implicit actorSystem: ActorSystem): Future[Boolean] = {
    import actorSystem.dispatcher
    monitor(doneCriteria.map(if (_) Some(true) else None), failureRetries)
  }

  /**
   * Helper of monitor: retries while the result is undefined, and on failures while failureRetries remain
   */
  def retryOperation[T](failureRetries: Int, maxRetries: Int)(operation: => Future[T])(implicit executor: ExecutionContext, scheduler: Scheduler, delay: FiniteDuration): Future[T] = {
    // Every attempt, pending or failed, decrements maxRetries, so it caps the total number of
    // attempts.
    if (maxRetries == 0) {
      Future.failed(SimplicatorException("Timed out", None))
    } else {
      operation.recoverWith {
        // Pending results use up only maxRetries and never failureRetries. A
        // NoSuchElementException thrown by the operation itself is also treated as pending.
        case x: NoSuchElementException => retryWithDelay(failureRetries, maxRetries, operation)
        // Once failureRetries reaches 0, other failures are not matched and pass through
        // unchanged.
        case x if failureRetries > 0 => retryWithDelay(failureRetries - 1, maxRetries, operation)
      }
    }
  }

  private[this] def retryWithDelay[T](failureRetries: Int, maxRetries: Int, operation: => Future[T])(implicit executor: ExecutionContext, scheduler: Scheduler, delay: FiniteDuration): Future[T] = {
    akka.pattern.after(delay, scheduler)(retryOperation(failureRetries, maxRetries - 1)(operation))
  }

  /**
   * Retries operation count times, waiting delay before each retry
   */
  def retryAction[T](count: Int, delay: FiniteDuration)(operation: => Future[T])(implicit executor: ExecutionContext, scheduler: Scheduler): Future[T] = {
    // each level adds one retry of the original operation
    def retryActionAcc(count: Int, accOperation: => Future[T]): Future[T] = {
      if (count == 0) {
        accOperation
      } else {
        // Each level wraps one more recovery, so count 2 gives up to 3 evaluations of operation.
        retryActionAcc(count - 1, accOperation recoverWith { case _ => akka.pattern.after(delay, scheduler)(operation) })
      }
    }
    retryActionAcc(count, operation)
  }

}
