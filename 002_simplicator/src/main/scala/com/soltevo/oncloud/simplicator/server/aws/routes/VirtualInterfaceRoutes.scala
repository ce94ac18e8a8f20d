/*
 * Exposes HTTP routes for AWS virtual interfaces: GET lists them, POST allocates one from a JSON
 * body, DELETE on an id segment deletes it, and PUT on an id followed by "confirm" confirms it.
 * Each branch reads region, access key, secret key and proxy with awsCredentialsValue, calls the
 * awsService built for that proxy, and completes with JSON. The branches are joined with ~, so the
 * first one that matches handles the request.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.server.{AwsProxy, ServerRoutes}
import ServerRoutes._
import spray.routing.Directives

trait VirtualInterfaceRoutes extends Directives with ServerRoutes with AwsProxy {

  import JsonProtocol._

  /**
   * The GET and POST branches check no path themselves, so they accept whatever path remains for
   * their method.
   */
  val virtualInterfaceRoutes = {
    get {
      awsCredentialsValue { (region, access_key, secret_key, proxy) =>
        // onSuccessReturnJson waits for the service result and passes it to complete, which
        // marshals it with the imported JsonProtocol.
        onSuccessReturnJson(awsService(proxy).virtualInterfaces(AwsCredentials(access_key, secret_key), region)) { virtualInterfaces =>
          complete(virtualInterfaces)
        }
      }
     } ~
     post {
       awsCredentialsValue { (region, access_key, secret_key, proxy) =>
         // A body that does not parse as VirtualInterfaceRequest rejects the request before any
         // service call.
         entity(as[VirtualInterfaceRequest]) { virtualInterfaceRequest =>
           onSuccessReturnJson(awsService(proxy).allocateVirtualInterface(AwsCredentials(access_key, secret_key), region, virtualInterfaceRequest)) { virtualInterfaceId =>
             complete(virtualInterfaceId)
           }
         }
       }
     } ~
     path(Segment) { virtualInterfaceId =>
       // path(Segment) must consume the whole remainder, so "abc" matches here but "abc/confirm"
       // falls through to the next branch.
       delete {
         awsCredentialsValue { (region, access_key, secret_key, proxy) =>
           onSuccessReturnJson(awsService(proxy).deleteVirtualInterface(AwsCredentials(access_key, secret_key), region, virtualInterfaceId)) { virtualInterfaceState =>
             complete(virtualInterfaceState)
           }
         }
       }
     } ~
     path(Segment / "confirm") { virtualInterfaceId =>
       // For "abc/confirm", Segment yields "abc".
       put {
         awsCredentialsValue { (region, access_key, secret_key, proxy) =>
           entity(as[ConfirmVirtualInterfaceRequest]) { confirmVirtualInterfaceRequest =>
             onSuccessReturnJson(awsService(proxy).confirmPrivateVirtualInterface(AwsCredentials(access_key, secret_key), region, confirmVirtualInterfaceRequest)) { virtualInterfaceState =>
               complete(virtualInterfaceState)
             }
           }
         }
       }
     }
  }
}
