/*
 * Builds the HTTP route tree for ZAPI operations, turning each request into a call on the abstract
 * zapiService. Each leaf route follows one pattern: match the path and method, take three
 * credential values from zapiCredentialsValue and wrap them in Credentials, optionally unmarshal a
 * JSON body or read a query parameter, then pass the service result to onSuccessReturnJson or
 * onSuccessComplete. Resource groups such as clusters or volumes are handed to route trees from
 * the mixed-in traits under a path prefix. Alternatives joined with ~ are tried in order, and the
 * first that accepts the request wins.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.zapi.routes._
import spray.routing.Directives

trait ZapiServerRoutes extends Directives
    with ServerRoutes
    with ClusterRoutes
    with LifRoutes
    with SvmRoutes
    with UserRoutes
    with AggregateRoutes
    with DiskRoutes
    with VolumeRoutes
    with VlanRoutes
    with ExportPolicyRoutes
    with ExportRuleRoutes
    with IpSpaceRoutes
    with BroadcastDomainRoutes
{

  /**
   * Abstract service that every leaf route calls; it is read only inside the route closures, so it
   * is touched at request time rather than while zapiRoutes is built.
   */
  val zapiService: ZapiProtocol

  // format: OFF
  val zapiRoutes = {
    // path matches the whole remaining path, so a request such as routing_group_routes/x does not
    // match here and falls through to the next alternative.
    path("routing_group_routes") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // The continuation receives the value produced by the service call and completes with
          // it, marshalled through the JsonProtocol implicits imported above.
          onSuccessReturnJson(zapiService.routingGroupRoutes(Credentials(credIp, credUsername, credPassword)))(routingGroupsRoutes => complete(routingGroupsRoutes))
        }
      }
    } ~
    path("ontap-version") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.ontapVersion(Credentials(credIp, credUsername, credPassword)))(zapiResponse => complete(zapiResponse))
        }
      }
    } ~
    path("routes") {
      post {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // entity(as[...]) unmarshals the request body with the imported JsonProtocol formats; a
          // body that cannot be parsed is rejected before the service is called.
          entity(as[CreateRoutingGroupRouteRequest]) { addRoutingGroupRouteZapi =>
            // Write operations pass the service result straight to onSuccessComplete, with no
            // continuation, unlike the GET routes.
            onSuccessComplete(zapiService.addRoutingGroupRoute(Credentials(credIp, credUsername, credPassword), addRoutingGroupRouteZapi))
          }
        }
      }
    } ~
    path("network-routes") {
      post {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[CreateNetworkRouteRequest]) { createNetworkRouteRequest =>
            onSuccessComplete(zapiService.addNetworkRoute(Credentials(credIp, credUsername, credPassword), createNetworkRouteRequest))
          }
        }
      }
    } ~
    path("snapshot-policies") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.snapshotPolicies(Credentials(credIp, credUsername, credPassword)))(snapshotPolicies => complete(snapshotPolicies))
        }
      }
    } ~
    path("licenses") {
      // One path serves two methods: POST adds a license from the body and GET lists licenses,
      // while a request with any other method is rejected by both branches.
      post {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[AddLicenseRequest]) { addLicenseRequest =>
            onSuccessComplete(zapiService.addLicense(Credentials(credIp, credUsername, credPassword), addLicenseRequest))
          }
        }
      } ~
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.licenses(Credentials(credIp, credUsername, credPassword)))(licenses => complete(licenses))
        }
      }
    } ~
    path("system-info") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.systemInfo(Credentials(credIp, credUsername, credPassword)))(systemInfo => complete(systemInfo))
        }
      }
    } ~
    path("backup-url") {
      // GET reads the backup URL, and the PUT alternative below changes it from a
      // ModifyBackupSettingsRequest body.
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.backupUrl(Credentials(credIp, credUsername, credPassword)))(backupUrl => complete(backupUrl))
        }
      } ~
      put {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[ModifyBackupSettingsRequest]) { modifyBackupSettingsRequest =>
            onSuccessComplete(zapiService.modifyBackupUrl(Credentials(credIp, credUsername, credPassword), modifyBackupSettingsRequest))
          }
        }
      }
    } ~
    path("backup-password") {
      // The backup password can only be set here; this path has no GET branch for reading it.
      put {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[BackupSettingsPasswordRequest]) { backupPasswordRequest =>
            onSuccessComplete(zapiService.setBackupPassword(Credentials(credIp, credUsername, credPassword), backupPasswordRequest))
          }
        }
      }
    } ~
    path("nodes") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.nodes(Credentials(credIp, credUsername, credPassword)))(nodes => complete(nodes))
        }
      }
    } ~
    path("physical_ports") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.physicalPorts(Credentials(credIp, credUsername, credPassword)))(ports => complete(ports))
        }
      }
    } ~
    path("vlan_ports") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          onSuccessReturnJson(zapiService.vlanPorts(Credentials(credIp, credUsername, credPassword)))(ports => complete(ports))
        }
      }
    } ~
    path("virtual-machine-instance-info") {
      get {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          // node is a required query parameter; a request without it is rejected, and
          // virtualMachineAccountIdInfo is not called.
          parameter('node) { node =>
            onSuccessReturnJson(zapiService.virtualMachineAccountIdInfo(Credentials(credIp, credUsername, credPassword), node))(instanceInfo => complete(instanceInfo))
          }
        }
      }
    } ~
    path("autosupport") {
      put {
        zapiCredentialsValue { (credIp, credUsername, credPassword) =>
          entity(as[AsupModifyProxyUrlRequest]) { asupProxyrequest =>
            onSuccessComplete(zapiService.setAutoSupportProxy(Credentials(credIp, credUsername, credPassword), asupProxyrequest))
          }
        }
      }
    } ~
    pathPrefix("clusters") {
      // pathPrefix consumes only the leading segment, so for clusters/abc the remaining /abc is
      // left for clusterRoutes to match.
      clusterRoutes
    } ~
    pathPrefix("lifs") {
      lifRoutes
    } ~
    pathPrefix("svms") {
      svmRoutes
    } ~
    pathPrefix("users") {
      userRoutes
    } ~
    pathPrefix("aggregates") {
      aggregateRoutes
    } ~
    pathPrefix("disks") {
      diskRoutes
    } ~
    pathPrefix("volumes") {
      volumeRoutes
    } ~
    pathPrefix("vlans") {
      vlanRoutes
    } ~
    pathPrefix("export-policies") {
      exportPolicyRoutes
    } ~
    pathPrefix("export-rules") {
      exportRuleRoutes
    } ~
    pathPrefix("ip-spaces") {
      ipSpaceRoutes
    } ~
    pathPrefix("broadcast-domains") {
      // Last alternative; a request that matches none of the branches ends with the rejections
      // collected from all of them.
      broadcastDomainRoutes
    }
  }
  // format: ON
}
