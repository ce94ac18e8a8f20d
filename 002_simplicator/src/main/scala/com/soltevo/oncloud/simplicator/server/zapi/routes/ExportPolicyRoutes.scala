/*
 * Maps GET, POST and DELETE on one route to listing, creating and deleting export policies through
 * zapiService. Each branch wraps the three values from zapiCredentialsValue in Credentials, and
 * POST and DELETE also read a JSON request body. The branches are joined with ~, so spray tries
 * them in order and only the one matching the request method runs.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ Credentials, CreateExportPolicyRequest, DeleteExportPolicyRequest }
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing._

trait ExportPolicyRoutes extends Directives with ServerRoutes {

  /**
   * Abstract: the class that mixes in this trait must supply it.
   */
  val zapiService: ZapiProtocol

  val exportPolicyRoutes: Route = {
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.exportPolicies(Credentials(credIp, credUsername, credPassword))) { policies =>
          complete(policies)
        }
      }
    } ~
      post {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // If the body cannot be unmarshalled with the imported JsonProtocol formats, spray
          // rejects the request before the service is called.
          entity(as[CreateExportPolicyRequest]) { request =>
            onSuccessComplete(
              zapiService.createExportPolicy(Credentials(credIp, credUsername, credPassword), request)
            )
          }
        }
      } ~
      delete {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[DeleteExportPolicyRequest]) { request =>
            onSuccessComplete(
              zapiService.deleteExportPolicy(Credentials(credIp, credUsername, credPassword), request)
            )
          }
        }
      }
  }
}
