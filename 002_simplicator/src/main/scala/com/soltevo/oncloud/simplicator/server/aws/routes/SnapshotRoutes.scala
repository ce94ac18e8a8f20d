/*
 * Exposes snapshot operations over HTTP by forwarding each request to the AWS service chosen for
 * the caller's proxy, with credentials and region taken from the request. GET lists the snapshots
 * of one volume, POST creates a snapshot, and DELETE on a path segment removes that snapshot.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{ AwsCredentials, CreateSnapshotRequest, DescribeSnapshotsRequest }
import com.soltevo.oncloud.simplicator.server.ServerRoutes._
import com.soltevo.oncloud.simplicator.server.{ AwsProxy, ServerRoutes }
import spray.json._
import spray.routing.Directives

trait SnapshotRoutes extends Directives with ServerRoutes with AwsProxy {
  val snapshotRoutes = {
    get {
      awsCredentialsValue { (region, access_key, secret_key, proxy) =>
        parameter('volume_id) { volumeId =>
          // The volume_id query parameter is required for a listing, and the service result is
          // completed as the response.
          onSuccessReturnJson(awsService(proxy).snapshots(AwsCredentials(access_key, secret_key), region, DescribeSnapshotsRequest(volumeId))) { snapshots =>
            complete(snapshots)
          }
        }
      }
    } ~
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          // The body is unmarshalled by the spray-json formats imported from JsonProtocol.
          entity(as[CreateSnapshotRequest]) { createSnapshotRequest =>
            onSuccessReturnJson(awsService(proxy).createSnapshot(AwsCredentials(access_key, secret_key), region, createSnapshotRequest)) { snapshotId =>
              complete(snapshotId)
            }
          }
        }
      } ~
      path(Segment) { snapshotId =>
        delete {
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).deleteSnapshot(AwsCredentials(access_key, secret_key), region, snapshotId)) { snapshodId =>
              complete(snapshodId)
            }
          }
        }
      }
  }
}
