/*
 * Exposes HTTP endpoints for storage volume operations. Each endpoint forwards to a ZAPI call on
 * zapiService and completes with that call's result. The first path segment is taken as the volume
 * name, and the alternatives joined by ~ are tried in order until one matches. Most handlers
 * combine request-supplied credentials with a JSON request body. The efficiency GET instead builds
 * its request from the path segment and an svm_name query parameter.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{AssignExportPolicyRequest, CloneVolumeRequest, ConfigureVolumeSisRequest, Credentials, UnmountVolumeRequest, CreateVolumeRequest, EnableVolumeSisRequest, RemoveVolumeRequest, VolumeSisPreferencesRequest, StopVolumeRequest, SetVolumeAutosizeRequest}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.{Directives, Route}

trait VolumeRoutes extends Directives with ServerRoutes {
  /**
   * Abstract: whatever mixes this trait in must supply the ZAPI backend that every route below
   * delegates to.
   */
  val zapiService: ZapiProtocol

  val volumeRoutes: Route =
    // Segment matches exactly one path element, so a request for /vol1/offline binds volumeName to
    // vol1 and continues matching on /offline.
    pathPrefix(Segment) { volumeName =>
      path("offline") {
        put {
          // The three values supplied here are wrapped into a Credentials object per call, so no
          // credentials are kept between requests.
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            // The body is unmarshalled with the JsonProtocol formats imported above; a body that
            // does not parse rejects this route.
            entity(as[StopVolumeRequest]) { stopVolume =>
              onSuccessComplete(zapiService.offlineVolume(Credentials(credIp, credUsername, credPassword), stopVolume))
            }
          }
        }
      } ~
        path("unmount") {
          put {
            zapiCredentialsValue { (credIp, credUsername, credPassword) =>
              entity(as[UnmountVolumeRequest]) { unmountVolume =>
                onSuccessComplete(zapiService.unmountVolume(Credentials(credIp, credUsername, credPassword), unmountVolume))
              }
            }
          }
        } ~
        path("autosize") {
          put {
            zapiCredentialsValue { (credIp, credUsername, credPassword) =>
              entity(as[SetVolumeAutosizeRequest]) { request =>
                  onSuccessComplete(zapiService.setVolumeAutoSize(Credentials(credIp, credUsername, credPassword), request))
                }
              }
            }
        } ~
        path("clone") {
          // This POST is tried before the bare post further down, so POST /vol1/clone clones
          // rather than creates.
          post {
            zapiCredentialsValue { (credIp, credUsername, credPassword) =>
              entity(as[CloneVolumeRequest]) { cloneVolume =>
                onSuccessComplete(zapiService.cloneVolume(Credentials(credIp, credUsername, credPassword), cloneVolume))
              }
            }
          }
        } ~ path("export-policy") {
          put {
            zapiCredentialsValue { (credIp, credUsername, credPassword) =>
              entity(as[AssignExportPolicyRequest]) { assignExportPolicy =>
                onSuccessComplete(zapiService.assignExportPolicy(Credentials(credIp, credUsername, credPassword), assignExportPolicy))
              }
            }
          }
        } ~
        delete {
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            entity(as[RemoveVolumeRequest]) { removeVolume =>
              onSuccessComplete(zapiService.destroyVolume(Credentials(credIp, credUsername, credPassword), removeVolume))
            }
          }
        } ~
        post {
          zapiCredentialsValue { (credIp, credUsername, credPassword) =>
            entity(as[CreateVolumeRequest]) { createVolumeRequest =>
              onSuccessComplete(zapiService.createVolume(Credentials(credIp, credUsername, credPassword), createVolumeRequest))
            }
          }
        } ~
        pathPrefix("efficiency") {
          path("enable") {
            put {
              zapiCredentialsValue { (credIp, credUsername, credPassword) =>
                entity(as[EnableVolumeSisRequest]) { efficiencyRequest =>
                  onSuccessComplete(zapiService.enableSis(Credentials(credIp, credUsername, credPassword), efficiencyRequest))
                }
              }
            }
          } ~ path("configure") {
            put {
              zapiCredentialsValue { (credIp, credUsername, credPassword) =>
                entity(as[ConfigureVolumeSisRequest]) { efficiencyRequest =>
                  onSuccessComplete(zapiService.configureSis(Credentials(credIp, credUsername, credPassword), efficiencyRequest))
                }
              }
            }
          } ~
          get {
            zapiCredentialsValue { (credIp, credUsername, credPassword) =>
              // svm_name is a required query parameter; if it is absent, the GET is rejected
              // rather than sent with an empty value.
              parameter('svm_name) { svm_name =>
                  // Unlike the handlers above, this one hands the successful result to the inner
                  // function, which completes the response with it as JSON.
                  onSuccessReturnJson(zapiService.volumeSisPreferences(Credentials(credIp, credUsername, credPassword),
                    VolumeSisPreferencesRequest(volumeName, svm_name))) { sisPreferencesRequest =>
                      complete(sisPreferencesRequest)
                }
              }
            }
          }
        }
    }
}
