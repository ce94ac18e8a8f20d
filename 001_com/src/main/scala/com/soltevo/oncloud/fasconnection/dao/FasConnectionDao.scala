/*
 * Data access for connection entities, built on the shared base DAO. It adds a name uniqueness
 * check and a public-id lookup that throws instead of returning an option.
 */
package com.soltevo.oncloud.fasconnection.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.rs.common.exception.BadRequestException

import scala.collection.JavaConversions._

@Stateless
class FasConnectionDao extends BaseEntityDaoImpl[FasConnection] {
  def verifyNameNotExists(name: String): Unit = {
    val query = entityManager.createNamedQuery("FAS_CONNECTION_BY_NAME")
    query.setParameter("name", name)
    // Any row with that name counts as a clash, including the connection's own row. Update
    // therefore calls this only when the name changes.
    if (!query.getResultList.isEmpty) {
      throw new BadRequestException(s"NPS connection with name '$name' already exists, please choose another.")
    }
  }

  def getConnectionByPublicId(publicId: String): FasConnection = {
    // Turns the base lookup's empty result into ResourceNotFoundException so callers receive the
    // entity directly.
    super.getByPublicId(publicId).getOrElse(throw new ResourceNotFoundException(s"NPS connection with public id: $publicId doesn't exist"))
  }
}
