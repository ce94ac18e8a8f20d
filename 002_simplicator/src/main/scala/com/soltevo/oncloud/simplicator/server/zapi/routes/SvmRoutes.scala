/*
 * Exposes SVM operations over HTTP by mapping spray routes onto calls to a ZapiProtocol service.
 * The first path segment is taken as the SVM name and selects among sub-paths for NFS status,
 * volumes, protocols, deletion, stopping, password change and DNS creation. Requests the segment
 * branch rejects fall through to the top-level GET, which lists SVMs, and POST, which creates one.
 * Each branch reads the credential triple, wraps it in Credentials, calls the service and
 * completes with its result, either as JSON or directly. Alternatives joined by ~ are tried in
 * order, and the first to accept the request wins.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.Route

trait SvmRoutes extends ServerRoutes {

  /**
   * Supplied by the mixing class; it is only called inside the per-request closures, not while the
   * route tree is built.
   */
  val zapiService: ZapiProtocol

  val svmRoutes: Route = {
    // Segment captures one path element as svmName, so /svm1/volumes gives svmName "svm1".
    pathPrefix(Segment) { svmName =>
      path("nfs_status") {
        get {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            onSuccessReturnJson(zapiService.nfsStatus(Credentials(credIp, credUsername, credPassword), svmName)) {
              nfsStatus => complete(nfsStatus)
            }
          }
        }
      } ~
      path("volumes") {
        get {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            // With ?volumeName=v the service gets Option("v"); without it this directive rejects,
            // and ~ falls to the call below with None.
            parameter('volumeName) { volumeName =>
              onSuccessReturnJson(zapiService.volumes(Credentials(credIp, credUsername, credPassword), svmName, Option(volumeName))) {
                volumes => complete(volumes)
              }
            } ~
              onSuccessReturnJson(zapiService.volumes(Credentials(credIp, credUsername, credPassword), svmName, None)) {
                volumes => complete(volumes)
              }
          }
        }
      } ~
      path("protocols") {
        put {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            entity(as[EnableSvmProtocols]) { enableSvmProtocols =>
              // Only the request body is forwarded here, and svmName from the path is not passed
              // to setSvmProtocols.
              onSuccessComplete(zapiService.setSvmProtocols(Credentials(credIp, credUsername, credPassword), enableSvmProtocols))
            }
          }
        } ~
        post {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            entity(as[SvmProtocol]) { protocol =>
              // A body with protocolName "cifs", or with enabled false, is rejected with this
              // message; once accepted, only svmName reaches enableNfs.
              validate(protocol.protocolName == "nfs" && protocol.enabled, "Only enabling nfs is supported") {
                onSuccessComplete(zapiService.enableNfs(Credentials(credIp, credUsername, credPassword), svmName))
              }
            }
          }
        }
      } ~
      (pathEnd & delete) {
        // Only a DELETE on the SVM name itself, with nothing after it, reaches destroySvm.
        zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
          onSuccessComplete(zapiService.destroySvm(Credentials(credIp, credUsername, credPassword), svmName))
        }
      } ~
      path("stop") {
        put {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            onSuccessComplete(zapiService.stopSvm(Credentials(credIp, credUsername, credPassword), svmName))
          }
        }
      } ~
      path("modify_password") {
        put {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            entity(as[ModifySvmPasswordRequest]) { modifySvmPasswordRequest =>
              onSuccessComplete(zapiService.modifySvmPassword(Credentials(credIp, credUsername, credPassword), modifySvmPasswordRequest))
            }
          }
        }
      } ~
      path("create_dns") {
        put {
          zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
            entity(as[CreateSvmDnsRequest]) { createSvmDnsRequest =>
              onSuccessComplete(zapiService.createSvmDns(Credentials(credIp, credUsername, credPassword), createSvmDnsRequest))
            }
          }
        }
      }
    } ~
    get {
      zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
        onSuccessReturnJson(zapiService.svms(Credentials(credIp, credUsername, credPassword))) {
          svms => complete(svms)
        }
      }
    } ~
    post {
      // The SVM to create is described entirely by the CreateSvmRequest body, and no path segment
      // is read.
      zapiCredentialsValue { case (credIp, credUsername, credPassword) =>
        entity(as[CreateSvmRequest]) { createSvmRequest =>
          onSuccessComplete(zapiService.createSvm(Credentials(credIp, credUsername, credPassword), createSvmRequest))
        }
      }
    }
  }
}
