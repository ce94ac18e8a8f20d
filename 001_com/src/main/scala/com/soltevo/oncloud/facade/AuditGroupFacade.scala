/*
 * Tracks the life of audit groups: a group is stamped with dates and saved when it starts, gets
 * records added by request id, and is closed by sending an end message to an actor-based audit
 * service with a success or failed status. The endAuditGroup variants tie that closing to how a
 * Future or a block of code finishes, taking the request id and execution context implicitly.
 * Lookup helpers turn public ids into users, roles, consumers and working environment names,
 * trying several DAOs in turn. All DAOs and the actor service are abstract vars that the
 * implementing bean supplies.
 */
package com.soltevo.oncloud.facade

import java.util.Date
import javax.ejb.Local

import com.soltevo.oncloud.akka.{ActorService, JbossAuditService}
import com.soltevo.oncloud.audit._
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.security.model.{Role, User}
import com.soltevo.oncloud.simplicator.audit.AuditService.{EndAuditGroup, RequestId}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

@Local
trait AuditGroupFacade {

  var workingEnvDao: WorkingEnvironmentDao
  var userDao: UserDao
  var consumerDao: ConsumerDao
  var auditGroupDao: AuditGroupDao
  var roleDao: RoleDao
  var newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao
  var fasConnectionDao: FasConnectionDao
  var actorService: ActorService

  def updateAuditGroup(auditGroup: AuditGroup): AuditGroup = {
    auditGroupDao.save(auditGroup)
  }

  def startAuditGroup(auditGroup: AuditGroup): Unit = {
    auditGroup.startDate = new Date()
    // A group whose status is anything but Received gets an end date equal to its start date, so
    // it is stored as already finished; only Received groups stay open.
    if (auditGroup.status != AuditActionStatus.Received.toString) auditGroup.endDate = auditGroup.startDate
    auditGroupDao.save(auditGroup)
    logger.info(s"Start audit group ${auditGroup.toString}")
  }

  /**
   * The group is looked up first, and an unknown request id throws before any end message is sent.
   * The log line shows the group as read before it was ended.
   */
  private def endAuditGroupAkka(requestId: String, status: String, errorMessage: Option[String] = None, workingEnvironmentName: Option[String] = None, workingEnvironmentId: Option[String] = None): Unit = {
    implicit val reqId = RequestId(requestId)
    val group = auditGroupDao.getByRequestId(requestId)
    group match {
      case Some(group) =>
        new JbossAuditService(actorService.actorSystem).endAuditGroup(EndAuditGroup(requestId = requestId, status = status, errorMessage = errorMessage, workingEnvironmentName = workingEnvironmentName, workingEnvironmentId = workingEnvironmentId))
        logger.info(s"End audit group ${group.toString}")
      case None => throw new RuntimeException(s"Audit group for request id $requestId was not found")
    }
  }

  def endAuditGroupAkkaSuccess(requestId: String, workingEnvironmentName: Option[String] = None, workingEnvironmentId: Option[String] = None): Unit = {
    endAuditGroupAkka(requestId, status = com.soltevo.oncloud.audit.status2String(AuditActionStatus.Success), workingEnvironmentName = workingEnvironmentName, workingEnvironmentId = workingEnvironmentId)
  }

  def endAuditGroupAkkaFailed(requestId: String, errorMessage: Option[String] = None, workingEnvironmentName: Option[String] = None, workingEnvironmentId: Option[String] = None): Unit = {
    endAuditGroupAkka(requestId, status = com.soltevo.oncloud.audit.status2String(AuditActionStatus.Failed), errorMessage = errorMessage, workingEnvironmentName = workingEnvironmentName, workingEnvironmentId = workingEnvironmentId)
  }

  /**
   * Returns at once; the group is ended on ec when the future completes. Anything thrown while
   * ending, such as a missing group, happens in the callback and does not reach the caller.
   */
  def endAuditGroup[T](future: Future[T])(implicit requestId: RequestId, ec: ExecutionContext): Unit = {
    future onComplete {
      case Success(_) => endAuditGroupAkkaSuccess(requestId.id)
      case Failure(t) => endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
    }
  }

  /**
   * The block is evaluated once and its result is dropped. Only Exception subclasses record a
   * failure and are rethrown; other Throwables pass through without ending the group.
   */
  def endAuditGroup[T](b: => T)(implicit requestId: RequestId, ec: ExecutionContext): Unit = {
    try {
      b
      endAuditGroupAkkaSuccess(requestId.id)
    }
    catch {
      case e: Exception => endAuditGroupAkkaFailed(requestId.id, Some(e.getMessage))
        throw e
    }
  }

  /**
   * andThen runs the ending step and then yields a future with the same result as the input, so
   * callers can keep chaining on the original value.
   */
  def endAuditGroupAndReturnFuture[T](future: Future[T])(implicit requestId: RequestId, ec: ExecutionContext): Future[T] = {
    future andThen {
      case Success(_) => endAuditGroupAkkaSuccess(requestId.id)
      case Failure(t) => endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
    }
  }

  def addRecord(requestId: String, record: AuditGroupRecord): Option[Boolean] = {
    auditGroupDao.addRecord(requestId, record)
  }

  /**
   * For numOfDisks = 2, the text starts "User has approved purchasing 2 AWS disks of " and ends
   * with the disk size converted to GB. The record always has Success status and two empty
   * strings.
   */
  def auditCapacityPurchaseApproval(requestId: String, numOfDisks: Int,diskSize: Capacity): Option[Boolean] = {
    addRecord(requestId,AuditGroupRecord(s"User has approved purchasing $numOfDisks AWS disks of ${Capacity.restCapacity2ModelCapacity(diskSize).convertTo(capacityUnits.GB)}", com.soltevo.oncloud.audit.status2String(AuditActionStatus.Success),"",""))
  }

  /**
   * Shared by the start and end log lines under the logger name "audit".
   */
  val logger: Logger = LoggerFactory.getLogger("audit")

  def role(roleId: String): Option[Role] = roleDao.getByPublicId(roleId)

  def user(userId: String): Option[User] = userDao.getByPublicId(userId)

  def fasConnection(fasConnectionId: String): Option[FasConnection] = fasConnectionDao.getByPublicId(fasConnectionId)

  def userByEmail(email: String): Option[User] = userDao.userByEmail(email)

  def consumerName(consumerId: String): Option[String] = consumerDao.getByPublicId(consumerId).map(_.name)

  /**
   * The first DAO is tried first and the new FAS DAO only if it finds nothing; the result is None
   * when neither knows the id.
   */
  def workingEnvironmentName(workingEnvironmentId: String): Option[String] = workingEnvDao.getByPublicId(workingEnvironmentId)
    .map(we => s"${we.name}")
    .orElse(newFasWorkingEnvironmentDao.getByPublicId(workingEnvironmentId)
      .map(we => s"${we.name}"))

  def workingEnvironmentByVsaId(vsaId: String): Option[WorkingEnvironment] = workingEnvDao.workingEnvironmentByVsaPublicId(vsaId)

  /**
   * The group is filled only when it has no working environment id yet, so an id already set is
   * never overwritten; None leaves the group unchanged.
   */
  def setWorkEnv(group: AuditGroup, workingEnv: Option[WorkingEnvironment]): Unit = {
    if (group.workingEnvironmentId == null) {
      workingEnv.foreach(w => {
        group.workingEnvironmentId = w.publicId
        group.workingEnvironmentName = w.name
      })
    }
  }

  /**
   * The first match wins, in this order: the explicit consumer id, the consumer of the group's
   * working environment from either DAO, then the group user's consumer when it is not null.
   */
  def getConsumer(auditGroup: AuditGroup, consumerId: Option[String]): Option[Consumer] = {
    consumerId
      .flatMap(consumerDao.getByPublicId)
      .orElse(workingEnvDao.getByPublicId(auditGroup.workingEnvironmentId).map(_.consumer))
      .orElse(newFasWorkingEnvironmentDao.getByPublicId(auditGroup.workingEnvironmentId).map(_.consumer))
      .orElse(userDao.getByPublicId(auditGroup.userId) collect { case user if user.consumer != null => user.consumer })
  }

}
