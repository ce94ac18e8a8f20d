/*
 * Mixin giving REST clients a configured timeout and an implicit conversion from Future to
 * ErrorHandler. Its handleErrors turns an HTTP 401 into SimplicatorAuthenticationException and
 * other exceptions into SimplicatorException. Implementers must supply the ActorSystem whose
 * dispatcher runs the recovery.
 */
package com.soltevo.oncloud.simplicator.client

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.typesafe.config.ConfigFactory

import spray.httpx.UnsuccessfulResponseException

import spray.http.StatusCodes._

import java.util.concurrent.TimeUnit._

import scala.concurrent.duration._
import scala.concurrent.Future

/**
 * This class is providing basic error handling.
 */
trait RestClient {
  val config = ConfigFactory.load
  /**
   * The duration is read in whole seconds, so a setting of 1500ms truncates to 1 second.
   */
  implicit val timeout = new Timeout(config.getDuration("noc.timeouts.default-timeout", java.util.concurrent.TimeUnit.SECONDS) seconds)
  implicit val system: ActorSystem

  implicit def futureErrorHandler[T](f: Future[T]): ErrorHandler[T] = {
    new ErrorHandler(f)
  }

  class ErrorHandler[T](val f: Future[T]) {
    import system.dispatcher

    // Failures are turned into failed futures carrying Simplicator exceptions
    def handleErrors(): Future[T] = {
      f recoverWith {
        case e: UnsuccessfulResponseException if (e.response.status == Unauthorized) =>
          Future { throw new SimplicatorAuthenticationException(e.getMessage, None) }
        case e: Exception => Future { throw new SimplicatorException(formatMessage(e.getMessage), None) }
      }
    }
  }

  def formatMessage(message: String) = {
    // Every match is removed, so "Status: 500 Internal Server Error\nBody: Simplicator request
    // failed: timeout" becomes "timeout".
    val str = "Status: .*\\nBody: Simplicator request failed: "
    message.replaceAll(str, "")
  }
}
