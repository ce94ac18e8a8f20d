/*
 * Unchecked exception carrying only a message, raised for invalid permissions.
 */
package com.soltevo.oncloud.common.realm

case class InvalidPermissionException(message: String) extends RuntimeException(message)
