/*
 * Exposes broadcast domain listing, creation and deletion over HTTP, turning each request's
 * credentials and, for writes, its JSON body into a call on the ZAPI service whose result
 * completes the request.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.{Messages => M, ZapiProtocol}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Directives

trait BroadcastDomainRoutes extends Directives with ServerRoutes {
  /**
   * Abstract; whatever mixes in this trait supplies the service that all three routes call.
   */
  val zapiService: ZapiProtocol

  /**
   * The branches are joined with ~, so any other HTTP method matches none of them.
   */
  val broadcastDomainRoutes =
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.broadcastDomains(M.Credentials(credIp, credUsername, credPassword))) { broadcastDomains =>
          complete(broadcastDomains)
        }
      }
    } ~
    post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        // The body is unmarshalled through the imported JsonProtocol formats; a body that does not
        // match rejects this branch.
        entity(as[M.CreateBroadcastDomainRequest]) { createBroadcastDomainRequest =>
          onSuccessComplete(zapiService.createBroadcastDomain(M.Credentials(credIp, credUsername, credPassword), createBroadcastDomainRequest))
        }
      }
    } ~
    delete {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[M.DeleteBroadcastDomainRequest]) { deleteBroadcastDomainRequest =>
          onSuccessComplete(zapiService.deleteBroadcastDomain(M.Credentials(credIp, credUsername, credPassword), deleteBroadcastDomainRequest))
        }
      }
    }
}
