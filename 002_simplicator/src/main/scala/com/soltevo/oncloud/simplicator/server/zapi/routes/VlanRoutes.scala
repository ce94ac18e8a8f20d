/*
 * Looks up, creates and deletes VLAN ports through the ZAPI service as one spray route joined with
 * ~. Each branch reads a credentials triple from a ServerRoutes directive and wraps it in
 * Credentials. GET takes the VLAN id from the query and returns JSON, while POST and DELETE read
 * typed bodies.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.{Directives, Route}

trait VlanRoutes extends Directives with ServerRoutes {

  val zapiService: ZapiProtocol

  val vlanRoutes: Route =
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        // Without ? the vlanId parameter is required, and toInt throws NumberFormatException for a
        // value like "abc".
        parameter('vlanId) { vlanId =>
          onSuccessReturnJson(zapiService.vlanPortsByVlanId(Credentials(credIp, credUsername, credPassword), vlanId.toInt)) { vlans =>
            complete(vlans)
          }
        }
      }
    } ~ post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[CreateVlanPortRequest]) { createVlanRequest =>
          onSuccessComplete(zapiService.createVlan(Credentials(credIp, credUsername, credPassword), createVlanRequest))
        }
      }
    } ~ delete {
      // DELETE takes its target from a DeleteVlanPortRequest body, not from the query as GET does.
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[DeleteVlanPortRequest]) { deleteVlanRequest =>
          onSuccessComplete(zapiService.deleteVlan(Credentials(credIp, credUsername, credPassword), deleteVlanRequest))
        }
      }
    }

}
