/*
 * Serves IP space listing, creation and deletion over HTTP GET, POST and DELETE, each branch
 * building Credentials from the three values zapiCredentialsValue extracts and calling the
 * abstract zapiService.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Directives

trait IpSpaceRoutes extends Directives with ServerRoutes{

  /**
   * Left abstract so whatever mixes in this trait supplies the service these routes call.
   */
  val zapiService: ZapiProtocol

  val ipSpaceRoutes = get {
    zapiCredentialsValue { (credIp: String, credUsername: String, credPassword: String) =>
      onSuccessReturnJson(zapiService.ipspaces(Credentials(credIp, credUsername, credPassword))) { ipspaces =>
        // Serialising the result relies on marshallers from the JsonProtocol import.
        complete(ipspaces)
      }
    }
  } ~
    post {
      zapiCredentialsValue { (credIp: String, credUsername: String, credPassword: String) =>
        // The raw request body, not parsed as JSON, becomes the new IP space name.
        entity(as[String]) { (name: String) =>
          onSuccessComplete(zapiService.createIpSpace(Credentials(credIp, credUsername, credPassword), name))
        }
      }
    } ~
    delete {
      zapiCredentialsValue { (credIp: String, credUsername: String, credPassword: String) =>
        // As with POST, the body text itself names the IP space to delete.
        entity(as[String]) { ipSpaceName: String =>
          onSuccessComplete(zapiService.deleteIpSpace(Credentials(credIp, credUsername, credPassword), ipSpaceName))
        }
      }
    }
}
