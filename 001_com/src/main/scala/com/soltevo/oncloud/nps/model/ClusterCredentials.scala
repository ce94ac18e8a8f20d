/*
 * JPA entity holding a user name and password pair, which Storage references one-to-one; the
 * password column is mapped through a custom Hibernate type.
 */
package com.soltevo.oncloud.nps.model

import javax.persistence.{Table, Entity}

import com.soltevo.oncloud.common.model.BaseEntity
import org.hibernate.annotations.Type
import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class ClusterCredentials extends BaseEntity {
  def this(userName: String, password: String) {
    this ()
    this.userName = userName
    this.password = password
  }

  @BeanProperty var userName: String = _
  @Type(`type` = "com.soltevo.oncloud.common.db.EncryptedStringType")
  @BeanProperty var password: String = _
}
