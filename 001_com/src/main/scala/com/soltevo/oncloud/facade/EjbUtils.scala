/*
 * Finds EJBs through JNDI using global names built from a class's simple name.
 */
package com.soltevo.oncloud.facade

import javax.naming.InitialContext

import scala.reflect.ClassTag

object EjbUtils {
  def ejbLookup[T: ClassTag](name: String): T = {
    new InitialContext().lookup(name).asInstanceOf[T]
  }

  def ejbName[T](implicit tag: ClassTag[T]): String = {
    // For example, StatelessAuditGroupFacade gives
    // java:global/server-1.0/StatelessAuditGroupFacade.
    s"java:global/server-1.0/${tag.runtimeClass.getSimpleName}"
  }
}
