/*
 * JPA entity for a named role whose permissions are a one-to-many list joined on the permission's
 * role_id column. The companion object builds roles from a name alone, or from a Scala permission
 * sequence and an optional public id.
 */
package com.soltevo.oncloud.security.model

import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConversions._

@Entity
@Table(catalog = "oncloud")
class Role(@BeanProperty var name: String, @(OneToMany @field) @(JoinColumn @field)(name = "role_id", referencedColumnName = "id") @BeanProperty var permissions: java.util.List[Permission]) extends BaseEntity {
  private def this() = this(null, null)
}

object Role {

  object RoleType {
    final val ON_CLOUD_ADMIN = "OnCloud Admin"
    final val CONSUMER_ADMIN = "Consumer Admin"
    final val WORKING_ENVIRONMENT_ADMIN = "Working Environment Admin"
  }

  def apply(name: String): Role = {
    // Leaves permissions null rather than an empty list.
    new Role(name, null)
  }

  def apply(roleName: String, specPermissions: Seq[Permission]): Role = {
    createRole(roleName, specPermissions)
  }

  def apply(roleName: String, specPermissions: Seq[Permission], publicId: String): Role = {
    val role = createRole(roleName, specPermissions)
    role.publicId = publicId
    role
  }

  private def createRole(roleName: String, specPermissions: Seq[Permission]): Role = {
    // Wraps the Scala sequence as a java.util.List, the type the JPA field declares.
    new Role(roleName, seqAsJavaList(specPermissions))
  }
}
