/*
 * Maps one configuration key/value row in the oncloud catalog, with a named query that finds rows
 * by key. Equality, hashing and toString all use both the key and the value together, so two rows
 * that differ only in value are unequal.
 */
package com.soltevo.oncloud.config

import com.soltevo.oncloud.common.model.BaseEntity
import org.apache.commons.lang.builder.HashCodeBuilder

import javax.persistence._
import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = Config.CONFIG_BY_KEY, query = "SELECT occ FROM Config AS occ WHERE occ.configKey = :configKey")
))
class Config(@BeanProperty var configKey: String, @BeanProperty var configValue: String) extends BaseEntity {

  /**
   * JPA requires a no-argument constructor, and this one leaves both the key and the value null.
   */
  def this() {
    this(null, null)
  }

  /**
   * Parses the stored text, so "42" gives 42, while a null or non-numeric value throws.
   */
  def intValue: Int = {
    configValue.toInt
  }

  override def hashCode(): Int = {
    new HashCodeBuilder().append(configKey).append(configValue).toHashCode()
  }

  override def equals(obj: scala.Any): Boolean = {
    if (obj.isInstanceOf[Config]) {
      val that: Config = obj.asInstanceOf[Config]
      this.configKey == that.configKey && this.configValue == that.configValue
    } else {
      false
    }
  }

  override def toString() = s"[$configKey, $configValue]"

}

object Config {

  def apply(key: String, value: String) = new Config(key: String, value: String)
  final val CONFIG_BY_KEY = "CONFIG_BY_KEY"
  val CONFIG_DEFAULT_PROXY = "default_proxy"

}
