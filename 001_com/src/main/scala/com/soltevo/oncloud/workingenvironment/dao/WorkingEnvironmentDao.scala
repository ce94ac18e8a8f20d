/*
 * Stores and looks up working environments on top of a generic entity DAO. Each lookup binds one
 * parameter to a named JPA query and hands it to the base class's single-result or list helper.
 * Saving first validates the name, and removal also deletes the matching user-working-environment
 * rows through the injected DAO. The availability methods load every entity and filter in memory.
 */
package com.soltevo.oncloud.workingenvironment.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import javax.ejb.{EJB, Stateless}
import javax.persistence.Query

@Stateless
class WorkingEnvironmentDao extends BaseEntityDaoImpl[WorkingEnvironment] {
  @EJB var userWorkingEnvironmentDao: UserWorkingEnvironmentDao = _

  /**
   * The entity is removed first, then the user links keyed by the same public id, so no link
   * outlives its environment.
   */
  override def removeByPublicId(publicIp: String): Unit = {
    super.removeByPublicId(publicIp)
    userWorkingEnvironmentDao.removeByWorkingEnvironmentPublicId(publicIp)
  }

  def workingEnvironmentByConsumerId(consumerId: String): Seq[WorkingEnvironment] = {
    val query: Query = entityManager.createNamedQuery("WE_BY_CONSUMER_ID")
    query.setParameter("consumerId", consumerId)
    getResultListAndCast(query)
  }

  def workingEnvironmentCreatorByUserExists(userId: String): Boolean = {
    val query = entityManager.createNamedQuery("WE_BY_CREATOR_USER_ID")
    query.setParameter("userId", userId)
    // True whenever the helper returns a Some; ne compares references, which works because None is
    // a singleton.
    getSingleResultAndCast(query) ne None
  }

  override def save(t: WorkingEnvironment) = {
    // "we_1" passes and "my-we" fails on '-'; an empty name passes because exists is false on an
    // empty string, and non-ASCII letters count as letters.
    if (t.name.exists(c => !c.isLetterOrDigit && c != '_')) {
      throw new BadRequestException("WE name can contain only letters, digits and _")
    }
    super.save(t);
  }

  def workingEnvironmentByVpcId(vpcId: String): Option[WorkingEnvironment] = {
    val query = entityManager.createNamedQuery("WE_BY_VPC_ID")
    query.setParameter("vpcId", vpcId)

    getSingleResultAndCast(query)
  }

  def verifyNameNotExists(name: String) = {
    val query = entityManager.createNamedQuery("WE_NAME_EXISTS")
    query.setParameter("name", name)
    // The whole result list is loaded only to test whether it is empty; any match rejects the
    // name.
    if (query.getResultList.size() > 0) {
      throw new BadRequestException(s"Working Environment  with name '${name}' already exists, please choose another.")
    }
  }

  def workingEnvironmentByVsaPublicId(vsaPublicId: String): Option[WorkingEnvironment] = {
    val query = entityManager.createNamedQuery("WE_BY_VSA_PUBLIC_ID")
    query.setParameter("publicId", vsaPublicId)
    getSingleResultAndCast(query)
  }

  def workingEnvironmentByName(name: String): Option[WorkingEnvironment] = {
    val query = entityManager.createNamedQuery("WE_BY_NAME")
    query.setParameter("name", name)
    getSingleResultAndCast(query)
  }

  def allAvailable(): Seq[WorkingEnvironment] = {
    // Status is stored as a string, so it is compared with the AVAILABLE value's name.
    getAll.filter(_.status == WorkingEnvironment.AVAILABLE.getName)
  }

  def allAvailableVsa(): Seq[VsaWorkingEnvironment] = {
    // Keeps only the VSA subtype before casting, so the cast cannot fail.
    allAvailable().filter(_.isInstanceOf[VsaWorkingEnvironment]).map(_.asInstanceOf[VsaWorkingEnvironment])
  }
}
