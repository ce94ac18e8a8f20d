/*
 * Lists, creates, extends and deletes ONTAP aggregates for working environments by combining ZAPI
 * calls to the cluster with AWS EBS volume operations. Listing queries aggregates, disks and
 * volumes concurrently and joins them by aggregate name, matching EBS volumes to disks by device
 * name. Creation and extension first validate the request and reserve capacity through
 * capacityStateUpdater. Both then share createOrExtendAggregateAndHandleRollback, which creates,
 * tags and attaches EBS volumes, adds them as disks and passes the disk names to a ZAPI create or
 * add-disks call. If a later step fails, the volumes created so far are detached and deleted
 * before the original error is returned, and each such operation is tracked as an active action
 * while it runs.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.capacity.CapacityConstants.maxDisksPerAggregate
import com.soltevo.oncloud.facade.AggregateFacade.EbsVolumeAttachmentInfo

import com.soltevo.oncloud.aws.{AwsEbsVolumeOperations, AwsInstanceOperations, AwsStackOperations}
import com.soltevo.oncloud.capacity.{AggregateInfo, CapacityConstants, CapacityStateUpdater, DeviceNameUtils}
import com.soltevo.oncloud.simplicator.client.aws.{Messages => AwsMessages}
import com.soltevo.oncloud.aws.AwsStackOperations.StackParameters
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.rest.aggregate.model._
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rest.storage.model.Volume
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.soltevo.oncloud.workingenvironment.WorkingEnvironmentInstanceAndZapiOperations
import com.soltevo.oncloud.workingenvironment.actions.ActiveActions
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.{ZapiAggregate, ZapiDisk}
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaManager
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt

import scala.concurrent.Future
import scala.collection.JavaConversions.asScalaBuffer

object AggregateFacade {
  /**
   * Outcome of creating one EBS volume for one device name: ebsVolumeId is set on success and
   * exceptionInCreation on failure, so one failed volume does not cut short the traverse over the
   * others.
   */
  case class EbsVolumeAttachmentInfo(deviceName: String, ebsVolumeId: Option[String], exceptionInCreation: Option[Throwable])
}

trait AggregateFacade
  extends AwsEbsVolumeOperations
  with ZapiDisk
  with ZapiAggregate
  with AwsStackOperations
  with AwsInstanceOperations
  with ActiveActions
  with WorkingEnvironmentInstanceAndZapiOperations {

  val workingEnvironmentDao: WorkingEnvironmentDao
  val configDao: ConfigDao
  val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao
  val auditGroupFacade: AuditGroupFacade
  /**
   * Its findAndReserve callbacks below get the per-working-environment ongoing state, check
   * requests against the aggregates and device names as adjusted by that state, and record a
   * reservation only when every check passes.
   */
  val capacityStateUpdater: CapacityStateUpdater

  /**
   * Searches FAS working environments first and the general DAO second, then dispatches on the
   * concrete type; an id found in neither throws ResourceNotFoundException synchronously instead
   * of returning a failed future.
   */
  def aggregates(workingEnvironmentId: String): Future[Seq[AggregateResponse]] = {
    newFasWorkingEnvironmentDao.getByPublicId(workingEnvironmentId).getOrElse(
      workingEnvironmentDao.getByPublicId(workingEnvironmentId).getOrElse(
        throw new ResourceNotFoundException(s"Undefined working environment with id = $workingEnvironmentId"))) match {
      case fasWorkingEnvironment: NewFasWorkingEnvironment => fasAggregates(fasWorkingEnvironment.fasConnection.ontapCredentials, fasWorkingEnvironment.name)
      case vsaWorkingEnvironment: VsaWorkingEnvironment => vsaAggregates(vsaWorkingEnvironment)
    }
  }

  /**
   * Disk and EBS maps are passed empty and the instance id as an empty string, so each response
   * carries only the aggregate and its volumes; volumes come from the SVM named svm_ plus the
   * environment name, e.g. svm_prod for prod.
   */
  def fasAggregates(clusterCredentials: ZapiMessages.Credentials, workingEnvironmentName: String): Future[Seq[AggregateResponse]] = {
    /* Exclude aggr0 from the GUI. */
    val futureAggregates = zapiClient.aggregates(clusterCredentials).map(_.filter(_.name != "aggr0"))
    val futureVolumes = volumes(clusterCredentials, s"svm_$workingEnvironmentName")
    // Both futures are created before the comprehension, so the two ZAPI calls run concurrently
    // instead of one after the other.
    for {
      aggregates <- futureAggregates
      volumes <- futureVolumes
      volumesByAggregate = volumes.groupBy(_.aggregateName)
    } yield toAggregatesListResponse(aggregates, Map[String, Seq[ZapiMessages.Disk]](), volumesByAggregate, Seq(), "")
  }

  def vsaAggregates(workingEnvironment: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] = {
    // When isClusterAvailable yields false, the result is an empty list rather than a failure.
    isClusterAvailable(workingEnvironment) flatMap {
      case true =>
        /* Exclude aggr0 from the GUI. */

        val futureAggregates = zapiClient.aggregates(workingEnvironment.credentials).map(_.filter(_.name != "aggr0"))
        val futureDisks = zapiClient.disks(workingEnvironment.credentials)
        val futureVolumes = volumes(workingEnvironment.credentials, workingEnvironment.svmName)
        // The instance is resolved from the VSA stack because its id is needed both to list the
        // attached EBS volumes and to build each response.
        val fInstanceId = instanceByStackId(workingEnvironment.creatorUser.awsCredentials, workingEnvironment.vsa.region, workingEnvironment.vsa.stackId)
        // Aggregates, disks, volumes and the instance are fetched concurrently; only the EBS
        // volume listing waits, since it needs the resolved instance id.
        for (aggregates <- futureAggregates;
             instance <- fInstanceId;
             disks <- futureDisks;
             disksByAggregate = disks.groupBy(_.aggregateName);
             volumes <- futureVolumes;
             volumesByAggregate = volumes.groupBy(_.aggregateName);
             ebsVolumes <- volumesByInstanceId(workingEnvironment.creatorUser.awsCredentials,
               workingEnvironment.storage.region, instanceId(instance, workingEnvironment.name)))
          yield {
            toAggregatesListResponse(aggregates, disksByAggregate, volumesByAggregate, ebsVolumes,
              instanceId(instance, workingEnvironment.name))
        }
      /* In case the cluster is down, return an empty response */
      case false => Future(Seq())
    }
  }

  /**
   * Steps run in order: validate, resolve the instance, take the aggregate offline, delete it
   * through ZAPI, then detach and delete its EBS volumes, so the volumes stay attached until ONTAP
   * has removed the aggregate; a failed step stops all later ones.
   */
  def deleteAggregate(workingEnvironmentId: String, name: String, awsCredentials: AwsMessages.AwsCredentials): Future[Any] = {
    val workingEnvironment: WorkingEnvironment = getWorkingEnvironment(workingEnvironmentId)
    workingEnvironment match {
      case vsaWorkingEnvironment: VsaWorkingEnvironment =>
        val f = for (aggregate <- getAggregateForDeletion(name, vsaWorkingEnvironment, awsCredentials);
                     instance <- instanceByStackId(awsCredentials, vsaWorkingEnvironment.vsa.region, vsaWorkingEnvironment.vsa.stackId);
                     _ <- offlineAggregate(vsaWorkingEnvironment.credentials, name);
                     _ <- deleteZapiAggregate(vsaWorkingEnvironment.credentials, name);
                     _ <- detachAndDeleteEbsVolumes(aggregate, awsCredentials, vsaWorkingEnvironment.vsa.region,
                       instanceId(instance, workingEnvironment.name)))
          yield aggregate
        wrapWithAction(f, s"Deleting an aggregate called $name in working environment ${vsaWorkingEnvironment.name}", workingEnvironmentId)
    }
  }

  /**
   * Performs no name, disk-count or capacity checks, so the caller must already have reserved the
   * creation, as createAggregate does through getInstanceIdAndCheckLimits; createZapiAggregate is
   * partly applied and receives the disk names later.
   */
  def createAggregateWithNoLimitsChecks(vsa: VsaWorkingEnvironment,
                                        instanceId: String,
                                        name: String,
                                        numOfDisks: Int,
                                        diskSize: Capacity,
                                        awsCredentials: AwsMessages.AwsCredentials)
  : Future[Any] = {
    val credentials = vsa.credentials
    createOrExtendAggregateAndHandleRollback(
      vsa,
      instanceId,
      name,
      diskSize,
      numOfDisks,
      awsCredentials,
      createOrExtend = createZapiAggregate(credentials, name),
      s"Creating an aggregate called $name with $numOfDisks disks in working environment ${vsa.name}")
  }

  /**
   * Disk counts outside 1 to maxDisksPerAggregate are rejected synchronously; limits are then
   * checked and capacity reserved before any volume is created, and the future completes with the
   * aggregate name.
   */
  def createAggregate(workingEnvironmentId: String,
                      name: String,
                      numOfDisks: Int,
                      diskSize: Capacity,
                      awsCredentials: AwsMessages.AwsCredentials)
  : Future[String] = {
    val workingEnvironment: WorkingEnvironment = getWorkingEnvironment(workingEnvironmentId)
    if (numOfDisks < 1 || numOfDisks > maxDisksPerAggregate)
      throw new BadRequestException(s"Allowed number of disks is 1 to $maxDisksPerAggregate")

    workingEnvironment match {
      case vsaWorkingEnvironment: VsaWorkingEnvironment =>
        for (instanceId <- getInstanceIdAndCheckLimits(name, vsaWorkingEnvironment, numOfDisks, diskSize, awsCredentials);
             _ <- createAggregateWithNoLimitsChecks(vsaWorkingEnvironment, instanceId, name, numOfDisks, diskSize, awsCredentials))
          yield name
    }
  }

  /**
   * Shared create and extend flow: reserve device names, create one EBS volume per name in
   * parallel, stop on the first recorded creation error, tag, attach and register each volume as a
   * disk, then hand the disk names to createOrExtend.
   */
  def createOrExtendAggregateAndHandleRollback(vsa: VsaWorkingEnvironment,
                                               instanceId: String,
                                               aggregateName: String,
                                               diskSize: Capacity,
                                               numOfDisks: Int,
                                               awsCredentials: AwsMessages.AwsCredentials,
                                               createOrExtend: Seq[String] => Future[Any],
                                               actionDescription: String): Future[Any] = {

    // The purchase is audited with the request id, disk count and disk size before any AWS
    // resource is created.
    auditGroupFacade.auditCapacityPurchaseApproval(requestId.id, numOfDisks, diskSize)
    val ebsVolumesFuture: Future[Seq[AggregateFacade.EbsVolumeAttachmentInfo]] = for (deviceNames <- calculateDeviceNames(vsa.publicId, awsCredentials, instanceId, vsa.vsa.region, numOfDisks);
                         ebsVolumesInfo <- Future.traverse(deviceNames.toSeq)
                         { deviceName =>
                           // Each failed creation is recovered into an entry carrying the
                           // exception, so the traverse always completes with every volume's
                           // outcome; the rollback below depends on that complete list to find the
                           // volumes that do exist.
                           createEbsVolume(vsa, instanceId, deviceName, diskSize).recover({ case (e: Exception) =>
                             EbsVolumeAttachmentInfo(deviceName, None, Some(e))
                           })
                         }) yield ebsVolumesInfo

    // If any entry recorded an exception, the first one fails the chain before anything is
    // attached; e.g. with three devices where the second failed, nothing is attached and the
    // rollback deletes the other two volumes.
    val aggregateCreateOrExtendFuture = for (ebsVolumesInfo <- ebsVolumesFuture;
                                             _ <- ebsVolumesInfo.find(_.exceptionInCreation.isDefined).fold(FSuccess)
                                             { ebsVolume => Future.failed(ebsVolume.exceptionInCreation.get) };
                                             diskNames <- Future.traverse(ebsVolumesInfo) { ebsVolumeInfo =>
                                               // Every entry here has a volume id, because an entry
                                               // with an exception would already have failed the
                                               // chain above.
                                               tagAndAttachEbsVolume(vsa, instanceId, ebsVolumeInfo.deviceName, ebsVolumeInfo.ebsVolumeId.get)
                                             };
                                             aggregate <- createOrExtend(diskNames))
      yield aggregate

    val aggregateCreateOrExtendFutureWithPotentialRollbackFuture =
      // Handles any Exception from the creation chain, including failures in tagging, attaching,
      // adding disks or the ZAPI call itself.
      aggregateCreateOrExtendFuture recoverWith { case (e: Exception) =>
        // Reuses ebsVolumesFuture instead of recomputing it, so the rollback targets exactly the
        // volumes this call created; entries without an id were never created and are skipped.
        val rollbackFuture = ebsVolumesFuture.flatMap { (ebsVolumesInfo: Seq[EbsVolumeAttachmentInfo]) =>
          Future.traverse(ebsVolumesInfo.filter(_.ebsVolumeId.isDefined)) { ebsVolumeInfo =>
            detachAndDeleteVolume(awsCredentials, vsa.vsa.region, ebsVolumeInfo.ebsVolumeId.get, instanceId, ebsVolumeInfo.deviceName)
          } }
        // The continuation throws the original exception e, so the caller receives the creation
        // error rather than the rollback's result.
        rollbackFuture.continue { _ => throw e }
      }

    // The action is recorded against the VSA's public id for the whole create, attach and rollback
    // sequence.
    wrapWithAction(aggregateCreateOrExtendFutureWithPotentialRollbackFuture, actionDescription, vsa.publicId)
  }

  /**
   * Same flow as creation, but the disk names go to addDisksToZapiAggregate for an existing
   * aggregate; the extension must already be reserved, as addDisksToAggregate does through
   * getAggregate.
   */
  def addDisksToAggregateWithNoLimitsChecks(vsa: VsaWorkingEnvironment,
                                            instanceId: String,
                                            aggregateName: String,
                                            diskSize: Capacity,
                                            numOfDisks: Int,
                                            awsCredentials: AwsMessages.AwsCredentials)
  : Future[Any] = {
    val credentials = vsa.credentials
    createOrExtendAggregateAndHandleRollback(
      vsa,
      instanceId,
      aggregateName,
      diskSize,
      numOfDisks,
      awsCredentials,
      createOrExtend = addDisksToZapiAggregate(credentials, aggregateName),
      s"Adding $numOfDisks to aggregate $aggregateName in working environment ${vsa.name}")
  }

  /**
   * New disks take the aggregate's current disk size, and the result is the aggregate as seen
   * before extension; ResourceNotFoundException is reported as an AWS credentials problem while
   * other failures pass through unchanged.
   */
  def addDisksToAggregate(workingEnvironmentId: String,
                          name: String,
                          numOfDisks: Int,
                          awsCredentials: AwsMessages.AwsCredentials): Future[AggregateInfo] = {
    val workingEnvironment: WorkingEnvironment = getWorkingEnvironment(workingEnvironmentId)
    workingEnvironment match {
      case vsaWorkingEnvironment: VsaWorkingEnvironment =>

        (for (
            (aggregate, stackParams) <- getAggregate(name, vsaWorkingEnvironment, numOfDisks);
            _ <- addDisksToAggregateWithNoLimitsChecks(vsaWorkingEnvironment, stackParams.instanceId,
              aggregate.name, aggregate.diskSize, numOfDisks, awsCredentials))
            yield aggregate) recoverWith {
          case _: ResourceNotFoundException =>
            Future.failed(new BadRequestException("Unable to retrieve instance - please check your Aws Credentials"))
          case e => throw e
        }
    }
  }

  /**
   * aggr0 is refused synchronously; otherwise the aggregate must appear in the current listing and
   * hold no volumes, and a ResourceNotFoundException from either lookup becomes a credentials
   * error.
   */
  def getAggregateForDeletion(name: String, workingEnvironment: VsaWorkingEnvironment, awsCredentials: AwsMessages.AwsCredentials): Future[AggregateResponse] = {
    if (name == "aggr0")
      throw new BadRequestException(s"Aggregate $name is in use and cannot be deleted")

    (for (stackParameters <- stackParameters(workingEnvironment, awsCredentials);
           existingAggregates <- aggregates(workingEnvironment.publicId)) yield {
        val aggregate = existingAggregates.find(_.name == name).
          getOrElse(throw new BadRequestException(s"Aggregate $name does not exist"))
        if (!aggregate.volumes.isEmpty)
          throw new BadRequestException(s"Aggregate $name has volumes and cannot be deleted")
        aggregate
      }) recoverWith {
      case _: ResourceNotFoundException =>
        Future.failed(new BadRequestException("Unable to retrieve instance - please check your Aws Credentials"))
      case e => throw e
    }
  }

  /**
   * Names must match [a-z][a-z0-9_]*, so data_1 passes while Data1 and 1data fail; the instance id
   * of the stack is returned once the creation has been reserved.
   */
  def getInstanceIdAndCheckLimits(name: String, workingEnvironment: VsaWorkingEnvironment, disks: Int, diskSize: Capacity, awsCredentials: AwsMessages.AwsCredentials): Future[String] = {
    (for (existingAggregates <- aggregates(workingEnvironment.publicId);
           _ = if (!name.matches("[a-z][a-z0-9_]*"))
             throw new BadRequestException("Aggregate name must consist only letters, digits and start with a letter.");
           stackParameters <- stackParameters(workingEnvironment, awsCredentials);
           _ <- capacityStateUpdater.findAndReserve(workingEnvironment.publicId, state => {
             // Duplicate and capacity checks use the aggregate list as adjusted by the ongoing
             // state rather than the live list alone.
             val updatedAggregates = state.updatedAggregates(existingAggregates.map(AggregateResponse.vsaAggregateToAggregateInfo))
             if (updatedAggregates.exists(_.name == name))
               throw new BadRequestException(s"Aggregate name $name already exists")

             // E.g. 2 TB in use plus 3 disks of 500 GB gives 3.5 TB, which is rejected when
             // maxCapacity is 3 TB; exactly reaching the limit is allowed.
             if (AggregateInfo.currentCapacity(updatedAggregates) + diskSize * disks > stackParameters.maxCapacity)
               throw new BadRequestException(s"Cannot create aggregate since capacity limit of: ${stackParameters.maxCapacity} will be exceeded")

             state.reserveAggregateCreation(name, disks, diskSize)
           })) yield stackParameters.instanceId) recoverWith {
      case _: ResourceNotFoundException =>
        Future.failed(new BadRequestException("Unable to retrieve instance - please check your Aws Credentials"))
      case e => throw e
    }
  }

  /**
   * Looks the aggregate up in the state-adjusted list and, inside the same findAndReserve call,
   * reserves the extension at that aggregate's disk size; the stack parameters are returned for
   * their instance id.
   */
  def getAggregate(name: String, workingEnvironment: VsaWorkingEnvironment, disks: Int): Future[(AggregateInfo, StackParameters)] = {
    for (existingAggregates <- aggregates(workingEnvironment.publicId);
         stackParameters <- stackParameters(workingEnvironment);
         aggregate <- capacityStateUpdater.findAndReserve(workingEnvironment.publicId, state => {
           val updatedAggregates = state.updatedAggregates(existingAggregates.map(AggregateResponse.vsaAggregateToAggregateInfo))
           val aggregate: AggregateInfo = updatedAggregates.find(_.name == name).
             getOrElse(throw new BadRequestException(s"Aggregate $name does not exist"))

           // With N disks already present, at most maxDisksPerAggregate minus N disks can be added
           // in one request.
           if (aggregate.numberOfDisks + disks > CapacityConstants.maxDisksPerAggregate) {
             throw new BadRequestException(s"Aggregate $name cannot have more than ${
               CapacityConstants
                 .maxDisksPerAggregate
             } disks")
           }

           // Growth is priced at the aggregate's own disk size, e.g. 2 more disks of 1 TB add 2 TB
           // to the current total before comparing with maxCapacity.
           if (AggregateInfo.currentCapacity(updatedAggregates) + aggregate.diskSize * disks > stackParameters.maxCapacity)
             throw new BadRequestException(s"Capacity limit ${stackParameters.maxCapacity} was already met")
           state.reserveAggregateExtension(name, disks, aggregate.diskSize)
           aggregate })) yield (aggregate, stackParameters)
  }

  /**
   * Detaches and deletes every EBS volume of the aggregate in parallel, using each volume's
   * recorded device; the result fails if any single deletion fails.
   */
  def detachAndDeleteEbsVolumes(aggregate: AggregateResponse, awsCredentials: AwsMessages.AwsCredentials, region: String, instanceId: String)
  : Future[Seq[String]] = {
    Future.sequence {
      aggregate.ebsVolumes.map { volume =>
        detachAndDeleteVolume(
          awsCredentials,
          region,
          volumeId = volume.id,
          instanceId = instanceId,
          deviceName = volume.device)
      }
    }
  }

  /**
   * A missing instance gives BadRequestException, and an instance without devices counts as having
   * none; existing names are merged with those held in the ongoing state, and numOfDisks unused
   * names are picked and reserved in the same call so concurrent requests avoid the same device.
   */
  def calculateDeviceNames(vsaId: String, credentials: AwsMessages.AwsCredentials, instanceId: String, region: String, numOfDisks: Int): Future[Set[String]] = {
    for (instanceOption <- instanceByInstanceId(credentials, region, instanceId);
         instance = instanceOption.getOrElse(throw new BadRequestException("Unable to retrieve instance information - "
           + "please check your AWS Credentials"));
         existingDeviceNames = instance.devices.getOrElse(Seq()).toSet;
         deviceNames <- capacityStateUpdater.findAndReserve(vsaId, (state: VsaOngoingState) =>
           state.reserveNewDeviceNames(
             DeviceNameUtils.nextDeviceNames(
               state.updatedDeviceNames(existingDeviceNames),
               numOfDisks))))
      yield deviceNames
  }

  /**
   * Creates the volume in the availability zone of the subnet named by the storage stack's
   * SubnetId parameter, encrypted according to its EncryptRoot parameter; a missing stack or
   * subnet, or an EncryptRoot other than true or false, fails the future.
   */
  def createEbsVolume(workingEnvironment: VsaWorkingEnvironment, instanceId: String, deviceName: String, ebsVolumeSize: Capacity): Future[EbsVolumeAttachmentInfo] = {
    val credentials = workingEnvironment.creatorUser.awsCredentials
    val region = workingEnvironment.storage.region
    val stackId = workingEnvironment.storage.stackId

    for (stackOption <- awsClient.stack(credentials, region, stackId);
         stack = stackOption.getOrElse(
           throw new IllegalArgumentException(s"Stack with id $stackId does not exist."));
         subnetOption <- awsClient.subnet(credentials, region, stack.parameters("SubnetId"));
         subnet = subnetOption.getOrElse(
           throw new RuntimeException(s"Subnet with id ${
             stack.parameters("SubnetId")
           } not found"));
         volId <- createVolume(
           credentials,
           region,
           subnet.availabilityZone,
           ebsVolumeSize,
           stack.parameters("EncryptRoot").toBoolean,
           workingEnvironment.name))
      yield EbsVolumeAttachmentInfo(
        deviceName,
        Some(volId),
        None)
  }

  /**
   * Runs sequentially: tag the volume with the environment's resource tags, attach it, set it to
   * be deleted on instance termination, then add the device as a disk on node name-01;
   * substring(5) drops the /dev/ prefix, e.g. /dev/xvdf becomes xvdf.
   */
  def tagAndAttachEbsVolume(workingEnvironment: VsaWorkingEnvironment, instanceId: String, deviceName: String, ebsVolumeId: String)
  : Future[String] = {
    val credentials = workingEnvironment.creatorUser.awsCredentials
    val region = workingEnvironment.storage.region
    for (_ <- awsClient.createTags(credentials, region, new AwsMessages.CreateTagsRequest(
      Seq(ebsVolumeId),
      VsaManager.resourceTags(workingEnvironment)));
         device <- attachVolume(credentials, region, volumeId = ebsVolumeId, instanceId = instanceId, deviceName = deviceName);
         _ <- modifyVolumeDeletionPolicy(
           credentials = credentials,
           region = region,
           instanceId = instanceId,
           volumeId = ebsVolumeId,
           deviceName = deviceName,
           deleteOnInstanceTermination = true);
         diskName <- addDiskToNode(workingEnvironment.credentials.userName, workingEnvironment.credentials.password,
           workingEnvironment.storage.clusterAddress, workingEnvironment.name + "-01", device.substring(5)))
      yield diskName
  }

  /**
   * Aggregates without entries in the disk or volume maps get empty lists; each aggregate keeps
   * only the EBS volumes whose attachment device matches one of its own disks.
   */
  def toAggregatesListResponse(aggregates: Seq[ZapiMessages.Aggregate], disksByAggregate: Map[String, Seq[ZapiMessages.Disk]], volumesByAggregate: Map[String, Seq[ZapiMessages.Volume]], ebsVolumes: Seq[AwsMessages.Volume], instanceId: String): Seq[AggregateResponse] = {
    for (
      aggregate <- aggregates;
      disks = disksByAggregate.getOrElse(aggregate.name, Seq()).map(Disk(_));
      filteredEbsVolumes = ebsVolumes.filter(filterEbsVolume(_, disks)).map(EbsVolume(_))
    ) yield AggregateResponse(aggregate = aggregate,
      disks = disks,
      volumes = volumesByAggregate.getOrElse(aggregate.name, Seq()).map(Volume(_)),
      ebsVolumes = filteredEbsVolumes)
  }

  /**
   * Unattached volumes never match; an attached one must pass filterXvdDeviceNames once converted
   * to xvd form, and its name without the first five characters must equal a disk's device.
   */
  def filterEbsVolume(ebsVolume: AwsMessages.Volume, disks: Seq[Disk]): Boolean = {
    ebsVolume.attachment.fold(false) {
      attachment =>
        val deviceName = DeviceNameUtils.convertToXvdFormat(attachment.device)
        DeviceNameUtils.filterXvdDeviceNames(deviceName) && disks.map(_.device).contains(deviceName.substring(5))
    }
  }

  /**
   * A null id is a bad request and an unknown id throws ResourceNotFoundException, both
   * synchronously; only the general working-environment DAO is searched, not the FAS one.
   */
  def getWorkingEnvironment(workingEnvironmentId: String): WorkingEnvironment = {
    if (workingEnvironmentId == null)
      throw new BadRequestException("workingEnvironmentId is mandatory")
    workingEnvironmentDao.getByPublicId(workingEnvironmentId).
      getOrElse(throw new ResourceNotFoundException(s"Undefined working environment with id = $workingEnvironmentId"))
  }

  def workingEnvByVsaPublicId(vsaPublicId: String): WorkingEnvironment = workingEnvironmentDao.workingEnvironmentByVsaPublicId(vsaPublicId).
    getOrElse(throw new ResourceNotFoundException(s"Unable to find working environment with VSA public id ${vsaPublicId}"))

  /**
   * The action is added immediately and removed when the future completes, whether it succeeds or
   * fails; andThen leaves the returned result unchanged.
   */
  def wrapWithAction(future: Future[Any], message: String, workingEnvironmentId: String): Future[Any] = {
    addAction(message, workingEnvironmentId)
    future andThen { case _ => removeAction }
  }

  def validateMaxCapacityWasNotExceeded(disks: Int,
                                        diskSize: Capacity,
                                        existingAggregates: Seq[AggregateResponse],
                                        maximumCapacity: Capacity,
                                        message: String): Unit = {
    // Each aggregate's capacity is taken as the size of its first EBS volume times its number of disks
    val total: Capacity = existingAggregates.foldLeft(0.gigabyte) { (sum, aggregate) =>
      // E.g. an aggregate with 4 disks whose first EBS volume is 500 GB counts as 2 TB; the REST
      // size is converted to model Capacity before multiplying.
      sum + restCapacity2ModelCapacity(aggregate.ebsVolumes.head.size) * aggregate.disks.size
    }
    // Reaching maximumCapacity exactly is allowed; the caller supplies the rejection message.
    if (total + diskSize * disks > maximumCapacity)
      throw new BadRequestException(message)
  }
}
