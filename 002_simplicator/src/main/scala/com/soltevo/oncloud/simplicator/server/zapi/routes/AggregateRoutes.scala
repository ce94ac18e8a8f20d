/*
 * Exposes aggregate operations as a spray Route: a GET lists aggregates, a POST creates one, and
 * requests under a name segment add disks, take an aggregate offline or delete it. Each branch
 * first extracts ZAPI credentials through zapiCredentialsValue, wraps them in Credentials and
 * delegates to zapiService. The branches are joined with ~, so they are tried in order until one
 * matches.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.{Route, Directives}

trait AggregateRoutes extends Directives with ServerRoutes {

  /**
   * Left abstract, so the class mixing in this trait must supply the service that every route
   * calls.
   */
  val zapiService: ZapiProtocol

  // format: OFF
  val aggregateRoutes: Route =
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        // The returned aggregates are marshalled to JSON through the implicit formats imported
        // from JsonProtocol.
        onSuccessReturnJson(zapiService.aggregates(Credentials(credIp, credUsername, credPassword))) { aggregates =>
          complete(aggregates)
        }
      }
    } ~
    post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        // If the body cannot be unmarshalled as this request type, the route rejects instead of
        // calling the service.
        entity(as[CreateAggregateRequest]) { createAggregateRequest =>
          onSuccessComplete(zapiService.createAggregate(Credentials(credIp, credUsername, credPassword), createAggregateRequest))
        }
      }
    } ~
    pathPrefix(Segment) { aggregateName =>
      path("disks") {
        put {
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            entity(as[AddDisksToAggregateRequest]) { addDisksToAggregateRequest =>
              onSuccessComplete(zapiService.addDisksToAggregate(Credentials(credIp, credUsername, credPassword), addDisksToAggregateRequest))
            }
          }
        }
      } ~
      path("offline") {
        put {
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            entity(as[OfflineAggregateRequest]) { offlineAggregate =>
              onSuccessComplete(zapiService.offlineAggregate(Credentials(credIp, credUsername, credPassword), offlineAggregate))
            }
          }
        }
      } ~
      delete {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[DeleteAggregateRequest]) { deleteAggregate =>
            onSuccessComplete(zapiService.deleteAggregate(Credentials(credIp, credUsername, credPassword), deleteAggregate))
          }
        }
      }
    }
  // format: ON
}
