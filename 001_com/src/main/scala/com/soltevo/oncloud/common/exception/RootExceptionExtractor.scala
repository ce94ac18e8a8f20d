/*
 * Unwraps a throwable to its innermost cause, looking through reflective-call and EJB rollback
 * wrappers, and holds that root so its message can be read.
 */
package com.soltevo.oncloud.common.exception

import java.lang.reflect.InvocationTargetException
import javax.ejb.EJBTransactionRolledbackException

import org.slf4j.LoggerFactory

object RootExceptionExtractor {
  def apply(t: Throwable) = new RootExceptionExtractor(root(t))

  def root(e: Throwable): Throwable = {
    // Follows the cause chain; stops at a class already seen to avoid cycles
    def loop(e: Throwable, visited: Set[Class[_]]): Throwable = {
      // Visited holds classes, not instances: an IOException caused by another IOException stops
      // at, and returns, the second one.
      if (visited.contains(e.getClass)) {
        return e
      }
      e match {
        case x: InvocationTargetException if x.getTargetException != null => loop(x.getTargetException, visited + x.getClass)
        case x: EJBTransactionRolledbackException if x.getCause != null => loop(x.getCause, visited + x.getClass)
        // Only this branch logs, so a stop on a repeated class returns silently.
        case t if t.getCause == null => LoggerFactory.getLogger("server").warn(s"found root exception $t ${t.getMessage}"); t
        case _ => loop(e.getCause, visited + e.getClass)
      }
    }

    loop(e, Set[Class[_]]())
  }
}

class RootExceptionExtractor(val exception: Throwable) {
  def message = exception.getMessage
}
