/*
 * Serves export rules through zapiService: GET lists them and POST creates one from a JSON
 * CreateExportRuleRequest body. Both build Credentials from the values zapiCredentialsValue
 * yields.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ CreateExportRuleRequest, Credentials }
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing._

trait ExportRuleRoutes extends Directives with ServerRoutes {

  val zapiService: ZapiProtocol

  val exportRuleRoutes: Route = {
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.exportRules(Credentials(credIp, credUsername, credPassword))) { policies =>
          complete(policies)
        }
      }
    } ~
      post {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // There is no delete branch, so a DELETE request matches neither alternative and this
          // route rejects it.
          entity(as[CreateExportRuleRequest]) { request =>
            onSuccessComplete(
              zapiService.createExportRule(Credentials(credIp, credUsername, credPassword), request)
            )
          }
        }
      }
  }
}
