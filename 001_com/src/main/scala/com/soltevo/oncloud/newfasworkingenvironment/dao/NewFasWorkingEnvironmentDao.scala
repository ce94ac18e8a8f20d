/*
 * Reads and writes NewFasWorkingEnvironment rows through JPA named queries declared on the entity,
 * finding them by consumer, creator user, VPC id or name. Each lookup binds one parameter and
 * returns the result through the inherited helpers, as a Seq or an Option. save checks the name
 * before the inherited save, and callers run verifyNameNotExists on their own.
 */
package com.soltevo.oncloud.newfasworkingenvironment.dao

import javax.ejb.Stateless
import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rs.common.exception.BadRequestException

@Stateless
class NewFasWorkingEnvironmentDao extends BaseEntityDaoImpl[NewFasWorkingEnvironment] {

  def fasWorkingEnvironmentByConsumerId(consumerId: String): Seq[NewFasWorkingEnvironment] = {
    val query = entityManager.createNamedQuery("FAS_WE_BY_CONSUMER_ID")
    query.setParameter("consumerId", consumerId)
    getResultListAndCast(query)
  }

  def workingEnvironmentCreatorByUserExists(userId: String): Boolean = {
    val query = entityManager.createNamedQuery("FAS_WE_BY_CREATOR_USER_ID")
    query.setParameter("userId", userId)
    // The single-result helper yields an Option, so any row for this user makes the result true.
    getSingleResultAndCast(query) ne None
  }

  override def save(t: NewFasWorkingEnvironment): NewFasWorkingEnvironment = {
    // Each character must be a letter, a digit or an underscore: "we_01" passes, "we-01" is
    // rejected, and an empty name passes.
    if (t.name.exists(c => !c.isLetterOrDigit && c != '_'))
      throw new BadRequestException("FAS WE name can contain only letters, digits and _")

    super.save(t)
  }

  def workingEnvironmentByVpcId(vpcId: String): Option[NewFasWorkingEnvironment] = {
    val query = entityManager.createNamedQuery("FAS_WE_BY_VPC_ID")
    query.setParameter("vpcId", vpcId)
    getSingleResultAndCast(query)
  }

  def verifyNameNotExists(name: String): Unit = {
    val query = entityManager.createNamedQuery("FAS_WE_NAME_EXISTS")
    query.setParameter("name", name)

    if (query.getResultList.size() > 0)
      throw new BadRequestException(s"FAS Working Environment with name '$name' already exists, please choose another.")
  }

  def workingEnvironmentByName(name: String): Option[NewFasWorkingEnvironment] = {
    val query = entityManager.createNamedQuery("FAS_WE_BY_NAME")
    query.setParameter("name", name)
    getSingleResultAndCast(query)
  }
}
