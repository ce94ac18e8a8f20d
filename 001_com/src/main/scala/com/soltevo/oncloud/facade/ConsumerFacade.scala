/*
 * Manages consumer records: creating and renaming them under a unique-name rule, listing them by
 * the caller's role, deleting them only when nothing depends on them, and building asynchronous
 * capacity summaries. ConsumerFacade holds the logic and relies on the mixed-in
 * working-environment and ZAPI operations for per-environment capacity. extendedConsumers runs
 * singleExtendedConsumer over the visible consumers, and each of those sums the capacity futures
 * of both working-environment kinds. ConsumerFacadeImpl supplies the DAOs, an execution context
 * taken from the actor system's dispatcher, a permission validator and a logger named after the
 * request.
 */
package com.soltevo.oncloud.facade

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.workingenvironment.WorkingEnvironmentInstanceAndZapiOperations
import com.soltevo.oncloud.common.CommonPermissionValidator
import com.soltevo.oncloud.common.exception.DeleteResourceNotAllowedException
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.zapi.ZapiClient
import org.slf4j.{Logger, LoggerFactory}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment
import scala.concurrent.{ExecutionContext, Future}

case class ConsumerNameAlreadyExistsException(message: String) extends BadRequestException(message)

/**
 * regionsCount counts distinct regions across both working-environment kinds, and
 * totalReservedSize is expressed in GB.
 */
case class ExtendedConsumer(consumer: Consumer, regionsCount: Int, workingEnvironmentCount: Int, totalReservedSize: Capacity)

case class SvmIdentifier(svmName: String, clusterIp: String)

trait ConsumerFacade extends WorkingEnvironmentInstanceAndZapiOperations with ZapiClient {
  val consumerDao: ConsumerDao
  val userDao: UserDao
  val permissionValidator: CommonPermissionValidator

  val logger: Logger

  implicit def ec: ExecutionContext

  import collection.JavaConversions._

  /**
   * The name check runs before saving, so a duplicate name throws and nothing is persisted. The
   * DAO's save result is returned.
   */
  def addConsumer(consumer: Consumer): Consumer = {
    validateConsumerName(consumer.name)
    consumerDao.save(consumer)
  }

  /**
   * A None id returns None without touching the DAO.
   */
  def consumerByPublicId(publicId: Option[String]): Option[Consumer] = {
    publicId match {
      case Some(id) => Some(consumerDao.consumerByPublicId(id))
      case None => None
    }
  }

  def consumers: Seq[Consumer] = {
    // The permission check runs before any data is read, so a failing check stops the listing.
    permissionValidator.checkPermissions("consumer", "get", userDao.currentUser.getConsumerPublicIdForPermissionCheck)
    // Admins see every consumer, while any other caller sees only their own. The result is sorted
    // by a case-sensitive string comparison of names.
    val consumerList = if (permissionValidator.hasRole("OnCloud Admin")) consumerDao.getAll else Seq(userDao.currentUser.consumer)
    consumerList.sortWith(_.name < _.name)
  }

  def delete(consumerPublicId: String): Unit = {
    val consumer = consumerDao.consumerByPublicId(consumerPublicId)
    // Both guards run before removal, and either one throws, so a consumer is removed only when it
    // has no working environments of either kind and no users.
    if (numberOfWorkingEnvironments(consumer) > 0) {
      throw new DeleteResourceNotAllowedException(s"Deleting tenant ${consumer.name} is not allowed because it contains working environments")
    }

    if (userDao.numberOfUsersByConsumerId(consumerPublicId) > 0) {
      throw new DeleteResourceNotAllowedException(s"Deleting tenant ${consumer.name} is not allowed because it has users attached")
    }

    consumerDao.removeByPublicId(consumerPublicId)
  }

  def update(consumerPublicId: String, updateConsumer: Consumer) = {
    val consumer = consumerDao.consumerByPublicId(consumerPublicId)

    // Validation runs only when the name changes, because the unchanged name already exists and
    // would be rejected.
    if (consumer.name != updateConsumer.name) {
      validateConsumerName(updateConsumer.name)
    }
    consumer.name = updateConsumer.name
    consumer.description = updateConsumer.description
    consumer.costCenter = updateConsumer.costCenter
    consumerDao.save(consumer);
  }

  def extendedConsumers: Future[Seq[ExtendedConsumer]] = {
    // All per-consumer futures run concurrently, and if any one fails, the combined future fails.
    Future.traverse(consumers)(singleExtendedConsumer)
  }

  def singleExtendedConsumer(consumer: Consumer): Future[ExtendedConsumer] = {
    val weRegion = asScalaBuffer(consumer.workingEnvironments).map(we => we.storage.region).toSet
    val newFasWeRegion = asScalaBuffer(consumer.newFasWorkingEnvironments).map(we => we.region).toSet
    // For example, regions {a, b} from one list and {b, c} from the other give a count of 3.
    val regionCounts: Int = (weRegion ++ newFasWeRegion).toSet.size
    for {
      calculateWE <- calculateWorkingEnvironmentsCapacity(asScalaBuffer(consumer.workingEnvironments))
      calculateNewFasWE <- calculateNewFasWorkingEnvironmentsCapacity(asScalaBuffer(consumer.newFasWorkingEnvironments))
    } yield {
      // Both totals are added first and then converted, so the reported size is always in GB.
      ExtendedConsumer(consumer, regionCounts, numberOfWorkingEnvironments(consumer), (calculateWE + calculateNewFasWE).convertTo(capacityUnits.GB))
    }
  }

  def calculateWorkingEnvironmentsCapacity(workingEnvironments: Seq[WorkingEnvironment]): Future[Capacity] = {
    // Summing needs Capacity's implicit Numeric, so an empty list yields its zero.
    Future.traverse(workingEnvironments) {
      workingEnvironment => {
        for {
          // Cluster availability is resolved first and passed on as a flag to the capacity
          // calculation.
          available <- isClusterAvailable(workingEnvironment)
          calculateWorkingEnvironment <- calculateWorkingEnvironment(createCredential(workingEnvironment.storage), workingEnvironment.svmName, available)
        } yield (calculateWorkingEnvironment)
      }
    } map { capacities => capacities.sum }
  }

  def calculateNewFasWorkingEnvironmentsCapacity(workingEnvironments: Seq[NewFasWorkingEnvironment]): Future[Capacity] = {
    Future.traverse(workingEnvironments) {
      workingEnvironment => {
        val ontapCredential = workingEnvironment.fasConnection.ontapCredentials
        val svmName = workingEnvironment.svmName
        // Unlike the other kind, availability here comes from the stored status string rather than
        // from querying the cluster.
        val isAvailableCluster = WorkingEnvironment.AVAILABLE.toString == workingEnvironment.status
        for {
          calculateWorkingEnvironment <- calculateWorkingEnvironment(ontapCredential, svmName, isAvailableCluster)
        } yield (calculateWorkingEnvironment)
      }
    } map { capacities => capacities.sum }
  }

  def extendedConsumerByPublicId(consumerPublicId: String): Future[ExtendedConsumer] = singleExtendedConsumer(consumerDao.consumerByPublicId(consumerPublicId))

  /**
   * Counts both the classic and the new FAS working-environment lists.
   */
  def numberOfWorkingEnvironments(consumer: Consumer):Int = (asScalaBuffer(consumer.workingEnvironments) ++
    asScalaBuffer(consumer.newFasWorkingEnvironments)).size

  private def validateConsumerName(consumerName: String) = {
    if (consumerDao.consumerNameExists(consumerName)) {
      throw new ConsumerNameAlreadyExistsException("Tenant with name: " + consumerName + " already exists.")
    }
  }
}

class ConsumerFacadeImpl(implicit val requestId: AuditService.RequestId, val consumerDao: ConsumerDao,
                         val userDao: UserDao, val actorService: ActorService) extends ConsumerFacade {

  override implicit def actorSystem: ActorSystem = actorService.actorSystem

  /**
   * Futures in this facade run on the actor system's dispatcher.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher

  implicit val permissionValidator: CommonPermissionValidator = new com.soltevo.oncloud.common.ShiroPermissionValidator

  /**
   * Including the request id in the logger name ties log lines to a single request.
   */
  override val logger = LoggerFactory.getLogger(s"ConsumerFacade-${requestId.id}")
}
