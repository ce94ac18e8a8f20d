/*
 * Serves VPC operations as a spray Route. When the path is a single segment, that segment is the
 * VPC id: DELETE removes that VPC and GET fetches it. Otherwise GET lists the region's VPCs and
 * POST creates one from a JSON CreateVpcRequest. Each branch reads region, keys and proxy through
 * awsCredentialsValue, then calls awsService(proxy).
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import spray.routing.{Directives, Route}
import com.soltevo.oncloud.simplicator.server.{ServerRoutes, AwsProxy}
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Vpc, CreateVpcRequest, AwsCredentials}
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.ServerRoutes._

trait VpcRoutes extends Directives with ServerRoutes with AwsProxy {

  val vpcRoutes: Route =
    // Alternatives joined by ~ are tried in order, so a single-segment DELETE or GET is matched
    // here before the listing and creation branches.
    path(Segment) { vpcId =>
      delete {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessComplete(awsService(proxy).deleteVpc(AwsCredentials(access_key, secret_key), region, vpcId))
        }
      } ~
        get {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).vpcById(AwsCredentials(access_key, secret_key), region, vpcId)) { vpc: Option[Vpc] =>
              complete(vpc)
            }
          }
        }
    } ~
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).vpcs(AwsCredentials(access_key, secret_key), region)) { vpcs: Seq[Vpc] =>
            complete(vpcs)
          }
        }
      } ~
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          // The body is unmarshalled after the credentials are read; a body that does not parse as
          // CreateVpcRequest rejects the request.
          entity(as[CreateVpcRequest]) { createVpcRequest =>
            onSuccessReturnJson(awsService(proxy).createVpc(AwsCredentials(access_key, secret_key), region, createVpcRequest)) { vpcId =>
              complete(vpcId)
            }
          }
        }
      }
}
