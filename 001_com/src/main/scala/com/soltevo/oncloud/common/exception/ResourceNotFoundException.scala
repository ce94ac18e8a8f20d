/*
 * Unchecked exceptions that the mappers shown here turn into distinct HTTP statuses.
 */
package com.soltevo.oncloud.common.exception

import javax.ejb.ApplicationException

@ApplicationException
case class ResourceNotFoundException(errorMessage: String) extends RuntimeException(errorMessage)

@ApplicationException
case class OnCloudAuthenticationException(message: String) extends RuntimeException(message)

@ApplicationException
case class OnCloudAuthorizationException(message: String) extends RuntimeException(message)

@ApplicationException
case class DeleteResourceNotAllowedException(message: String) extends RuntimeException(message)
