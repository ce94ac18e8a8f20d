/*
 * Refreshes a user's cost data from AWS cost-allocation files in their S3 bucket, and builds cost
 * and storage reports per working environment. bringWhatYouNeedFromS3 lists the bucket and keeps
 * only recent billing files that need fetching. It downloads each one, passes it to
 * CostCalculationFacade.processFile, and records a FAILURE retrieval when a file fails;
 * updateCosts adds audit-group bookkeeping around this. CostCollector reads stored costs and, for
 * VSA environments, adds up EBS and NetApp volume capacities. CostFacadeImpl wires in the DAOs and
 * supplies the actor-system dispatcher that all these futures run on.
 */
package com.soltevo.oncloud.facade

import java.util.Date

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.ActorService
import com.soltevo.oncloud.aws.{AwsEbsVolumeOperations, AwsInstanceOperations}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.cost.model.MonthlyCostRetrieval.MonthAndYear
import com.soltevo.oncloud.cost.model.{CostDetail, MonthlyCostRetrieval}
import com.soltevo.oncloud.cost.{CostDao, MonthlyCostRetrievalDao}
import com.soltevo.oncloud.futures.FutureCompanionOps
import com.soltevo.oncloud.rest.workingenvironment.vsa.model
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{StorageDetail, WorkingEnvironmentCostResponse}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, S3ObjectInfo}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.ZapiVolume
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, _}
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object CostFacade {
  /**
   * Serves two roles: the width of the month window that billing files must fall within, and how
   * many past retrievals are loaded for a user.
   */
  val NUM_MONTHS_TO_GET = 6

  /**
   * Both values are sums over a VSA's volumes; see collectNetappStorageCapacity.
   */
  case class NetappCapacity (requestedCapacity: Capacity, usedCapacity: Capacity)

  /**
   * The retrieval is None when the object key does not match BillingFileName, which makes
   * isRelevantBillingFile reject it.
   */
  case class ObjectInfoWithMonthlyCost(s3ObjectInfo: S3ObjectInfo,
                                       monthlyCostRetrieval: Option[MonthlyCostRetrieval])
}

trait CostFacade extends CostCollector {
  val costDao: CostDao
  val monthlyCostRetrievalDao: MonthlyCostRetrievalDao
  val userDao: UserDao
  val auditGroupFacade: AuditGroupFacade
  val costCalculationFacade: CostCalculationFacade

  /**
   * Always completes with userId, even when the S3 refresh fails: andThen closes the audit group
   * as success or failure, and recover then discards the error. A missing user throws inside
   * bringWhatYouNeedFromS3 before any Future exists, so neither the audit hook nor recover handles
   * that case.
   */
  def updateCosts(userId: String): Future[String] = {
    bringWhatYouNeedFromS3(userId)
      .andThen {
        case Success(x) => auditGroupFacade.endAuditGroupAkkaSuccess(requestId.id)
        case Failure(t) => auditGroupFacade.endAuditGroupAkkaFailed(requestId.id, Some(t.getMessage))
      }
      .map { _ => userId }
      .recover {
        case exc => {
          userId
        }
      }
  }

  def allUsers: Seq[User] = {
    // Option(...) turns a null bucket into None, so only users with an S3 bucket set are returned.
    userDao.getAll.filter(user => Option(user.s3Bucket).isDefined)
  }

  /**
   * Region used for every S3 listing and download in this trait.
   */
  val defaultRegion = "us-east-1"
  /**
   * Three capture groups: leading digits (ignored), a four-digit year, then a two-digit month, in
   * that order.
   */
  val BillingFileName = """([0-9]+)-aws-cost-allocation-(\d{4})-(\d{2})\.csv""".r

  /**
   * Curried so bringWhatYouNeedFromS3 can fix existingMonths and current and then use the result
   * as a filter predicate. The index from zipWithIndex is the position in existingMonths, as
   * ordered by getXLatestForUser.
   */
  def isRelevantBillingFile(existingMonths: Seq[MonthlyCostRetrieval], current: MonthAndYear)
                           (objectInfoWithMonthlyCost: CostFacade.ObjectInfoWithMonthlyCost): Boolean = {
    if (objectInfoWithMonthlyCost.monthlyCostRetrieval.isEmpty) {
      false
    } else {
      val month: Int = objectInfoWithMonthlyCost.monthlyCostRetrieval.get.month
      val year: Int = objectInfoWithMonthlyCost.monthlyCostRetrieval.get.year

      var existingMonthsWithIndex = existingMonths.zipWithIndex
      val existing = existingMonthsWithIndex.find(monthAndIndex => monthAndIndex._1.month == month && monthAndIndex._1.year == year)
      val s3MonthAndYear = MonthAndYear(month, year)

      // Only interested in the last 6 months worth of cost files
      if (current.toMonths - s3MonthAndYear.toMonths < CostFacade.NUM_MONTHS_TO_GET) {
        // Always retrieve files where we haven't yet tried or where we had previously failed
        // Retrieve files in the latest month for which we have aleady retrieved, in case the file was modified
        // since we last retrieved it
        if (existing.isEmpty || existing.get._1.status == "FAILURE" || (existing.get._1.status == "SUCCESS" && existing.get._2 == 0)) {
          true
        } else {
          false
        }
      } else {
        false
      }
    }
  }

  def bringWhatYouNeedFromS3(userId: String): Future[Seq[CostDetail]] = {
    // Throws synchronously instead of returning a failed Future.
    val user = userDao.getByPublicId(userId).getOrElse {
      throw new BadRequestException(s"No user defined for id: $userId" )
    }

    if (user.s3Bucket == null) {
      // No S3 bucket defined for this user. Not trying to retrieve.
      Future.successful(Seq())
    } else {
      // Gives the isRelevantBillingFile check its history, so that already-fetched months are
      // skipped.
      val latestForUser = monthlyCostRetrievalDao.getXLatestForUser(user.id, CostFacade.NUM_MONTHS_TO_GET )

      // Ignore any bucket files whose names don't match BillingFileName
      // For files with valid names, extract the invoice month from the file name
      val year = MonthAndYear()
      // The no-argument MonthAndYear() is the reference month that file months are measured
      // against.
      val isFileInMonthRange = isRelevantBillingFile(latestForUser, year) _

      val credentials = user.awsCredentials

      // List the objects in the user's S3 bucket.
      val s3ObjectsWithMonthlyCost =
        awsClient.s3Objects(credentials, defaultRegion, user.s3Bucket).map { objectInfos => {
            objectInfos.map { objectInfo => objectInfo.key match {
                case BillingFileName(_, yearStr, monthStr) =>
                  // status is preset to SUCCESS and lastModified comes from the S3 object. On
                  // failure this same value is copied with FAILURE and stored.
                  CostFacade.ObjectInfoWithMonthlyCost(s3ObjectInfo=objectInfo, monthlyCostRetrieval=Some(MonthlyCostRetrieval(
                    user=user, month=monthStr.toInt, year=yearStr.toInt, status="SUCCESS", lastModified = new Date(objectInfo.lastModified))))
                case _ => CostFacade.ObjectInfoWithMonthlyCost(s3ObjectInfo=objectInfo, monthlyCostRetrieval=None)
            }
          }
        }
      }.recoverWith {
        // Only SimplicatorException is turned into a generic per-user RuntimeException after
        // logging; other listing failures pass through unchanged.
        case ex: SimplicatorException => {
          logger.error(s"Problem to receive s3 objects from bucket ${user.s3Bucket}. Exception msg: ${ex.getMessage}");
          Future.failed(new RuntimeException(s"Failed to update cost data for user ${user.fullName}"))
        }
      }
      val relevantS3Objects : Future[Seq[CostFacade.ObjectInfoWithMonthlyCost]] =
        s3ObjectsWithMonthlyCost.map { _.filter(isFileInMonthRange)}

      relevantS3Objects.flatMap { objectInfoWithMonthlyCostSeq =>
        // Each download is requested while mapping, so all relevant files are fetched concurrently
        // and not one after another.
        val seqOfFutures: Seq[Future[Seq[CostDetail]]] = objectInfoWithMonthlyCostSeq.map { objectInfoWithMonthlyCost => {
          val downloadFileFuture = awsClient.downloadS3Object(credentials, defaultRegion, objectInfoWithMonthlyCost.s3ObjectInfo.bucketName, objectInfoWithMonthlyCost.s3ObjectInfo.key)

          downloadFileFuture.map { file =>
            // The .get calls are safe here because the isRelevantBillingFile filter already
            // removed entries whose retrieval is None.
            costCalculationFacade.processFile(file, user, MonthAndYear(objectInfoWithMonthlyCost.monthlyCostRetrieval.get),
              objectInfoWithMonthlyCost.monthlyCostRetrieval.get.getLastModified)
          }.andThen {
            // andThen leaves the result unchanged, so the failure still reaches onAllFailure after
            // the FAILURE row is written.
            case Failure(t) => {
              // Failed to download or process the usage file; make a note in the database.
              monthlyCostRetrievalDao.createOrUpdate(objectInfoWithMonthlyCost.monthlyCostRetrieval.get.copy(status = "FAILURE"))
            }
          }
        }
        }
        // Combines the per-file futures, supplying this exception for the all-failed case; the map
        // below then flattens the per-file results into one list.
        Future.onAllFailure(seqOfFutures)(new RuntimeException(s"Failed to update cost data for user ${user.fullName}"))
      }.map { costsSeqPerMonth: Seq[Seq[CostDetail]] => costsSeqPerMonth.flatten }
    }
  }
}

/**
  * Functionality for collection of costs and related data
  */
trait CostCollector extends AwsInstanceOperations
  with AwsEbsVolumeOperations
  with ZapiVolume {

  val costDao: CostDao
  val workingEnvironmentDao: WorkingEnvironmentDao

  /**
    * @return Total costs incurred by the given working environment, total netapp managed capacity,
    *        total EBS capacity and netapp used capacity
    */
  def collectCostDetail(workingEnvironmentId: String) : Future[WorkingEnvironmentCostResponse] = {

    // Costs are read synchronously from the DAO before any storage lookup and are included
    // whatever the storage outcome.
    val costs = collectCosts(workingEnvironmentId).map(com.soltevo.oncloud.rest.workingenvironment.vsa.model.CostDetail(_))

    // A missing environment throws ResourceNotFoundException here, while an existing non-VSA
    // environment gives None and an empty StorageDetail.
    val vsaOpt : Option[VsaWorkingEnvironment] = workingEnvironmentFor(workingEnvironmentId)
    if (vsaOpt.isEmpty) {
      Future(WorkingEnvironmentCostResponse(storage = StorageDetail(), costs = costs))
    } else {
      val vsa = vsaOpt.get
      val credentials: AwsCredentials = vsa.creatorUser.awsCredentials
      val instanceId = vsaInstance(vsa, credentials)
      // Created before the EBS lookup so the instance-state check and the EBS query run at the
      // same time; both depend on the same instanceId future.
      val instanceIsUpFuture = instanceId.flatMap ( instId => instanceIsUp(credentials, vsa.vsa.region, instId))
      collectEbsStorageCapacity(vsa, instanceId, credentials).flatMap { ebsCapacity =>
        instanceIsUpFuture
          .flatMap(isUp => collectNetappStorageCapacity(vsa, isUp))
          .map(netapp => {
            model.WorkingEnvironmentCostResponse(storage = StorageDetail(npsCapacity = netapp, ebsCapacity = ebsCapacity), costs = costs)
          })
      }
    }
  }

  /**
    * @return The costs incurred by the working environment
    */
  def collectCosts(workingEnvironmentId: String): Seq[CostDetail] = {
    val costsPerWeFiltered = costDao.costsForWorkingEnvironment(workingEnvironmentId)
    // Several retrievals of the same month are reduced to the one with the latest lastModified.
    // For example, two March rows with lastModified t1 < t2 keep only the t2 row.
    val latestCosts = for (((year, month), costDetails) <- costsPerWeFiltered.groupBy( cd => (cd.monthlyCostRetrieval.year, cd.monthlyCostRetrieval.month))) yield {
      costDetails.maxBy(_.monthlyCostRetrieval.lastModified)
    }
    // Sorts oldest first, by year and then by month.
    latestCosts.toSeq.sortBy(costDetail => (costDetail.monthlyCostRetrieval.year, costDetail.monthlyCostRetrieval.month))
  }

  /**
    * @return total managed capacity and used capacity for the vsa
    */
  def collectNetappStorageCapacity(vsa: VsaWorkingEnvironment, instanceIsUp: Boolean): Future[Option[CostFacade.NetappCapacity]] = {
    // A stopped instance cannot be queried for volumes, so None is returned and no capacity is
    // shown.
    if (instanceIsUp) {
      volumes(vsa.credentials, vsa.svmName).map { volumes =>
        // Starts from 0 GB, so an SVM with no volumes reports zero used and zero total.
        val usedCapacity = volumes.foldLeft(0.gigabyte)((acc, vol) => acc + vol.usedSize)
        val totalCapacity = volumes.foldLeft(0.gigabyte)((acc, vol) => acc + vol.sizeTotal)
        // The total size goes into requestedCapacity and the used size into usedCapacity.
        Some(CostFacade.NetappCapacity(totalCapacity, usedCapacity))
      }
    } else {
      Future.successful(None)
    }
  }

  /**
    * @return total capacity for the EBS volumes attached to vsa
    */
  def collectEbsStorageCapacity(workingEnvironment: VsaWorkingEnvironment,
                                instanceId: Future[String],
                                awsCredentials: AwsCredentials): Future[Capacity] = {
    val attachedVolumesFuture = for {
      instId <- instanceId
      // The region comes from workingEnvironment.storage, while collectCostDetail checks the
      // instance state using vsa.vsa.region.
      ebsVolumes <- volumesByInstanceId(awsCredentials, workingEnvironment.storage.region, instId)
    } yield (ebsVolumes)
    attachedVolumesFuture.map { volumes =>
      // Adds up the sizes of all attached EBS volumes, starting at 0 GB when none are attached.
      volumes.foldLeft(0.gigabyte)((acc, vol) => acc + vol.size)
    }
  }

  /**
    * @return VsaWorkingEnvironment for the given working environment id, if one exists, otherwise None
    */
  def workingEnvironmentFor(workingEnvironmentId: String): Option[VsaWorkingEnvironment] = {
    workingEnvironmentByPubId(workingEnvironmentPublicId = workingEnvironmentId) match {
      case vsa: VsaWorkingEnvironment => Some(vsa)
      case _ => None
    }
  }

  /**
    * @throws ResourceNotFoundException if working environment with given id doesn't exist
    * @return working environment with given id
    */
  def workingEnvironmentByPubId(workingEnvironmentPublicId: String): WorkingEnvironment = {
    workingEnvironmentDao.getByPublicId(workingEnvironmentPublicId).getOrElse {
      throw new ResourceNotFoundException(s"Unable to find working environment with id $workingEnvironmentPublicId")
    }
  }

}

class CostFacadeImpl(implicit val requestId: RequestId,
                     val costDao: CostDao,
                     val monthlyCostRetrievalDao: MonthlyCostRetrievalDao,
                     val userDao: UserDao,
                     val configDao: ConfigDao,
                     val workingEnvironmentDao: WorkingEnvironmentDao,
                     val auditGroupFacade: AuditGroupFacade,
                     val actorService: ActorService)
  extends CostFacade {

  /**
   * The logger name includes the request id, so log lines can be traced to one request.
   */
  val logger:Logger = LoggerFactory.getLogger(s"CostFacade-${requestId}")
  implicit val costCalculationFacade: CostCalculationFacade =
    // Built from the same DAO instances as this facade, so both use the same data access.
    new CostCalculationFacadeImpl()(costDao, monthlyCostRetrievalDao, userDao, workingEnvironmentDao)

  implicit override def actorSystem: ActorSystem = actorService.actorSystem
  /**
   * The dispatcher of the actor system held by actorService runs every Future created in
   * CostFacade and CostCollector.
   */
  override implicit def ec: ExecutionContext = actorSystem.dispatcher
}
