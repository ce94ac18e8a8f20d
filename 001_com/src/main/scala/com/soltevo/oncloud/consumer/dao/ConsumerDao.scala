/*
 * Stateless EJB lookups for Consumer entities built on the generic base DAO: a check whether a
 * name is taken, and a public-id fetch that throws ResourceNotFoundException when nothing matches.
 */
package com.soltevo.oncloud.consumer.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.consumer.model.Consumer

@Stateless
class ConsumerDao extends BaseEntityDaoImpl[Consumer] {

  def consumerNameExists(name: String): Boolean = {
    val query = entityManager.createQuery("FROM Consumer WHERE name =:name")
    query.setParameter("name", name)
    // Reference inequality is enough here because None is a single shared object.
    getSingleResultAndCast(query) ne None
  }

  def consumerByPublicId(consumerPublicId: String) : Consumer =
    super.getByPublicId(consumerPublicId).
      getOrElse(throw ResourceNotFoundException(s"Tenant with public id: $consumerPublicId doesn't exist"))
}
