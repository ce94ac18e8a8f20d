/*
 * Maps the zapi service's disk calls onto Spray routes, building Credentials from
 * zapiCredentialsValue for every call.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Directives

/**
  * Disk zapi routes
  */
trait DiskRoutes extends Directives with ServerRoutes {
  val zapiService: ZapiProtocol

  val diskRoutes = {
    // The first path segment is taken as the disk name. For example, POST sda/assign with body
    // node1 calls assignDisks(credentials, "node1", "sda"), with the node name before the disk
    // name.
    pathPrefix(Segment) { diskName =>
      path("assign") {
        post {
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            entity(as[String]) { nodeName =>
              onSuccessComplete(zapiService.assignDisks(Credentials(credIp, credUsername, credPassword), nodeName, diskName))
            }
          }
        }
      }
    } ~
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.disks(Credentials(credIp, credUsername, credPassword))) { disks =>
          complete(disks)
        }
      }
    }
  }
}
