/*
 * A general unchecked client error with a message and optional response text, handed to EJB
 * callers unwrapped.
 */
package com.soltevo.oncloud.simplicator.client.common

import javax.ejb.ApplicationException

@ApplicationException
case class SimplicatorException(message: String, response: Option[String]) extends RuntimeException(message)

object SimplicatorException {
  /**
   * Sets response to None.
   */
  def apply(message: String): SimplicatorException =
    new SimplicatorException(message, None)
}
