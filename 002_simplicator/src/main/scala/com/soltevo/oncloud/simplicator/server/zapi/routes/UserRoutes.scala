/*
 * Lists and creates users through the ZAPI service as one spray route. Each branch reads a
 * credentials triple from a ServerRoutes directive and wraps it in Credentials for the zapiService
 * call. GET returns the users as JSON, and POST unmarshals a CreateUserRequest body.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.{Directives, Route}

trait UserRoutes extends Directives with ServerRoutes {

  val zapiService: ZapiProtocol

  val userRoutes: Route =
    // The ~ tries get first, and a request with any other method is rejected there and falls
    // through to post.
    get {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.users(Credentials(credIp, credUsername, credPassword))) { users =>
          complete(users)
        }
      }
    } ~ post {
      zapiCredentialsValue { (credIp, credUsername, credPassword) =>
        entity(as[CreateUserRequest]) { createUserRequest =>
          onSuccessComplete(zapiService.createUser(Credentials(credIp, credUsername, credPassword), createUserRequest))
        }
      }
    }

}
