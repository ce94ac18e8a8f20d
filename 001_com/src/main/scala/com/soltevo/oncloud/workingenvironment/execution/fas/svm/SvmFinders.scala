package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ AggregateStates, Credentials, Aggregate, VlanConfiguration }
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.storage.execution.StorageManagerActor.NoSuitableAggregateException
import org.slf4j.Logger

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Mixers supply the actor system, execution context, logger and ZAPI client, and each finder turns
 * one ZAPI lookup into a single chosen result or a failed Future.
 */
trait SvmFinders {

    implicit def actorSystem: ActorSystem
    implicit def ec: ExecutionContext

    val logger: Logger
    val zapiClient: ZapiProtocol

    // Aggregates that are never picked by findAggregate
    val forbiddenAggregates: Set[String] = Set("aggr0", "coolvision_aggr", "aggr0_root_sv5_cluster1_03", "aggr0_root_sv5_cluster1_04", "sv5_pe_ora_aggr1n3", "sv5_pe_ora_aggr1n4", "sv5_pe_sql_aggr2n3", "sv5_pe_sql_aggr2n4")

    def findVlan(credentials: Credentials, vlanId: Int): Future[VlanConfiguration] = {
        // An exception thrown inside map fails the returned Future; it does not reach the caller
        // synchronously.
        zapiClient.vlanPortsByVlanId(credentials, vlanId).map { vlans =>
            if (vlans.isEmpty) {
                throw new RuntimeException("Unable to find VLAN")
            }
            // When several ports carry the same VLAN id, only the first one returned is used.
            val vlanConf = vlans(0)
            logger.info(s"found $vlanConf for vlan id $vlanId")
            vlanConf
        }
    }

    def findAggregate(credentials: Credentials, requiredCapacity: Capacity): Future[Aggregate] = {
        zapiClient.aggregates(credentials).map { aggrs =>
            val aggregates = aggrs.filter { aggr =>
                // An equal capacity qualifies, and the state string must match the online enum
                // name exactly.
                !forbiddenAggregates.contains(aggr.name) && aggr.availableCapacity >= requiredCapacity && aggr.state == AggregateStates.online.toString
            }
            if (aggregates.isEmpty) {
                throw new NoSuitableAggregateException(s"Unable to find aggregate with capacity $requiredCapacity")
            }
            logger.info(s"found aggregate ${aggregates(0)}")
            // Candidates are not ranked by free space, so the first qualifying aggregate in ZAPI's
            // order wins, even if a later one has more room.
            aggregates(0)
        }
    }
}
