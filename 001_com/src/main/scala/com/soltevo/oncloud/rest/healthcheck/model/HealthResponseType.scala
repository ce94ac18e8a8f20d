/*
 * Enumeration of the health response kinds; their names become the type tags written into
 * responses.
 */
package com.soltevo.oncloud.rest.healthcheck.model

object HealthResponseType extends Enumeration {
  type HealthResponseType = Value

  val VSA, AWS = Value
}
