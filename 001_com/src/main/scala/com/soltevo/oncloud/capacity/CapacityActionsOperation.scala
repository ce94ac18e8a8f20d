package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.aws.AwsStackOperations
import com.soltevo.oncloud.capacity.AggregateChooser.{AggregateOk, AggregateStatus, vsaCurrentCapacity}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.facade.AggregateFacade
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse._
import com.soltevo.oncloud.rest.capacity.CapacityAction
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}

import scala.collection.JavaConversions._
import scala.concurrent.Future

/**
 * The Class CapacityActionsOperation.
 */
trait CapacityActionsOperation extends AggregateChooser with AwsStackOperations {

  /** The aggregate facade. */
  val aggregateFacade: AggregateFacade

  /** The working env dao. */
  val workingEnvironmentDao: WorkingEnvironmentDao

  /** The consumer dao. */
  val consumerDao: ConsumerDao

  /**
   * Working environment actions. The working environment status must be 'AVAILABLE' in calling method.
   *
   * @param workingEnvironment the working environment
   * @return the future
   */
  def workingEnvironmentActions(workingEnvironment: VsaWorkingEnvironment): Future[Seq[AggregateStatus]] = {
    
    // Both futures are created before the for-comprehension so the stack parameters and the
    // aggregate lookup run at the same time; created inside it, the aggregate call would wait for
    // the parameters.
    val fParameters = stackParameters(workingEnvironment)
    val fAggregates = aggregateFacade.aggregates(workingEnvironment.publicId)

    for {
      parameters     <- fParameters
      aggregates     <- fAggregates
      aggregateInfos = aggregates map vsaAggregateToAggregateInfo
      // Headroom shared by every aggregate, e.g. maxCapacity 10 with 7 in use leaves 3 for each
      // aggregateStatus call.
      availableCapacity = parameters.maxCapacity - vsaCurrentCapacity(aggregateInfos)
      // Aggregates that report AggregateOk are dropped, so an environment with nothing to do
      // yields an empty Seq.
      actions           = aggregateInfos map { a => aggregateStatus(a, availableCapacity) } filterNot { _.isInstanceOf[AggregateOk] }
    } yield actions
  }

  /**
   * Single working environment actions.
   *
   * @param workingEnvironmentId the working environment id
   * @return the future
   */
  def singleWorkingEnvironmentActions(workingEnvironmentId: String): Future[(String, Seq[CapacityAction])] = {

    // A missing id throws at once rather than returning a failed Future, and the cast throws if
    // the record is not a VsaWorkingEnvironment.
    val we = (workingEnvironmentDao.getByPublicId(workingEnvironmentId) getOrElse {
      throw new ResourceNotFoundException(s"Could not find working environment with Id $workingEnvironmentId")
    }).asInstanceOf[VsaWorkingEnvironment]

    action(we)
  }

  /**
   * Actions for all Working Environments of Consumer.
   *
   * @param consumerId the consumer id
   * @return the future
   */
  def consumerActions(consumerId: String): Future[Seq[(String, Seq[CapacityAction])]] = {

    val consumer = consumerDao.getByPublicId(consumerId) getOrElse {
      throw new ResourceNotFoundException(s"Could not find tenant with Id $consumerId")
    }

    val workingEnvironments = consumer.workingEnvironments

    allActions(workingEnvironments)
  }

  /**
   * Gets the All Actions for all Working Environments.
   *
   * @return the all working environment actions
   */
  def allActions(workingEnvironments: Seq[WorkingEnvironment]): Future[Seq[(String, Seq[CapacityAction])]] = {

    if(workingEnvironments.isEmpty) {
      return Future {Seq()}
    }

    Future.sequence {
      // Only VSA environments are kept, which is what the cast below relies on; other types
      // contribute no entry at all.
      workingEnvironments.filter({ w => w.workingEnvironmentType == WorkingEnvironmentType.VSA}).map { w =>

        action(w.asInstanceOf[VsaWorkingEnvironment])
      }
    }
  }
  
  /**
   * Action.
   *
   * @param workingEnvironment the working environment
   * @return the future
   */
  def action(workingEnvironment: VsaWorkingEnvironment): Future[(String, Seq[CapacityAction])] = {
    
    val workingEnvironmentId = workingEnvironment.publicId
    
    // workingEnvironmentActions requires an AVAILABLE environment, so any other status gets empty
    // actions without querying aggregates.
    if(workingEnvironment.status != WorkingEnvironment.AVAILABLE.toString) {
      Future.successful(workingEnvironmentId, Seq())
    } else {
      
      // Any failure is logged and turned into empty actions, so one bad environment cannot fail
      // the whole Future.sequence in allActions.
      workingEnvironmentActions(workingEnvironment).map(actionResult(workingEnvironmentId, _)).recoverWith {
        case ex: Throwable =>
          logger.error(s"Error while getting Capacity Actions for $workingEnvironmentId", ex)
          Future.successful((workingEnvironmentId, Seq()))
      }
    }
  }

  /**
   * Action result.
   *
   * @param workingEnvironmentId the working environment id
   * @param statuses the statuses
   * @return the tuple2
   */
  def actionResult(workingEnvironmentId: String, statuses: Seq[AggregateStatus]): (String, Seq[CapacityAction]) = {
    logger.info(s"Capacity Actions for $workingEnvironmentId : " + statuses)
    (workingEnvironmentId, statuses map CapacityAction.apply)
  }

}
