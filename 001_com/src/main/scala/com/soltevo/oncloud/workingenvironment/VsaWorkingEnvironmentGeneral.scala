/*
 * Mixin that needs user, consumer and working-environment DAOs. It picks the environments the
 * current user may see from the role name. On creation it checks the name, stamps the creator,
 * links the environment to a Working Environment Admin, and saves it.
 */
package com.soltevo.oncloud.workingenvironment

import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConversions._

trait VsaWorkingEnvironmentGeneral {

  val userDao: UserDao
  val consumerDao: ConsumerDao
  val workingEnvironmentDao: WorkingEnvironmentDao

  def workingEnvironmentsOfCurrentUser(consumerPublicId: Option[String]): Seq[WorkingEnvironment] = {
    val currentUser = userDao.currentUser

    currentUser.getRole.getName match {
      case "OnCloud Admin" => {
        consumerPublicId match {
          // A non-empty id narrows an OnCloud Admin to one consumer; None or an empty string
          // returns every environment.
          case Some(publicId) if (StringUtils.isNotEmpty(publicId)) => consumerDao.consumerByPublicId(publicId).workingEnvironments
          case _ => workingEnvironmentDao.getAll
        }
      }
      case "Consumer Admin" => workingEnvironmentDao.workingEnvironmentByConsumerId(currentUser.getConsumerPublicIdForPermissionCheck)
      case "Working Environment Admin" => {
        // Only links whose type string equals VSA are kept. Each is resolved by public id, and a
        // link with no matching environment throws instead of being skipped.
        currentUser.workingEnvironments
          .filter(_.workingEnvironmentType == WorkingEnvironmentType.VSA.toString)
          .map(filteredUwe => workingEnvironmentDao.getByPublicId(filteredUwe.workingEnvironmentPublicId) match {
            case Some(we) => we
            case _ => throw new RuntimeException("Inconsistency between tables: user_working_environment, working environments")
          })
      }
      // Any role name not matched above throws, so a new role needs its own case here.
      case roleName => throw new RuntimeException(s"User does not have a valid role: $roleName")
    }
  }

  def handleEntityOperations(workingEnvironment: WorkingEnvironment, currentUser: User): Unit = {

    workingEnvironmentDao.verifyNameNotExists (workingEnvironment.name)

    workingEnvironment.creatorUser = currentUser

    currentUser.getRole.getName match {
      case "Working Environment Admin" => {
        // Only Working Environment Admins get a link row, and the VSA branch above reads that row
        // to find their environments.
        currentUser.workingEnvironments.add(new UserWorkingEnvironment(workingEnvironment.publicId, workingEnvironment.workingEnvironmentType.toString))
        userDao.save(currentUser)
      }
      case _ => // do nothing
    }
    workingEnvironmentDao.save(workingEnvironment)
  }
}
