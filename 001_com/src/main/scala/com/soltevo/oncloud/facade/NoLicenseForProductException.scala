/*
 * Unchecked EJB application exception carrying the failure text for an unlicensed product.
 */
package com.soltevo.oncloud.facade

import javax.ejb.ApplicationException

@ApplicationException
case class NoLicenseForProductException(failureInfo: String) extends RuntimeException(failureInfo)
