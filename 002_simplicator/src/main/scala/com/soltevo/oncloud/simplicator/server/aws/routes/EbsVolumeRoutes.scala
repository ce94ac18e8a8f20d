/*
 * Serves HTTP endpoints for EBS volumes: create, list, delete, change deletion policy, attach and
 * detach. Each route reads the region, access key, secret key and proxy through
 * awsCredentialsValue. It gets a service from awsService(proxy) and calls it with AwsCredentials
 * built from the two keys. The branches are joined with ~, so spray tries them in order and moves
 * to the next one only when a branch rejects. Calls that return a value finish through
 * onSuccessReturnJson and complete with that value; the others use onSuccessComplete.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.server.ServerRoutes._
import com.soltevo.oncloud.simplicator.server.{AwsProxy, ServerRoutes}
import spray.routing.Directives

trait EbsVolumeRoutes extends Directives with ServerRoutes with AwsProxy {

  val ebsVolumeRoutes =
    post {
      awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
        // The JSON body is unmarshalled with the JsonProtocol formats imported above; a body that
        // does not parse as CreateEbsVolumeRequest makes this branch reject.
        entity(as[CreateEbsVolumeRequest]) { createVolumeRequest =>
          onSuccessReturnJson(awsService(proxy).createEbsVolume(AwsCredentials(accessKey, secretKey), region, createVolumeRequest)) { volumeId =>
            complete(volumeId)
          }
        }
      }
    } ~
      get {
        awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
          // filtered listing when both key and value are given, otherwise all volumes
           parameters('key, 'value) { (key, value) =>
            onSuccessReturnJson(awsService(proxy).ebsVolumes(AwsCredentials(accessKey, secretKey), region, Option(Filter(key, value)))) { volumes =>
              complete(volumes)
            }
          } ~
            onSuccessReturnJson(awsService(proxy).ebsVolumes(AwsCredentials(accessKey, secretKey), region)) { volumes =>
              complete(volumes)
            }
        }
      } ~
      path(Segment) { volumeId =>
        delete {
          awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
            // The single path segment is passed on as the id of the volume to delete.
            onSuccessComplete(awsService(proxy).deleteEbsVolume(AwsCredentials(accessKey, secretKey), region, volumeId))
          }
        }
      } ~
      path(Segment / "modify") { volumeId =>
        put {
          awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
            // Which volume to change, and how, comes from the parsed request body; the service
            // receives only that body, the region and the credentials.
            entity(as[ModifyVolumeDeletionPolicyRequest]) { modifyVolumeDeletionPolicyRequest =>
              onSuccessComplete(awsService(proxy).
                modifyVolumeDeletionPolicy(AwsCredentials(accessKey, secretKey), region, modifyVolumeDeletionPolicyRequest))
            }
          }
        }
      } ~
      path(Segment / "attach") { volumeId =>
        put {
          awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
            entity(as[AttachEbsVolumeRequest]) { attachVolumeRequest =>
              onSuccessReturnJson(awsService(proxy).attachEbsVolume(AwsCredentials(accessKey, secretKey), region, attachVolumeRequest)) { attachedVolumeId =>
                complete(attachedVolumeId)
              }
            }
          }
        }
      } ~
      path(Segment / "detach") { volumeId =>
        put {
          awsCredentialsValue { (region, accessKey, secretKey, proxy) =>
            entity(as[DetachEbsVolumeRequest]) { detachVolumeRequest =>
              onSuccessComplete(awsService(proxy).detachEbsVolume(AwsCredentials(accessKey, secretKey), region, detachVolumeRequest))
            }
          }
        }
      }
}
