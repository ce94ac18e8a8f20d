/*
 * Stateless EJB that looks up User entities through the inherited entity manager. It finds users
 * by email with an inline JPQL query, finds the current user by taking the Shiro subject's
 * principal as a public id, and finds users by consumer public id through named queries for the
 * list and the count.
 */
package com.soltevo.oncloud.security.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.security.model.User
import org.apache.shiro.SecurityUtils

@Stateless
class UserDao extends BaseEntityDaoImpl[User] {
  def userByEmail(email: String): Option[User] = {
    val query = entityManager.createQuery("FROM User WHERE email =:email")
    query.setParameter("email", email)
    getSingleResultAndCast(query)
  }

  def mailExists(email: String): Boolean = {
    val query = entityManager.createQuery("FROM User WHERE email =:email")
    query.setParameter("email", email)
    // Runs the same lookup as userByEmail and reduces it to whether a user was found.
    getSingleResultAndCast(query) ne None
  }

  def currentUser:User = {
    // Uses the principal's string form as the public id; .get throws when no user matches.
    getByPublicId(SecurityUtils.getSubject.getPrincipal.toString).get
  }

  def getUsersByConsumerId(consumerPublicId: String):Seq[User] = {
    val query = entityManager.createNamedQuery("QUERY_USER_BY_CONSUMER_ID")
    query.setParameter("consumerId", consumerPublicId)
    getResultListAndCast(query)
  }

  def numberOfUsersByConsumerId(consumerPublicId: String): Int = {
    val query = entityManager.createNamedQuery("QUERY_COUNT_USERS_BY_CONSUMER_ID")
    query.setParameter("consumerId", consumerPublicId)
    // Option.get throws if getInt returns None.
    getInt(query).get
  }
}
