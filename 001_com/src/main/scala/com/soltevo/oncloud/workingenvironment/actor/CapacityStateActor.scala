package com.soltevo.oncloud.workingenvironment.actor

import akka.actor.{Actor, ActorLogging, Props, Status}
import akka.event.LoggingReceive
import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.workingenvironment.actor.CapacityStateActor.{CapacityStateTransformer, CleanCompleted, CleanRequest}
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState.CurrentlyModifiedAggregate
import org.slf4j.{Logger, LoggerFactory}

object CapacityStateActor {
  def props(): Props = Props(new CapacityStateActor())

  case class CleanRequest(vsaId: String, requestId: RequestId)

  case class CleanCompleted(vsaId: String, requestId: RequestId)

  case class CapacityStateTransformer[T](vsaId: String, f: (VsaOngoingState => T))
}

/**
  * Keeps the ongoing capacity state of every VSA. The state is only touched from within this actor,
  * so the messages that read or change it are handled one at a time.
  * A `CapacityStateTransformer` message applies its function to the VSA's `VsaOngoingState` and replies with the result.
  */
class CapacityStateActor() extends Actor with ActorLogging {

  var vsaIdToOngoingState = Map[String, VsaOngoingState]()

  override def receive: Receive = LoggingReceive {
    case CapacityStateTransformer(vsaId, stateToData) => {
      // The state is created on first use and stored before the function runs, so it is kept even
      // when the function throws.
      val state = vsaIdToOngoingState.getOrElse(vsaId, new VsaOngoingStateHolder(LoggerFactory.getLogger(s"OnGoingState-$vsaId"),
        Map.empty, Map.empty, Map.empty))
      vsaIdToOngoingState += vsaId -> state
      try {
        // An Exception from the function goes back as Status.Failure, so the sender still gets a
        // reply.
        sender() ! stateToData.apply(state)
      } catch {
        case e: Exception => sender() ! Status.Failure(e)
        case e: AssertionError => sender() ! Status.Failure(e)
      }
    }
    case CleanRequest(vsaId, requestId) =>
      try {
        // An unknown VSA id is not an error, and CleanCompleted is sent anyway. The VSA's entry
        // stays in the map with its reservations emptied.
        vsaIdToOngoingState.get(vsaId).foreach(_.clean(requestId))
        sender() ! CleanCompleted(vsaId, requestId)
      } catch {
        case e: Exception => sender() ! Status.Failure(e)
      }
  }
}

trait VsaOngoingState {
  val logger: Logger

  def updatedDeviceNames(existingDeviceNames: Set[String]): Set[String]

  def updatedAggregates(existingAggregates: Seq[AggregateInfo]): Seq[AggregateInfo]

  def reserveAggregateCreation(aggrName: String, disks: Int, diskSize: Capacity)(implicit requestId: RequestId): Unit

  def reserveAggregateExtension(aggrName: String, addedDisks: Int, diskSize: Capacity)(implicit requestId: RequestId): Unit

  def reserveNewDeviceNames(devNames: Set[String])(implicit requestId: RequestId):
  Set[String]

  def clean(implicit requestId: RequestId): Unit
}

object VsaOngoingState {

  case class CurrentlyModifiedAggregate(name: String, addedDisks: Int, diskSize: Capacity)

}

/**
  * This is a state holder that will keep the state of disks being added/created by jobs.
  * Instances of the state are NOT thread safe and the expectation is that all requests will come in a serialized way.
  *
  * It creates new Maps and Sets for every change that happens into the state.
  *
  * This state is defined per request id by the device names that are being reserved, the aggregates that are being created and
  * the aggregates that are being extended.
  *
  * @param logger This is the on going state logger. It is passed explicitly to allow external construction of the logger instances.
  * @param requestIdToCurrentDeviceNames The set of device names that are in use currently.
  * @param requestIdToCurrentCreatedAggregates The current created aggregates
  * @param requestIdToCurrentExtendedAggregates This current extended aggregates
  */
class VsaOngoingStateHolder(val logger: Logger,
                            var requestIdToCurrentDeviceNames: Map[RequestId, Set[String]],
                            var requestIdToCurrentCreatedAggregates: Map[RequestId, CurrentlyModifiedAggregate],
                            var requestIdToCurrentExtendedAggregates: Map[RequestId, CurrentlyModifiedAggregate]) extends VsaOngoingState {

  override def updatedDeviceNames(existingDeviceNames: Set[String]): Set[String] = {
    logger.info(s"Existing device names: $existingDeviceNames")
    // Reserved names are added to the existing ones, and a name in both appears once.
    val updatedDeviceNames = existingDeviceNames ++ requestIdToCurrentDeviceNames.values.flatten
    logger.info(s"Updated device names: $updatedDeviceNames")
    updatedDeviceNames
  }

  override def updatedAggregates(existingAggregates: Seq[AggregateInfo]): Seq[AggregateInfo] = {
    logger.info(s"Existing aggregates: $existingAggregates")
    val currentlyCreatedAggregates = requestIdToCurrentCreatedAggregates.values.groupBy(_.name).map {
      // Creation placeholders have zero capacities, no extra details and status "offline".
      case (name, createdAggregates) => (name, AggregateInfo(name, 0.gigabyte, 0.gigabyte, createdAggregates.head.addedDisks, createdAggregates.head.diskSize, Seq(), 0.gigabyte, "offline"))
    }
    val currentlyExtendedAggregates = requestIdToCurrentExtendedAggregates.values.groupBy(_.name).map {
      // Extensions of the same aggregate from different requests add up, e.g. requests adding 2
      // and 3 disks to aggr1 give 5 added disks. The disk size comes from one of them.
      case (name, modifiedAggregates) => (name, CurrentlyModifiedAggregate(name, modifiedAggregates.foldLeft(0)(_ + _.addedDisks), modifiedAggregates.head.diskSize))
    }
    val existingAggregatesMap = existingAggregates.map(aggregate => (aggregate.name, aggregate)).toMap
    val existingAggregatesOverriddenWithExtended = existingAggregatesMap.transform((name, existingAggregate) => {
      currentlyExtendedAggregates.get(name) match {
        case Some(extendedAgg) =>
          // An existing aggregate with 4 disks and 5 reserved added disks is reported with 9.
          existingAggregate.copy(numberOfDisks = existingAggregate.numberOfDisks + extendedAgg.addedDisks)
        case None => existingAggregate
      }
    })

    // When a reserved creation has the same name as an existing aggregate, the existing one is
    // kept and the creation is dropped.
    val createdAggregatesThatAreNotInExisting = currentlyCreatedAggregates -- existingAggregatesOverriddenWithExtended.keys
    val existingWithCreatedAggregates = existingAggregatesOverriddenWithExtended ++ createdAggregatesThatAreNotInExisting

    // An extension whose aggregate is neither existing nor reserved for creation shows up as an
    // offline placeholder holding only the added disks.
    val extendedAggregatesThatAreNotExisting = currentlyExtendedAggregates -- existingWithCreatedAggregates.keys
    val combinedAggregates = (existingWithCreatedAggregates.values ++ extendedAggregatesThatAreNotExisting.values.map {
      extendedAggregate =>
        AggregateInfo(extendedAggregate.name, 0.gigabyte, 0.gigabyte, extendedAggregate.addedDisks, extendedAggregate.diskSize, Seq(), 0.gigabyte, "offline")
    }).toSeq.sortBy(_.name)

    logger.info(s"Updated aggregates: $combinedAggregates")
    combinedAggregates
  }

  /**
    * @param aggrName The aggregate name
    * @param disks The number of disks to be added
    * @param diskSize the disk size
    */
  override def reserveAggregateCreation(aggrName: String, disks: Int, diskSize: Capacity)(implicit requestId: RequestId): Unit = {
    val reservedAggregateNames = (requestIdToCurrentCreatedAggregates.values ++ requestIdToCurrentExtendedAggregates.values).map(_.name)
    assert(!reservedAggregateNames.toSet.contains(aggrName), s"Cannot reserve creation of aggregate $aggrName. It is already reserved for creation or extension")
    logger.info(s"Reserve aggregate creation: request id ${requestId.id} aggregate name: $aggrName disks: $disks disk size: $diskSize")
    // There is one creation per request id, so a second reservation from the same request replaces
    // the first.
    requestIdToCurrentCreatedAggregates += requestId -> CurrentlyModifiedAggregate(aggrName, disks, diskSize)
  }

  override def reserveAggregateExtension(aggrName: String, addedDisks: Int, diskSize: Capacity)(implicit requestId: RequestId): Unit = {
    val reservedCreatedAggregateNames = requestIdToCurrentCreatedAggregates.values.map(_.name)
    // Only a pending creation blocks an extension, so several requests may extend the same
    // aggregate at once.
    assert(!reservedCreatedAggregateNames.toSet.contains(aggrName), s"Cannot reserve extension of aggregate $aggrName. It is already reserved for creation")
    logger.info(s"Reserve aggregate extension: request id ${requestId.id} aggregate name: $aggrName added disks: $addedDisks disk size: $diskSize")
    requestIdToCurrentExtendedAggregates += requestId -> CurrentlyModifiedAggregate(aggrName, addedDisks, diskSize)
  }

  /**
    * @param devNames the devices to be reserved
    */
  override def reserveNewDeviceNames(devNames: Set[String])(implicit requestId: RequestId):
  Set[String] = {
    val alreadyReservedDevices = requestIdToCurrentDeviceNames.values.flatten.toSet.intersect(devNames)
    // The names are joined with no separator.
    assert(alreadyReservedDevices.isEmpty, s"Devices ${alreadyReservedDevices.mkString} are already reserved by other requests")
    logger.info(s"Reserve device names: request id ${requestId.id} device names: $devNames")
    // A later call from the same request replaces its earlier device set rather than adding to it.
    requestIdToCurrentDeviceNames += requestId -> devNames
    devNames
  }

  override def clean(implicit requestId: RequestId): Unit = {
    logger.info(s"Clean request id: ${requestId.id}")
    // All three reservations of the request are dropped, and an unknown request id changes
    // nothing.
    requestIdToCurrentDeviceNames -= requestId
    requestIdToCurrentCreatedAggregates -= requestId
    requestIdToCurrentExtendedAggregates -= requestId
  }
}
