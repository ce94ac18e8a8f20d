/*
 * Stateless EJB implementing AuditGroupFacade. It holds container-injected DAOs for working
 * environments, users, roles, consumers, audit groups, FAS connections and new FAS working
 * environments, plus an ActorService.
 */
package com.soltevo.oncloud.facade

import javax.ejb.{EJB, Stateless}

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.audit.AuditGroupDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao

@Stateless
class StatelessAuditGroupFacade extends AuditGroupFacade {
  /**
   * Each injected field is a var initialised to null so the container can set it after
   * construction; reading one before injection gives null.
   */
  @EJB
  var workingEnvDao: WorkingEnvironmentDao = _
  @EJB
  var userDao: UserDao = _
  @EJB
  var roleDao: RoleDao = _
  @EJB
  var consumerDao: ConsumerDao = _
  @EJB
  var auditGroupDao: AuditGroupDao = _
  @EJB
  var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _
  @EJB
  var fasConnectionDao: FasConnectionDao = _
  @EJB
  var actorService: ActorService = _
}
