/*
 * Maps the zapi service's cluster calls onto Spray routes. Every branch pulls the ip, username and
 * password through zapiCredentialsValue, wraps them in Credentials and completes the request from
 * the service's asynchronous result.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Credentials, CreateClusterRequest}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Directives

/**
  * Cluster zapi routes
  */
trait ClusterRoutes extends Directives with ServerRoutes {
  val zapiService: ZapiProtocol

  /**
   * Alternatives are tried in order. The "available" branch must come before the bare get, which
   * matches a GET on any path and would otherwise answer GET available with cluster info.
   */
  val clusterRoutes = {
    path("available") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.clusterActive(Credentials(credIp, credUsername, credPassword))) { clusterActive =>
            complete(clusterActive)
          }
        }
      }
    } ~
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.clusterInfo(Credentials(credIp, credUsername, credPassword))) { clusterInfo =>
          complete(clusterInfo)
        }
      }
    } ~
    post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[CreateClusterRequest]) { createClusterRequest =>
          onSuccessComplete(zapiService.createCluster(Credentials(credIp, credUsername, credPassword), createClusterRequest))
        }
      }
    }
  }
}
