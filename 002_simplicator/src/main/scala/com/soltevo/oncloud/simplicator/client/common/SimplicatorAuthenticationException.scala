/*
 * Unchecked exception for authentication failures that carries a message and, optionally, the
 * response text.
 */
package com.soltevo.oncloud.simplicator.client.common

import javax.ejb.ApplicationException

/**
 * The EJB container hands application exceptions to the caller as they are, instead of wrapping
 * them.
 */
@ApplicationException
case class SimplicatorAuthenticationException(message: String, response: Option[String]) extends RuntimeException(message)

object SimplicatorAuthenticationException {
  /**
   * A one-argument factory for failures that have no response text, so response is None.
   */
  def apply(message: String): SimplicatorAuthenticationException =
    new SimplicatorAuthenticationException(message, None)
}
