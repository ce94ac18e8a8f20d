/*
 * Declares the Extension JPA entity in the oncloud catalog and its stateless DAO, which inherits
 * all its persistence from BaseEntityDaoImpl.
 */
package com.soltevo.oncloud.extension.dao

import javax.ejb.Stateless
import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.common.model.BaseEntity

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
case class Extension(@BeanProperty var name: String,
                     @BeanProperty var url: String,
                     @BeanProperty var description: String) extends BaseEntity {
  /**
   * Leaves every field null so that JPA can instantiate the entity.
   */
  def this() = this(null, null, null)
}

@Stateless
class ExtensionDao extends BaseEntityDaoImpl[Extension]
