/*
 * Exposes VPN gateway operations over HTTP by turning each request into a call on the AWS service
 * picked by the caller's proxy setting. Each branch reads region, access key, secret key and proxy
 * through awsCredentialsValue, wraps the keys in AwsCredentials and passes them with the region to
 * awsService(proxy). Branches are joined with ~, so spray tries them in order and the first whose
 * method and path match handles the request.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.{ServerRoutes, AwsProxy}
import com.soltevo.oncloud.simplicator.server.ServerRoutes.stringOpt2URIOpt
import spray.routing.{Directives, Route}

trait VpnGatewayRoutes extends Directives with ServerRoutes with AwsProxy {

  val vpnGatewayRoutes: Route =
    get {
      awsCredentialsValue { (region, access_key, secret_key, proxy) =>
        // The listing's result is handed to the inner block, which completes the response with it.
        onSuccessReturnJson(awsService(proxy).vpnGateways(AwsCredentials(access_key, secret_key), region)) { vpnGateway =>
          complete(vpnGateway)
        }
      }
    } ~
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).createVpnGateway(AwsCredentials(access_key, secret_key), region)) { vpnGatewayId =>
            complete(vpnGatewayId)
          }
        }
      }~
      path(Segment) { vpnGatewayId =>
        delete {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // The gateway id comes from the single path segment, so DELETE on .../abc passes
            // "abc".
            onSuccessComplete(awsService(proxy).deleteVpnGateway(AwsCredentials(access_key, secret_key), region, vpnGatewayId))
          }
        }
      } ~
      path(Segment / "attach") { vpnGatewayId =>
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // Attach takes its parameters from the JSON body; a body that cannot be read as
            // AttachVpnGatewayRequest rejects this route.
            entity(as[AttachVpnGatewayRequest]) { vpnGatewayRequest =>
              onSuccessReturnJson(awsService(proxy).attachVpnGateway(AwsCredentials(access_key, secret_key), region, vpnGatewayRequest)) { state =>
                complete(state)
              }
            }
          }
        }
      } ~
      path(Segment / "detach") { vpnGatewayId =>
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            entity(as[DetachVpnGatewayRequest]) {  vpnGatewayRequest =>
              onSuccessComplete(awsService(proxy).detachVpnGateway(AwsCredentials(access_key, secret_key), region, vpnGatewayRequest))
            }
          }
        }
      }
}
