/*
 * Converts response field text into numbers and booleans, reading an empty field as 0 or false.
 */
package com.soltevo.oncloud.simplicator.server.zapi

trait TextConversion {
  val emptyString = ""
  /**
   * Non-empty text that is not a whole number throws NumberFormatException, for example "12.5".
   */
  def toLong(text: String) = if (text == emptyString) 0L else text.toLong
  def toBoolean(text: String) = if (text == emptyString) false else text.toBoolean
}
