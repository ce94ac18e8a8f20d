/*
 * Unchecked exception that the EJB container passes to callers unwrapped, marked as an application
 * exception.
 */
package com.soltevo.oncloud.rs.common.exception

import javax.ejb.ApplicationException

@ApplicationException
class BadRequestException(message: String) extends RuntimeException(message) {

}
