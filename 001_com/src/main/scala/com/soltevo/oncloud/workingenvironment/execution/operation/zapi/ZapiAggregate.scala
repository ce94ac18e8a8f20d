package com.soltevo.oncloud.workingenvironment.execution.operation.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.zapi.ZapiClient
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

/**
  * Zapi aggregate operation
  */
trait ZapiAggregate extends ZapiClient {

  implicit def actorSystem: ActorSystem

  /**
   * Runs every map, flatMap and andThen callback below.
   */
  implicit def ec: ExecutionContext

  val logger:Logger
  /**
    * Create aggregate
    *
    * @param credentials   authentication info for Zapi server
    * @param aggregateName aggregate name
    * @param diskNames     disks to place aggregate
    */
  def createZapiAggregate(credentials: Credentials, aggregateName: String)(diskNames: Seq[String]): Future[Any] = {
    logger.info(s"Starting to create aggregate $aggregateName" +
      s" with disks $diskNames")
    zapiClient.createAggregate(credentials, CreateAggregateRequest(
      aggregateName,
      diskNames = diskNames
    )).flatMap(aggr => {
      // The lookup yields Some only when an aggregate with this name reports the online state; the
      // returned Future carries the create response, not the lookup result.
      Workflow.monitor({
        zapiClient.aggregates(credentials).map(aggregates => {
          aggregates.find(agg => agg.name == aggregateName && agg.state == AggregateStates.online.toString)
        })
      }).map(_ => aggr)
    }).andThen({
      // andThen only adds logging: the result, including any failure, passes through unchanged,
      // and failures are not logged here.
      case Success(aggr) =>
        logger.info(s"Successful creating aggregate $aggregateName with disks $diskNames")
    })
  }

  /**
    * Add disks to a already exists aggregate
    * @param credentials authentication info for Zapi server
    * @param aggregateName aggregate name
    * @param diskNames disks to place aggregate
    */
  def addDisksToZapiAggregate(credentials: Credentials, aggregateName: String)(diskNames: Seq[String]): Future[Any] = {
    logger.info(s"Starting to add disks to aggregate $aggregateName" +
      s" with disks $diskNames")
    zapiClient.addDisksToAggregate(credentials, AddDisksToAggregateRequest(
      aggregateName,
      diskNames = diskNames
    )).flatMap(aggr => {
      // Every requested disk must be listed under this aggregate's name; with an empty diskNames,
      // forall is true on the first check.
      Workflow.monitorTrue({
        zapiClient.disks(credentials).map(disks => {
          diskNames.forall(diskName =>
            disks.exists(disk => disk.name == diskName && disk.aggregateName == aggregateName))
        })
      }).map(_ => aggr)
    }).andThen({
      case Success(aggr) =>
        logger.info(s"Successful adding disks aggregate $aggregateName with disks $diskNames")
    })
  }

  /**
    * offline aggregate
    * @param credentials authentication info for Zapi server
    * @param aggregateName aggregate name
    */
  def offlineAggregate(credentials: Credentials, aggregateName: String): Future[Any] = {
    logger.info(s"Starting to offline aggregate $aggregateName")
    zapiClient.offlineAggregate(credentials, OfflineAggregateRequest(
      aggregateName
    )).flatMap(aggr => {
      // Same lookup as after creation, but matching the offline state instead of online.
      Workflow.monitor({
        zapiClient.aggregates(credentials).map(aggregates => {
          aggregates.find(agg => agg.name == aggregateName && agg.state == AggregateStates.offline.toString)
        })
      }).map(_ => aggr)
    }).andThen({
      case Success(aggr) =>
        logger.info(s"Successful offline aggregate $aggregateName")
    })
  }

  /**
    * delete aggregate
    * @param credentials authentication info for Zapi server
    * @param aggregateName aggregate name
    */
  def deleteZapiAggregate(credentials: Credentials, aggregateName: String): Future[Any] = {
    logger.info(s"Starting to offline aggregate $aggregateName")
    zapiClient.deleteAggregate(credentials, DeleteAggregateRequest(
      aggregateName
    )).map(aggr => aggr).andThen({
      case Success(aggr) =>
        logger.info(s"Successful offline aggregate $aggregateName")
    })
  }

}
