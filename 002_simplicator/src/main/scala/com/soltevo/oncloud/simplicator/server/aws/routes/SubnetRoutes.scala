/*
 * Serves subnet lookups over GET: a request whose remaining path is one segment gets that subnet
 * by id, and any other GET lists the region's subnets. Both branches build credentials from
 * awsCredentialsValue and complete with the service call's result.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Messages.{ AwsCredentials, Subnet }
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.{ AwsProxy, ServerRoutes }
import com.soltevo.oncloud.simplicator.server.ServerRoutes.stringOpt2URIOpt
import spray.routing.Directives

trait SubnetRoutes extends Directives with ServerRoutes with AwsProxy {
  val subnetRoutes =
    // Matches exactly one remaining path segment as the subnet id; the list branch after ~ runs
    // only when this branch rejects.
    path(Segment) { subnetId =>
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).subnet(AwsCredentials(access_key, secret_key), region, subnetId)) { (subnet: Option[Subnet]) =>
            complete(subnet)
          }
        }
      }
    } ~ get {
      // With no path filter, this handles any GET the id branch rejected, such as an empty path.
      awsCredentialsValue { (region, access_key, secret_key, proxy) =>
        onSuccessReturnJson(awsService(proxy).subnets(AwsCredentials(access_key, secret_key), region)) { (subnets: Seq[Subnet]) =>
          complete(subnets)
        }
      }
    }
}
