/*
 * Adds Future helpers: a shared already-successful "success" future, a continuation that maps any
 * outcome of a future to a new value, and companion extensions that either keep the successes of
 * many futures or re-run a failing future factory a fixed number of times.
 */
package com.soltevo.oncloud

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.Try

package object futures {

	val Success = "success"
	val FSuccess: Future[String] = Future.successful(Success)

	implicit class FutureOps[T](val f: Future[T]) extends AnyVal {

		def continue[S](cont: Try[T] => S)(implicit executor: ExecutionContext): Future[S] = {
			val p = Promise[S]()
			// Wrapping cont in Try means an exception it throws fails the returned future rather
			// than leaving it uncompleted.
			f onComplete { t => p complete Try(cont(t)) }
			p.future
		}

	}

	implicit class FutureCompanionOps(val f: Future.type) extends AnyVal {
		// Collects the successful results; fails with the given throwable only when every future failed
		def onAllFailure[A](in: Seq[Future[A]])(throwable: => Throwable)(implicit executor: ExecutionContext): Future[Seq[A]] = {
			if (in.isEmpty)
				Future.successful(Seq())
			else {
				val futureOfSeqOfOptions: Future[Seq[Option[A]]] =
					// Futures are chained one after another, and each failure becomes None, so the
					// surviving values keep their input order.
					in.foldLeft(Future.successful(Seq[Option[A]]()))((fr, fa) => {
						fr.flatMap(r =>
							fa.map(a => Some(a)).recover({ case _ => None })
								.map(a => r :+ a))
					})
				val futureOfSuccessfulValues: Future[Seq[A]] = futureOfSeqOfOptions.map(_.filter(_.isDefined).map(_.get))
				// Filter fails with NoSuchElementException only when no value survived; only then
				// is the by-name throwable evaluated and raised.
				futureOfSuccessfulValues.filter(_.nonEmpty).recover({ case n: NoSuchElementException => throw throwable })
			}
		}

		final def retry[A](f: () => Future[A], retries: Int)(implicit executor: ExecutionContext): Future[A] = {
			var acc = f()
			var remaining = retries
			// Each pass adds one fallback call, so retries = 2 allows up to three calls of f, and
			// zero or negative retries calls it once.
			while (remaining > 0) {
				acc = acc recoverWith { case _ => f() }
				remaining -= 1
			}
			acc
		}
	}

}
