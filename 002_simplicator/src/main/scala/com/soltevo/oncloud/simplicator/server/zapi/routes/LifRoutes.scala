/*
 * Maps POST, GET and DELETE on one route to the ZAPI service's LIF create, list and delete calls,
 * each taking its credentials from zapiCredentialsValue and wrapping them in Messages.Credentials.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Directives

trait LifRoutes extends Directives with ServerRoutes {
  /**
   * Abstract, so the class mixing in this trait must supply the service.
   */
  val zapiService: ZapiProtocol

  val lifRoutes =
    post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[Messages.CreateLifRequest]) { createLifRequest =>
          onSuccessReturnJson(zapiService.createLif(Messages.Credentials(credIp, credUsername, credPassword), createLifRequest)) { routingGroupName =>
            complete(routingGroupName)
          }
        }
      }
    } ~
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // Without an svm_name query parameter this branch rejects, and ~ falls through to the
          // unfiltered listing below; any present value, even an empty one, becomes Some.
          parameter('svm_name) { svm_name =>
            onSuccessReturnJson(zapiService.lifs(Messages.Credentials(credIp, credUsername, credPassword), Option(svm_name))) { lifs =>
              complete(lifs)
            }
          } ~
            onSuccessReturnJson(zapiService.lifs(Messages.Credentials(credIp, credUsername, credPassword))) { lifs =>
              complete(lifs)
            }
        }
      } ~
      delete {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[Messages.DeleteLifRequest]) { deleteLifRequest =>
            // Unlike the other branches, the future's result is not passed to a block before
            // completing.
            onSuccessComplete(zapiService.deleteLif(Messages.Credentials(credIp, credUsername, credPassword), deleteLifRequest))
          }
        }
      }
}
