/*
 * Names the working environment kinds FAS, VSA and NONE.
 */
package com.soltevo.oncloud.workingenvironment.enumeration

object WorkingEnvironmentType extends Enumeration {
  type WorkingEnvironmentType = Value
  val FAS, VSA, NONE = Value
}
