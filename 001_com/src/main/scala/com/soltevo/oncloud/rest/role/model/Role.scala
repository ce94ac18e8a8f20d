/*
 * Converts security role entities into the flat Role bean returned by the role endpoints, reducing
 * each permission to its action string.
 */
package com.soltevo.oncloud.rest.role.model

import java.util

import com.soltevo.oncloud.security.{model => entities}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConversions._

object Role {
  def apply(roleEntity: entities.Role): Role = {
    // Permissions are copied into a Java list of their actions in entity order; a role with no
    // permissions yields an empty list.
    new Role(roleEntity.getName, roleEntity.publicId, seqAsJavaList(asScalaBuffer(roleEntity.permissions).map(_.action)))
  }

  def apply(roleEntities: Seq[entities.Role]): util.List[Role] = {
    seqAsJavaList(roleEntities.map(roleEntity => Role(roleEntity)))
  }
}

@ApiModel("Role")
class Role(@BeanProperty @(ApiModelProperty @field)(value = "Role name", required = false) var name: String,
           @BeanProperty @(ApiModelProperty @field)(value = "Role public id", required = false) var publicId: String,
           @BeanProperty @(ApiModelProperty @field)(value = "List of permissions available to this role", required = false) var permissions: util.List[String]) {
  /**
   * The no-argument form leaves every field null.
   */
  def this() = {
    this(null, null, null)
  }
}
