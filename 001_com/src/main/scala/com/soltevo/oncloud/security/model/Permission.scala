/*
 * JPA entity in the oncloud catalog that pairs a generated integer id with an action string.
 */
package com.soltevo.oncloud.security.model

import javax.persistence.GeneratedValue
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table
import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class Permission(@BeanProperty @(Id @field) @GeneratedValue var id: Int, @BeanProperty var action: String) {
  /**
   * No-argument constructor for JPA; it leaves id at 0 and action null.
   */
  private def this() = this(0, null)
}
