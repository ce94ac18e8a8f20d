/*
 * String labels that tell the extended tenant response apart from the basic one.
 */
package com.soltevo.oncloud.rest.consumer.model

object ConsumerResponseType {
  final val ExtendedType = "Extended"
  final val BasicType = "Basic"
}
