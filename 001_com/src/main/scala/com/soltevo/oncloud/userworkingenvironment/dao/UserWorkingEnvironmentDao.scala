/*
 * Stateless EJB DAO for UserWorkingEnvironment rows that adds a bulk JPQL delete of every user
 * link to one working environment, chosen by its public id.
 */
package com.soltevo.oncloud.userworkingenvironment.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment

/**
  * Dao for user_working_environment Table
  */
@Stateless
class UserWorkingEnvironmentDao extends BaseEntityDaoImpl[UserWorkingEnvironment] {
  def removeByWorkingEnvironmentPublicId(workingEnvironmentPublicId: String): Int = {
    val query = entityManager.createQuery("DELETE FROM UserWorkingEnvironment where working_environment_public_id = :publicId")
    query.setParameter("publicId", workingEnvironmentPublicId)
    // Returns the number of rows deleted, which is zero when no link matches.
    query.executeUpdate()
  }
}
