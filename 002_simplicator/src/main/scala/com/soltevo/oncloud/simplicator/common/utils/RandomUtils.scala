/*
 * Random alphanumeric identifiers, eight characters by default.
 */
package com.soltevo.oncloud.simplicator.common.utils

import scala.util.Random

object RandomUtils {

  def nextId(number: Int = 8): String = {
    Random.alphanumeric.take(number).mkString
  }

}
