/*
 * Serves read-only S3 access over HTTP GET: a single path segment names a bucket and returns its
 * object listing as JSON, while two segments name a bucket and key and stream that object back as
 * a file. Both routes build credentials and a proxied service from the same request values.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.{ ServerRoutes, AwsProxy }
import ServerRoutes._
import spray.routing.Directives

trait S3Routes extends Directives with ServerRoutes with AwsProxy {

  val s3Routes = {
    // path matches the whole remaining path, so a two-segment request falls through to the second
    // alternative.
    path(Segment) {
      bucketName =>
        get {
          awsCredentialsValue {
            (region, access_key, secret_key, proxy) =>
              onSuccessReturnJson(awsService(proxy).s3Objects(
                AwsCredentials(access_key, secret_key), region, bucketName)) {
                s3Objects =>
                  complete(s3Objects)
              }
          }
        }
    } ~ path(Segment / Segment) {
      (bucketName, key) =>
        get {
          awsCredentialsValue {
            (region, access_key, secret_key, proxy) =>
              onSuccess(awsService(proxy).downloadS3Object(
                AwsCredentials(access_key, secret_key), region, bucketName, key)) {
                file =>
                  // The file comes from downloadS3Object's completed future.
                  getFromFile(file)
              }
          }
        }
    }
  }

}
