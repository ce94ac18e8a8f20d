/*
 * Bridges Scala Futures to JAX-RS AsyncResponse: each helper sets a six-minute timeout, then
 * resumes the response when the future completes, passing a throwable on failure so the container
 * maps it to an error.
 */
package com.soltevo.oncloud.rest

import java.util.concurrent.TimeUnit
import javax.ws.rs.container.AsyncResponse

import scala.concurrent.{ExecutionContext, Future}
import javax.ws.rs.core.Response
import scala.util.{Failure, Success}

object AsyncUtils {

  def asyncHandle[T, S](f: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext) {

    ar.setTimeout(6, TimeUnit.MINUTES)

    f.onComplete {
      case Success(v) => ar.resume(v)

      case Failure(t) => ar.resume(t)
    }
  }

  /**
   * Unlike asyncHandle, returns the andThen future, so callers can chain work that runs after the
   * response is resumed.
   */
  def asyncHandleAndThen[T, S](f: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext) = {

    ar.setTimeout(6, TimeUnit.MINUTES)

    f.andThen {
      case Success(v) => ar.resume(v)

      case Failure(t) => ar.resume(t)
    }
  }

  /**
   * The value becomes the entity of a 202 Accepted response; asyncHandleNoContent drops it and
   * answers 204.
   */
  def asyncHandleAccepted[T](f: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Unit =
    asyncHandle(f.map { Response.accepted(_: Any).build() }, ar)

  def asyncHandleNoContent[T](f: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Unit =
    asyncHandle(f.map { _ => Response.noContent().build() }, ar)
}
