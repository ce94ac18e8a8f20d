/*
 * Creates a storage volume on a VSA or FAS working environment and returns two futures. The fast
 * one completes once an aggregate is picked and limits are checked; the slow one completes when
 * the volume exists. For a VSA, aggregates and stack parameters are loaded, and an aggregate is
 * chosen and its new disks reserved in shared ongoing state through capacityStateUpdater.
 * checkLimits then validates that choice against the license cap and the caller's approval, and
 * only after that are disks or an aggregate added. createVolume sets up an optional custom export
 * policy, creates the volume with autosize, and optionally enables deduplication.
 */
package com.soltevo.oncloud.storage.execution

import javax.ejb.{ApplicationException, Local}

import com.soltevo.oncloud.aws.AwsStackOperations
import com.soltevo.oncloud.aws.AwsStackOperations.StackParameters
import com.soltevo.oncloud.capacity.AggregateChooser._
import com.soltevo.oncloud.capacity.{AggregateChooser, AggregateInfo, CapacityConstants, CapacityStateUpdater}
import com.soltevo.oncloud.facade.AggregateFacade
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.storage.execution.CreateVolume._
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import org.slf4j.Logger

import scala.async.Async.{async, await}
import scala.concurrent._
import scala.util.Failure

object CreateVolume {

  /**
   * The slow future awaits the fast one, so any failure of the fast future, including an approval
   * request, also fails the slow future.
   */
  case class CreateVolumeFutureResults(fastFutureWithLimitsChecked: Future[String], slowFuture: Future[Any])

  /**
   * When manualAggregateSelection is true, only the named aggregate is offered to the chooser, and
   * it may use up to maxDisksPerAggregate instead of maxDisksToAllocatePerAggregate.
   */
  class CapacityApproval(val manualAggregateSelection: Boolean)

  class AutomaticCapacityApproval extends CapacityApproval(manualAggregateSelection = false)

  class ManualCapacityApproval(val aggregateName: String) extends CapacityApproval(manualAggregateSelection = true)

  /**
   * The PreApproval variants make checkLimits compute the allocation and then throw
   * CapacityApprovalRequiredException describing it. The Approval variants carry what was
   * consented to, and checkLimits compares that with a fresh allocation.
   */
  case object AutomaticAddVolumePreApproval extends AutomaticCapacityApproval

  case class AutomaticAddVolumeApproval(aggregateName: String, maxApprovedDisks: Int) extends AutomaticCapacityApproval

  case class ManualAddVolumePreApproval(override val aggregateName: String) extends ManualCapacityApproval(aggregateName)

  case class ManualAddVolumeApproval(override val aggregateName: String, maxApprovedDisks: Int) extends ManualCapacityApproval(aggregateName)

  /**
   * additionalDisksNeeded is 0 when an existing aggregate has room; otherwise newAggregateNeeded
   * selects between creating and extending in the slow future.
   */
  case class AllocationInfo(additionalDisksNeeded: Int, diskSize: Capacity, newAggregateNeeded: Boolean, aggregateName: String)

  /**
   * Marked as an EJB application exception, so the container hands it to the client as thrown
   * instead of wrapping it.
   */
  @ApplicationException
  class CapacityException(message: String) extends RuntimeException(message)

  case class CapacityApprovalRequiredException(numOfDisks: Int, diskSize: Capacity, aggregateName: String, newAggregate: Boolean)
    extends CapacityException(s"Request to allocate more capacity requires adding $numOfDisks AWS disks")

  case class MaxVsaCapacityExceededException(vsaCapacityLimit: Capacity)
    extends CapacityException(s"Unable to allocate capacity as it requires additional AWS disks and will exceed the capacity license limit of $vsaCapacityLimit")

  case class NoSuitableAggregateException(capacity: Capacity)
    extends CapacityException(s"Unable to accommodate requested capacity $capacity because there is not enough free space")

  case class AggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity, maxVolumeSize: Capacity)
    extends CapacityException(s"Aggregate $aggregateName cannot be used to accommodate requested capacity of $requestedCapacity. The current maximum size for this type of volume is $maxVolumeSize.")

  case class NonExistentAggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity)
    extends CapacityException(s"Aggregate $aggregateName cannot be used to accommodate requested capacity of $requestedCapacity.")

  case class ApprovedAggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity)
    extends CapacityException(s"Approved aggregate $aggregateName cannot be used to accommodate requested capacity of $requestedCapacity. Please retry.")

  case class ApprovedDisksDoNotSuffice(approvedDisks: Int, neededDisks: Int)
    extends CapacityException(s"Number of approved disks does not suffice. Approved $approvedDisks but need $neededDisks. Please retry")

  case class RequestedCapacityExceedsMaxAggregateCapacity(requestedCapacity: Capacity, maxVolumeSize: Capacity)
    extends CapacityException(s"Unable to accommodate volume of size $requestedCapacity. The current maximum size for this type of volume is $maxVolumeSize. For more information on capacity allocations please refer to the User Manual")

}

@Local
trait CreateVolume extends AggregateChooser with AwsStackOperations with ZapiClient {

  val logger: Logger

  /**
   * Used by every async block, map and andThen in this trait.
   */
  implicit def ec: ExecutionContext

  val aggregateFacade: AggregateFacade
  val userDao: com.soltevo.oncloud.security.dao.UserDao
  val capacityStateUpdater: CapacityStateUpdater

  def createVolumeVsa(credentials: Credentials, awsCredentials: com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials,
                      workingEnvironment: VsaWorkingEnvironment, storageRequest: StorageRequest,
                      capacityApproval: CapacityApproval): CreateVolumeFutureResults = {

    // All validation, including checkLimits, runs here, so every rejection reaches the caller
    // before any disk or aggregate is touched.
    val fastFutureWithLimitsChecked: Future[(StackParameters, AllocationInfo)] = async {
      logRequest(storageRequest, workingEnvironment)

      val aggregates: Seq[AggregateInfo] = await(aggregateFacade.aggregates(workingEnvironment.publicId))
        .map(aggregate => AggregateResponse.vsaAggregateToAggregateInfo(aggregate))
      logAggregates(aggregates, workingEnvironment.name)

      // Supplies maxCapacity, the license cap checked below and in checkLimits, and instanceId,
      // used when adding disks.
      val stackParams = await(stackParameters(workingEnvironment))
      logStackParameters(stackParams, workingEnvironment)

      // Chooses the aggregate and reserves the disks it needs in the working environment's ongoing state
      val aggChooser = (state: VsaOngoingState) => {
        // Choice and cap check work on the aggregates as updated by the ongoing state, not on the
        // raw list fetched above.
        val aggregatesUpdatedWithOngoingState: Seq[AggregateInfo] = state.updatedAggregates(aggregates)
        val chosenAggregate = choose(storageRequest.capacity, storageRequest.enableThinProvisioning,
          aggregatesForAggregateChooser(aggregatesUpdatedWithOngoingState, capacityApproval),
          if (capacityApproval.manualAggregateSelection) CapacityConstants.maxDisksPerAggregate else CapacityConstants.maxDisksToAllocatePerAggregate)
        chosenAggregate match {
          case AddNewAggregate(aggrName, disks, diskSize) =>
            // The cap is checked before anything is reserved. Example: current capacity 10 TB, 4
            // disks of 1 TB and a 12 TB maxCapacity give 14 TB, which exceeds 12 TB, so it throws
            // and nothing is reserved.
            if (vsaCurrentCapacity(aggregatesUpdatedWithOngoingState) + (diskSize * disks) > stackParams.maxCapacity)
              throw CreateVolume.MaxVsaCapacityExceededException(stackParams.maxCapacity)
            state.reserveAggregateCreation(aggrName, disks, diskSize)
          case AddDisksToAggregate(aggrName, disks, diskSize) =>
            if (vsaCurrentCapacity(aggregatesUpdatedWithOngoingState) + (diskSize * disks) > stackParams.maxCapacity)
              throw CreateVolume.MaxVsaCapacityExceededException(stackParams.maxCapacity)
            state.reserveAggregateExtension(aggrName, disks, diskSize)
          // UseExistingAggregate and NoSuitableAggregate need no disks, so the state is left
          // unchanged.
          case _ => // nothing to reserve
        }
        chosenAggregate
      }

      val aggregateChooserOutput = await(capacityStateUpdater.findAndReserve(workingEnvironment.publicId, aggChooser))
      // checkLimits receives the raw aggregates, not the state-updated ones, both for its
      // current-capacity figure and for looking up a manually named aggregate.
      val allocationInfo = checkLimits(aggregates, stackParams, aggregateChooserOutput, storageRequest.capacity, capacityApproval, storageRequest.enableThinProvisioning)

      (stackParams, allocationInfo)
    }

    val slowFuture = async {
      val (stackParams, allocationInfo) = await(fastFutureWithLimitsChecked)

      val aggregateWithEnoughSpace: String = await {
        allocationInfo match {
          // Case order matters: zero disks means an existing aggregate and is matched first; after
          // that, the newAggregateNeeded flag chooses extend or create. The NoLimitsChecks calls
          // rely on the checks already done in the fast future.
          case AllocationInfo(0, _, _, aggregateName) =>
            logger.info(s"Using existing aggregate $aggregateName")
            Future.successful(aggregateName)
          case AllocationInfo(disks, diskSize, false, aggregateName) =>
            logger.info(s"About to add $disks disks of size $diskSize to aggregate $aggregateName")

            aggregateFacade.addDisksToAggregateWithNoLimitsChecks(workingEnvironment, stackParams.instanceId,
              aggregateName, diskSize, disks, awsCredentials)
              .map(_ => aggregateName)
          case AllocationInfo(disks, diskSize, true, aggregateName) =>
            logger.info(s"About to create new aggregate $aggregateName with $disks disks of size $diskSize")

            aggregateFacade.createAggregateWithNoLimitsChecks(workingEnvironment, stackParams.instanceId,
              aggregateName, disks, diskSize, awsCredentials)
              .map(_ => aggregateName)
        }
      }

      await(createVolume(credentials, storageRequest, aggregateWithEnoughSpace))
    } andThen {
      // andThen runs on success and on failure, including a failure inherited from the fast
      // future, so clean is called for this working environment whatever the outcome. The slow
      // future's own result is unchanged.
      case _ => capacityStateUpdater.clean(workingEnvironment.publicId)(requestId)
    }

    // Only the volume name is exposed from the fast future; stack parameters and allocation stay
    // internal to the slow path.
    CreateVolumeFutureResults(fastFutureWithLimitsChecked.map(_ => storageRequest.volumeName), slowFuture)
  }

  /**
   * A manual approval restricts the chooser to the aggregate with that exact name, which gives an
   * empty list if none matches. Automatic approvals pass every aggregate.
   */
  def aggregatesForAggregateChooser(aggregates: Seq[AggregateInfo], capacityApproval: CapacityApproval): Seq[AggregateInfo] = {
    capacityApproval match {
      case manualCapacityApproval: ManualCapacityApproval => aggregates.filter(_.name == manualCapacityApproval.aggregateName)
      case _ => aggregates
    }
  }

  /**
   * Unlike the VSA path, this reserves no capacity, adds no disks and applies no license cap; it
   * only picks an existing aggregate with room.
   */
  def createVolumeFas(credentials: Credentials, workingEnvironmentName: String, storageRequest: StorageRequest): CreateVolumeFutureResults = {

    logger.info(s"Create volume request on FAS WE $workingEnvironmentName: Volume name ${storageRequest.volumeName} capacity ${storageRequest.capacity}")
    val fastFutureWithLimitsChecked = async {
      val aggregates: Seq[AggregateInfo] = await(aggregateFacade.fasAggregates(credentials, workingEnvironmentName))
        .map(aggregate => AggregateResponse.fasAggregateToAggregateInfo(aggregate))
      val suitableAggregates = relevantAggregatesForFas(storageRequest.capacity, storageRequest.enableThinProvisioning, aggregates)

      if (suitableAggregates.isEmpty) {
        logger.info("No suitable aggregate found to accommodate requested capacity of " + storageRequest.capacity)
        throw CreateVolume.NoSuitableAggregateException(storageRequest.capacity)
      }

      // The first suitable aggregate is taken, in whatever order relevantAggregatesForFas returns
      // them.
      suitableAggregates(0).name
    }
    val slowFuture = async {
      val aggregateName = await(fastFutureWithLimitsChecked)
      logger.info(s"Using aggregate $aggregateName")
      await(createVolume(credentials, storageRequest, aggregateName))
    }

    CreateVolumeFutureResults(fastFutureWithLimitsChecked.map(_ => storageRequest.volumeName), slowFuture)
  }

  /**
   * If volume creation fails, the future fails and autosize is not attempted. Once creation
   * succeeds, any autosize failure is swallowed and the volume name is still returned.
   */
  def createVolumeAndAutoSize(credentials: Credentials, req: CreateVolumeRequest): Future[String] = {
    zapiClient.createVolume(credentials, req) flatMap { _ =>
      zapiClient.setVolumeAutoSize(credentials, SetVolumeAutosizeRequest(volumeName = req.volumeName, svmName = req.svmName))
        .recover { case _ => Unit } // best effort. Ignore response and errors
        .map(_ => req.volumeName)
    }
  }

  private def createVolume(credentials: Credentials, storageRequest: StorageRequest, suitableAggregateName: String): Future[String] = async {
    // The volume always uses this policy name; only a custom policy is actually created here.
    val exportPolicyName = storageRequest.exportPolicyInfo.getExportPolicyName(storageRequest.svmName, storageRequest.volumeName)
    // a custom export policy is created together with its rules
    if (storageRequest.exportPolicyInfo.isCustom) {
      logger.info(s"About to create export policy $exportPolicyName")
      await(zapiClient.createExportPolicy(credentials, CreateExportPolicyRequest(storageRequest.svmName, exportPolicyName)))

      val allowedIps = storageRequest.exportPolicyInfo.getAllowedIps.map(_.replaceAll("\\s", "")) // remove whitespaces

      logger.info(s"About to create export rules for ips $allowedIps")
      // Rules for all IPs are created concurrently. For each IP, the custom policy rule is created
      // first and then the rule in the policy named after the SVM. A single failure fails the
      // traverse, and the volume is not created.
      await(Future.traverse(allowedIps) { ip =>
        val ruleRequest = CreateExportRuleRequest(storageRequest.svmName, exportPolicyName, ip)
        zapiClient.createExportRule(credentials, ruleRequest) flatMap { _ =>
          // the same rule is also added to the policy named after the SVM
          zapiClient.createExportRule(credentials, ruleRequest.copy(exportPolicyName = s"export-${storageRequest.svmName}")) map { _ => com.soltevo.oncloud.futures.Success }
        }
      })
    }

    // Thin provisioning sends "none" and thick sends "volume". The aggregate is the one chosen by
    // the caller's fast future.
    val createVolumeRequest = CreateVolumeRequest(storageRequest.volumeName, storageRequest.capacity, storageRequest.svmName, storageRequest.snapshotPolicy,
      exportPolicyName, if (storageRequest.enableThinProvisioning) "none" else "volume", suitableAggregateName)
    logger.info(s"About to create volume ${createVolumeRequest.volumeName} of size ${createVolumeRequest.capacity} on aggregate ${createVolumeRequest.aggregateName}")
    // The policy deletion is started but not awaited, and andThen keeps the original failure as
    // the result. It runs only for a custom policy, since only that kind was created.
    val createdVolumeName = await(createVolumeAndAutoSize(credentials, createVolumeRequest).andThen {
      case Failure(_) if storageRequest.exportPolicyInfo.isCustom =>
        zapiClient.deleteExportPolicy(credentials, DeleteExportPolicyRequest(storageRequest.svmName, exportPolicyName))
    })
    // Deduplication errors are ignored, so the volume still counts as created.
    if (storageRequest.prefs.deduplication)
      await((configureSis(credentials, storageRequest)).recover { case _ => Unit })
    logger.info(s"Volume ${storageRequest.volumeName} of size ${createVolumeRequest.capacity} on aggregate ${createVolumeRequest.aggregateName} creation completed")
    createdVolumeName
  }

  /**
   * Enable and configure run in order; if enabling fails, configuring is skipped. The compression
   * preference is passed through to configureSis.
   */
  private def configureSis(credentials: Credentials, storageRequest: StorageRequest): Future[Unit] = async {
    logger.info(s"About to enable sis on ${storageRequest.volumeName}")
    await(zapiClient.enableSis(credentials, EnableVolumeSisRequest(storageRequest.volumeName, storageRequest.svmName)))
    logger.info(s"About to configure sis on ${storageRequest.volumeName}")
    await(zapiClient.configureSis(credentials, ConfigureVolumeSisRequest(storageRequest.volumeName, storageRequest.svmName, storageRequest.prefs.compression)))
  }

  /**
   * Checks run in this order: a thick request against the license cap, then whether the chooser
   * succeeded, then building the allocation, then matching it against the approval.
   */
  def checkLimits(aggregates: Seq[AggregateInfo], stackParams: StackParameters, aggregateChooserOutput: AggregateChooserOutput, requestedCapacity: Capacity,
                  capacityApproval: CapacityApproval, isThinProvisioning: Boolean): AllocationInfo = {
    // check that the VSA capacity as per the platform license will not be exceeded.
    val currentCapacity = vsaCurrentCapacity(aggregates)
    logger.info(s"Current VSA capacity ==> $currentCapacity")
    val maxCapacityLimit = stackParams.maxCapacity
    logger.info(s"Max VSA capacity according to platform license ==> $maxCapacityLimit")

    // Only thick requests are checked here, against the whole cap; thin ones skip this check.
    // Example: a 20 TB thick request with a 10 TB cap throws. currentCapacity is only logged.
    if (!isThinProvisioning && requestedCapacity > maxCapacityLimit) {
      logger.info(s"Requested capacity of $requestedCapacity will make VSA exceed the limit of ${maxCapacityLimit.toString()} ==>" +
        s" Returning 'Max Vsa Capacity Exceeded' error")
      throw CreateVolume.MaxVsaCapacityExceededException(maxCapacityLimit)
    }

    /**
      * Throws a capacity exception if the aggregate chooser found no aggregate that can be used
      */
    def validateAggregateSelectionSuccessful(): Unit = {
      // AddNewAggregate counts as valid only for automatic selection, because a manual request
      // names an existing aggregate.
      val (validAggregateFound, optionalMaxVolSize) = aggregateChooserOutput match {
        case noSuitableAggregate: NoSuitableAggregate => (false, Some(noSuitableAggregate.maxVolumeSize))
        case AddNewAggregate(aggrName, disks, diskSize) => (!capacityApproval.manualAggregateSelection, None)
        case addToExistingAggregate: UseExistingAggregate => (true, None)
        case _: AddDisksToAggregate => (true, None)
      }

      if (!validAggregateFound) {
        capacityApproval match {
          case manualCapacityApproval: ManualCapacityApproval =>
            val aggregateName = manualCapacityApproval.aggregateName
            val selectedAggregate = aggregates.find(_.name == aggregateName)
            // A manual name that matches no aggregate gives NonExistentAggregateCannotBeUsed. An
            // aggregate that exists but is too small gives AggregateCannotBeUsed, with its maximum
            // volume size computed for maxDisksPerAggregate.
            selectedAggregate.fold({
              logger.info(s"Aggregate $aggregateName is not found amoung aggregates." +
                s" Therefore it cannot be used to accommodate requested capacity of $requestedCapacity")
              throw CreateVolume.NonExistentAggregateCannotBeUsed(aggregateName, requestedCapacity)
            }) { aggregate =>
              val maxVolumeSize = maxVolSizeForAggregate(isThinProvisioning, CapacityConstants.maxDisksPerAggregate)(aggregate)
              logger.info(s"Aggregate $aggregateName cannot be used to accommodate requested capacity of $requestedCapacity." +
                s" Maximum volume size is $maxVolumeSize")
              throw CreateVolume.AggregateCannotBeUsed(aggregateName, requestedCapacity, maxVolumeSize)
            }
          case _: AutomaticCapacityApproval =>
            logger.info(s"Requested capacity of $requestedCapacity exceeds max aggregate capacity")
            // For automatic approval, only NoSuitableAggregate gets here, so the chooser's
            // maxVolumeSize is present and the 0 GB fallback is not used.
            throw CreateVolume.RequestedCapacityExceedsMaxAggregateCapacity(requestedCapacity, optionalMaxVolSize.getOrElse(0.gigabyte))
        }
      }
    }

    def getInfo(): AllocationInfo = {
      aggregateChooserOutput match {
        case NoSuitableAggregate(maxVolSize) => throw CreateVolume.RequestedCapacityExceedsMaxAggregateCapacity(requestedCapacity, maxVolSize)
        case AddNewAggregate(aggrName, disks, diskSize) => AllocationInfo(disks, diskSize, newAggregateNeeded = true, aggrName)
        // Zero additional disks is what routes the slow future straight to volume creation.
        case UseExistingAggregate(aggrName, diskSize) => AllocationInfo(0, diskSize, newAggregateNeeded = false, aggrName)
        case AddDisksToAggregate(aggrName, disks, diskSize) => AllocationInfo(disks, diskSize, newAggregateNeeded = false, aggrName)
      }
    }

    validateAggregateSelectionSuccessful()
    val allocationInfo: AllocationInfo = getInfo()

    // Both pre-approvals throw even when no disks are needed, in which case the exception reports
    // 0 disks.
    capacityApproval match {
      case AutomaticAddVolumePreApproval =>
        throw CapacityApprovalRequiredException(allocationInfo.additionalDisksNeeded, allocationInfo.diskSize, allocationInfo.aggregateName, allocationInfo.newAggregateNeeded)

      case approval: AutomaticAddVolumeApproval =>
        val approvedAggregateName = approval.aggregateName
        val approvedDisks = approval.maxApprovedDisks
        // Example: approval for aggr1 with 3 disks while the allocation needs 4 on aggr1 gives
        // ApprovedDisksDoNotSuffice(3, 4); needing 2 passes. The name check is skipped for manual
        // approval because the chooser was already limited to that aggregate.
        if (approvedAggregateName != allocationInfo.aggregateName) {
          throw CreateVolume.ApprovedAggregateCannotBeUsed(approvedAggregateName, requestedCapacity)
        } else if (approvedDisks < allocationInfo.additionalDisksNeeded) {
          throw ApprovedDisksDoNotSuffice(approvedDisks, allocationInfo.additionalDisksNeeded)
        }

      case _: ManualAddVolumePreApproval =>
        throw CapacityApprovalRequiredException(allocationInfo.additionalDisksNeeded, allocationInfo.diskSize, allocationInfo.aggregateName, allocationInfo.newAggregateNeeded)

      case capApproval: ManualAddVolumeApproval =>
        val approvedDisks = capApproval.maxApprovedDisks
        if (approvedDisks < allocationInfo.additionalDisksNeeded) {
          throw ApprovedDisksDoNotSuffice(approvedDisks, allocationInfo.additionalDisksNeeded)
        }
    }

    allocationInfo
  }

  def logAggregates(aggregates: Seq[AggregateInfo], workingEnvironmentName: String): Unit = {
    // Uses the singular wording for exactly one aggregate; zero prints "0 aggregates".
    val numOfAggregatesText = if (aggregates.size == 1) "1 aggregate" else s"${aggregates.size} aggregates"

    logger.info(s"Working environment '$workingEnvironmentName' has $numOfAggregatesText ==>" +
      s" ${aggregates.map(_.name).mkString(", ")}")
    aggregates.foreach { agg =>
      logger.info(s"${agg.name} ==> Total capacity: ${agg.totalSize}, Available capacity: ${agg.freeSize}," +
        s" Number of disks: ${agg.numberOfDisks}, Disk size: ${agg.diskSize}, Over provisioning amount: ${agg.overProvisioningAmount}")
    }
  }

  def logRequest(storageRequest: StorageRequest, workingEnvironment: VsaWorkingEnvironment): Unit =
    logger.info(s"Create volume request on VSA working environment: ${workingEnvironment.name} ==>" +
      s" Volume name: ${storageRequest.volumeName}, Size: ${storageRequest.capacity}, Thin-Provisioned: ${storageRequest.enableThinProvisioning}")

  /**
   * capacityLimit is printed with a TB suffix, whereas maxCapacity in checkLimits is logged as a
   * Capacity.
   */
  def logStackParameters(stackParams: StackParameters, workingEnvironment: VsaWorkingEnvironment): Unit = {
    logger.info(s"Stack parameters for working environment ${workingEnvironment.name} ==>" +
      s" Instance type: ${stackParams.instanceType}, Capacity limit: ${stackParams.capacityLimit} TB," +
      s" Platform license exists: ${stackParams.platformLicenseExists}, Instance id: ${stackParams.instanceId}")
  }
}
