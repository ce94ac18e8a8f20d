/*
 * Handles user accounts for the REST layer: login through Shiro, reading and listing users,
 * creating, updating and deleting them, and changing their passwords, AWS keys and
 * working-environment grants. Most methods that act on another user first load it from UserDao by
 * public id and raise ResourceNotFoundException when it is absent. They then pass it to the
 * permission validator before validating input. Changes are made by assigning fields on the loaded
 * User, and only createUser and updateUser call userDao.save. UserFacadeImpl supplies the DAOs as
 * implicit constructor values and builds its own permission validator and consumer facade.
 */
package com.soltevo.oncloud.facade

import java.util

import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.exception.{OnCloudAuthenticationException, ResourceNotFoundException}
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.rest.authentication.model.UserPassword
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.RoleDao
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.{Role, AwsAccessKeys, User}
import com.soltevo.oncloud.security.OnCloudSecurityManager
import com.soltevo.oncloud.common.CommonValidator._
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authc.{AuthenticationException, UsernamePasswordToken}
import org.apache.shiro.subject.Subject
import org.slf4j.{Logger, LoggerFactory}
import UserFacade._
import scala.collection.JavaConversions._

object UserFacade {

  /**
   * The exceptions below all extend BadRequestException and carry only a message.
   */
  case class UserPasswordNotIdenticalException(message: String) extends BadRequestException(message)

  case class EmailAlreadyExistsException(message: String) extends BadRequestException(message)

  case class InvalidEmailException(message: String) extends BadRequestException(message)

  case class MandatoryFieldException(message: String) extends BadRequestException(message)

  case class UserCannotBeDeletedException(message: String) extends BadRequestException(message)

}

/**
 * The DAOs and validators below are abstract vals, so every method depends on the concrete class
 * supplying them.
 */
trait UserFacade {

  val userDao: UserDao
  val roleDao: RoleDao
  val consumerFacade: ConsumerFacade
  val workingEnvironmentDao: WorkingEnvironmentDao
  val permissionValidator: CommonPermissionValidator

  /**
   * Looks up the user by email, then logs in with the user's public id, not the email, as the
   * Shiro username, with remember-me set. Any Shiro AuthenticationException becomes
   * OnCloudAuthenticationException. A missing email raises the same exception type with a
   * different message.
   */
  def login(userPassword: UserPassword): Unit = {
    userDao.userByEmail(userPassword.email) match {
      case None => throw new OnCloudAuthenticationException("User name was not found")
      case Some(user) =>
        val token = new UsernamePasswordToken(user.publicId, userPassword.password)
        token.setRememberMe(true)
        try {
          SecurityUtils.getSubject.login(token)
        } catch {
          case ae: AuthenticationException => throw new OnCloudAuthenticationException("Incorrect user/password combination.\n");
        }
    }
  }

  /**
   * Returns the session's user after a "user"/"get" permission check against that same user.
   */
  def getCurrentUser: User = {

    val user = userDao.currentUser
    permissionValidator.checkPermissionsWithRole("user", "get", user)
    user

  }

  def allRoles: Seq[Role] = roleDao.getAll

  def userByEmail(email: String): Option[User] = userDao.userByEmail(email)

  /**
   * Unlike userByEmail, this throws instead of returning None.
   */
  def roleByPublicId(publicId: String): Role = roleDao.getByPublicId(publicId)
    .getOrElse(throw new ResourceNotFoundException(s"Role with role id: $publicId doesn't exist"))

  /**
   * Runs in a fixed order: permission, email format, email uniqueness, then a non-null password.
   * The first failing check raises and nothing is saved.
   */
  def createUser(user: User): User = {
    permissionValidator.checkPermissionsWithRole("user", "create", user)
    validateEmail(user.email)
    validateMailDoesNotExist(user)
    validateFieldNotNull(user.password, "Password")
    userDao.save(user)
  }

  /**
   * The stored password is compared with the SHA-256 Base64 form of oldPassword, so stored
   * passwords must be kept in that form. On a match, the new hash is assigned on the current
   * user's entity. On a mismatch, UserPasswordNotIdenticalException is raised.
   */
  def changeCurrentUserPassword(newPassword: String, oldPassword: String): Unit = {
    validateFieldNotNull(newPassword, "Password")
    val newPasswordSha256 = OnCloudSecurityManager.toSha256AsBase64(newPassword)
    val oldPasswordSha256 = OnCloudSecurityManager.toSha256AsBase64(oldPassword)
    val user = userDao.currentUser
    if (user.password == oldPasswordSha256) {
      user.password = newPasswordSha256
    } else throw UserPasswordNotIdenticalException("Current password is incorrect")

  }

  def changeCurrentUserKeys(accessKey: String, secretKey: String): Unit = {
    setNewAwsKeysOnUser(userDao.currentUser, accessKey, secretKey)
  }

  /**
   * Looks up the user by public id, checks the "reset" permission and hashes newPassword the same
   * way as changeCurrentUserPassword. The old password is not required.
   */
  def resetPassword(userPublicIp: String, newPassword: String): Unit = {
    val user = userDao.getByPublicId(userPublicIp)
      .getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: ${userPublicIp} doesn't exist"))
    permissionValidator.checkPermissionsWithRole("user", "reset", user)
    validateFieldNotNull(newPassword, "Password")
    user.password = OnCloudSecurityManager.toSha256AsBase64(newPassword)

  }

  def changeKeys(userPublicId: String, newAccessKey: String, newSecretKey: String): Unit = {
    val user = userDao.getByPublicId(userPublicId)
      .getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: ${userPublicId} doesn't exist"))
    permissionValidator.checkPermissionsWithRole("user", "changeKeys", user)

    setNewAwsKeysOnUser(user, newAccessKey, newSecretKey)

  }

  /**
   * Both keys must be non-null, and they replace the user's AwsAccessKeys as one new value.
   */
  def setNewAwsKeysOnUser(user: User, newAccessKey: String, newSecretKey: String): Unit = {
    validateFieldNotNull(newAccessKey, "Access Key")
    validateFieldNotNull(newSecretKey, "Secret Key")
    user.awsAccessKeys = AwsAccessKeys(newAccessKey, newSecretKey)
  }

  /**
   * Roles are checked in order. "OnCloud Admin" gets every user. "Consumer Admin" or "Working
   * Environment Admin" gets the users of the caller's own consumer. Any other caller gets an empty
   * list rather than an error.
   */
  def getUsers: Seq[User] = {
    val subject = getSubject
    if (subject.hasRole("OnCloud Admin")) {
      userDao.getAll
    } else if (subject.hasRole("Consumer Admin") || subject.hasRole("Working Environment Admin")) {
      userDao.getUsersByConsumerId(userDao.currentUser.consumer.publicId)
    } else {
      Seq[User]()
    }
  }

  /**
   * The by-name argument of orElse runs only when no user is found, so the not-found exception
   * fires only then. getOrElse(()) reduces the Option to Unit. A user who created any working
   * environment is refused with UserCannotBeDeletedException.
   */
  def deleteUser(userPublicId: String): Unit = {
    userDao.getByPublicId(userPublicId)
			.map { user =>
			permissionValidator.checkPermissionsWithRole("user", "delete", user)
        if (workingEnvironmentDao.workingEnvironmentCreatorByUserExists(user.publicId)) {
          throw UserCannotBeDeletedException(s"User ${user.fullName} cannot be deleted because it is the creator of one or more working environments")
        } else {
          userDao.removeByPublicId(user.publicId)
        }
      }.orElse(throw new ResourceNotFoundException(s"User with public id: ${userPublicId} doesn't exist"))
      .getOrElse(())
  }

  /**
   * Returns the environment's type name, or the literal "Fas" when the id is unknown.
   */
  def getWorkEnvTypeByPublicId(publicId: String): String = {
    val foundWe = workingEnvironmentDao.getByPublicId(publicId)
    if (foundWe.isDefined) foundWe.get.workingEnvironmentType.toString else "Fas"
  }

  def updateUser(user: User): User = {
    val userDb = userDao.getByPublicId(user.publicId)
      .getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: ${user.publicId} doesn't exist"))
    // A permitted user goes straight on. Otherwise the call falls back to checkPermissionsWithRole
    // on the stored user.
    if (permissionValidator.isUserPermitted("user", "update", userDb)) {

    } else permissionValidator.checkPermissionsWithRole("user", "update", userDb)
    // Email format and uniqueness are checked only when the email changes.
    if (user.email != userDb.email) {
      validateEmail(user.email)
      validateMailDoesNotExist(user)
    }

    // The key check uses the stored user's keys, because keys are not copied from the request.
    if (user.s3Bucket != null && userDb.awsAccessKeys == null) {
      throw new BadRequestException(s"Access Key must be set when S3 Bucket is configured")
    }

    // Only these four fields are copied onto the stored user. Other fields in the request are
    // ignored.
    userDb.firstName = user.firstName
    userDb.lastName = user.lastName
    userDb.email = user.email
    userDb.s3Bucket = user.s3Bucket
    userDao.save(userDb)

  }

  def grantPermission(userPublicId: String, addWorkingEnvironments: Seq[String], removeWorkingEnvironments: Seq[String]): Unit = {
    val user = userDao.getByPublicId(userPublicId)
      .getOrElse(throw new ResourceNotFoundException(s"User with public id ${userPublicId} was not found"))

    // Each added and removed environment id is checked against the "grant" permission.
    addWorkingEnvironments.map { x => permissionValidator.checkPermissionsWithRole("user", "grant", user, Option(x))}
    removeWorkingEnvironments.map { x => permissionValidator.checkPermissionsWithRole("user", "grant", user, Option(x))}

    // Removals are applied before additions. For example, existing [A, B] with remove [B] and add
    // [C] gives [A, C]. An added id that is already held is appended as a further entry.
    val newUwe = new util.ArrayList[UserWorkingEnvironment]((user.workingEnvironments.filterNot(x => removeWorkingEnvironments.contains(x.workingEnvironmentPublicId)) ++
      addWorkingEnvironments.map(wePublicId => new UserWorkingEnvironment(wePublicId, getWorkEnvTypeByPublicId(wePublicId)))))
    user.setWorkingEnvironments(newUwe)

  }

  def validateMailDoesNotExist(user: User): Unit = {
    if (userDao.mailExists(user.email)) {
      throw new EmailAlreadyExistsException(s"${user.email} already exists")
    }
  }

  def getSubject: Subject = {
    SecurityUtils.getSubject
  }

}

class UserFacadeImpl(implicit val requestId: RequestId, val consumerDao: ConsumerDao, val userDao: UserDao, val roleDao: RoleDao, val workingEnvironmentDao: WorkingEnvironmentDao, val actorService: ActorService) extends UserFacade {
  implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator
  implicit val consumerFacade: ConsumerFacade = new ConsumerFacadeImpl()
  /**
   * The logger name includes the request id, so each request's log lines can be told apart.
   */
  val logger: Logger = LoggerFactory.getLogger(s"UserFacade-${requestId.id}")
}
