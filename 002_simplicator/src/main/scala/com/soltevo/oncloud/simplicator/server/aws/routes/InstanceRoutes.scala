/*
 * Exposes AWS instance operations as spray HTTP routes. Each route reads region, access key,
 * secret key and proxy through awsCredentialsValue, builds AwsCredentials, and calls the matching
 * method on the service from awsService(proxy). The result goes through onSuccessReturnJson and is
 * completed as the response. Per-instance operations sit under a leading path segment taken as the
 * instance ID. Listing, run and allowed_to_run are later alternatives, tried when that branch
 * rejects.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.aws.Messages.AllowedToRunInstanceRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Messages.DescribeInstanceStatusRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceTerminationPolicy
import com.soltevo.oncloud.simplicator.client.aws.Messages.RunInstanceRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.StartInstanceRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.StopInstanceRequest
import com.soltevo.oncloud.simplicator.server.AwsProxy
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.ServerRoutes._
import spray.routing.Directives

trait InstanceRoutes extends Directives with ServerRoutes with AwsProxy {

  /**
   * Alternatives joined with ~ are tried in order, and a rejection falls through to the next. A
   * request for /run is first captured by Segment as an instance ID, rejected by every inner path,
   * and then reaches the run branch.
   */
  val instanceRoutes = {
    pathPrefix(Segment) { instanceId =>
      path("status") {
        get {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // The ID taken from the path segment is wrapped in DescribeInstanceStatusRequest. The
            // returned status is marshalled with the JSON protocol imported from Messages.
            onSuccessReturnJson(awsService(proxy).instanceStatus(AwsCredentials(access_key, secret_key), region, DescribeInstanceStatusRequest(instanceId))) { status =>
              complete(status)
            }
          }
        }
      } ~ path("console_log") {
        get {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).instanceConsoleLog(AwsCredentials(access_key, secret_key), region, instanceId)) { console =>
              complete(console)
            }
          }
        }
      } ~ path("termination_protection") {
        get {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).instanceTerminationPolicy(AwsCredentials(access_key, secret_key), region, instanceId)) { policy =>
              complete(policy)
            }
          }
        }
      } ~ path("stop") {
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // The ID in the response comes from the request body, not from the path segment, and
            // the service result bound to instances is not used.
            entity(as[StopInstanceRequest]) { request =>
              onSuccessReturnJson(awsService(proxy).stopInstance(AwsCredentials(access_key, secret_key), region, request)) { instances =>
                complete(request.instanceId)
              }
            }
          }
        }
      } ~ path("start") {
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // As with stop, the body's instanceId is echoed back and the service result is
            // ignored.
            entity(as[StartInstanceRequest]) { request =>
              onSuccessReturnJson(awsService(proxy).startInstance(AwsCredentials(access_key, secret_key), region, request)) { instances =>
                complete(request.instanceId)
              }
            }
          }
        }
      } ~ path("modify_termination_protection") {
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            entity(as[InstanceTerminationPolicy]) { request =>
              // This lambda parameter shadows the path's instanceId, so the response is whatever
              // the service returned.
              onSuccessReturnJson(awsService(proxy).modifyInstanceTerminationPolicy(AwsCredentials(access_key, secret_key), region, request)) { instanceId =>
                complete(instanceId)
              }
            }
          }
        }
      } ~ path("terminate") {
        put {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            // The path segment is passed straight to the service, and the response is the
            // service's returned value, which shadows the path ID.
            onSuccessReturnJson(awsService(proxy).terminateInstance(AwsCredentials(access_key, secret_key), region, instanceId)) { instanceId =>
              complete(instanceId)
            }
          }
        }
      }

    } ~ get {
      awsCredentialsValue { (region, access_key, secret_key, proxy) =>
        // parameters rejects the request when key or value is missing, and ~ then falls back to
        // the unfiltered listing below. For ?key=a&value=b, the filter passed is
        // Option(Filter("a", "b")).
        parameters('key, 'value) { (key, value) =>
          onSuccessReturnJson(awsService(proxy).instances(AwsCredentials(access_key, secret_key), region, Option(Filter(key, value)))) { instances =>
            complete(instances)
          }
        } ~
          onSuccessReturnJson(awsService(proxy).instances(AwsCredentials(access_key, secret_key), region)) { instances =>
            complete(instances)
          }
      }
    } ~ path("run") {
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          // A body that does not unmarshal as RunInstanceRequest makes entity reject the request.
          entity(as[RunInstanceRequest]) { request =>
            onSuccessReturnJson(awsService(proxy).runInstance(AwsCredentials(access_key, secret_key), region, request)) { instanceId =>
              complete(instanceId)
            }
          }
        }
      }
    } ~ path("allowed_to_run") {
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          entity(as[AllowedToRunInstanceRequest]) { request =>
            // The service's answer for the request body is returned as the response.
            onSuccessReturnJson(awsService(proxy).allowedToRunInstance(AwsCredentials(access_key, secret_key), region, request)) { isAllowed =>
              complete(isAllowed)
            }
          }
        }
      }
    }
  }
}
