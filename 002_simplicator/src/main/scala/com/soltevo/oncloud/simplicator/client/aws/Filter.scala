/*
 * A key and value pair, passed optionally to instance, network interface and EBS volume queries.
 */
package com.soltevo.oncloud.simplicator.client.aws

case class Filter(key: String, value: String) {
  /**
   * Renders as a phrase with a leading space: Filter("a", "b") gives " with filter by a on b".
   */
  override def toString: String = s" with filter by $key on $value"
}
