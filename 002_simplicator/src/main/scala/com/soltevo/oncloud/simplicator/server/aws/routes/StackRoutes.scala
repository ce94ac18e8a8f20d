/*
 * Spray routes that create, list, inspect, read events of and delete stacks. Each branch reads
 * region, access key, secret key and proxy through awsCredentialsValue, wraps the two keys in
 * Messages.AwsCredentials and calls the service built by awsService(proxy). onSuccessReturnJson
 * then completes the request with that call's result. Branches joined by ~ are tried in order, and
 * the first that matches handles the request.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import spray.routing.Directives
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.ServerRoutes._
import com.soltevo.oncloud.simplicator.server.AwsProxy
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.aws.Messages

trait StackRoutes extends Directives with ServerRoutes with AwsProxy {

  val stackRoutes = {
    // This branch has no path directive, so a POST on any path reaches it, and its body is
    // unmarshalled as CreateStackRequest.
    post {
      awsCredentialsValue {
        (region, access_key, secret_key, proxy) =>
          entity(as[Messages.CreateStackRequest]) {
            createStackRequest =>
              onSuccessReturnJson(awsService(proxy).createStack(Messages.AwsCredentials(access_key, secret_key), region, createStackRequest)) {
                stackRequestId =>
                  complete(stackRequestId)
              }
          }
      }
    } ~
    path(Segment /"events") {
      name =>
        // name is the segment before /events; for example, GET web/events asks for the events of
        // "web".
        get {
          awsCredentialsValue {
            (region, access_key, secret_key, proxy) =>
              onSuccessReturnJson(awsService(proxy).stackEvents(Messages.AwsCredentials(access_key, secret_key), region, name)) {
                stackEvents =>
                  complete(stackEvents)
              }
          }
        }
    } ~
    path(Segment) {
      name =>
        // path(Segment) matches exactly one segment, so DELETE web deletes "web" and GET web
        // fetches it.
        delete {
          awsCredentialsValue {
            (region, access_key, secret_key, proxy) =>
              onSuccessReturnJson(awsService(proxy).deleteStack(Messages.AwsCredentials(access_key, secret_key), region, name)) {
                deletedStack =>
                  complete(deletedStack)
              }
          }
        } ~
        get {
          awsCredentialsValue {
            (region, access_key, secret_key, proxy) =>
              onSuccessReturnJson(awsService(proxy).stack(Messages.AwsCredentials(access_key, secret_key), region, name)) {
                stack =>
                  complete(stack)
              }
          }
        }
    } ~
    get {
        // Gets GET requests that none of the branches above matched, such as the bare path, and
        // lists the stacks in the region.
        awsCredentialsValue {
          (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).stacks(Messages.AwsCredentials(access_key, secret_key), region)) {
              stackStatus =>
                complete(stackStatus)
            }
        }
    }
  }

}
