/*
 * Serves a Nexus switch's VLANs, VLAN interfaces, VRFs, BGP settings, device information,
 * interfaces and configuration save over HTTP with spray routing. Each route reads ip, username
 * and password through nexusCredentialsValue, wraps them in Messages.NexusCredentials and hands
 * the call to nexusServer. Routes that return data go through onSuccessReturnJson and complete
 * with the result, while the other calls go through onSuccessComplete; both helpers come from
 * ServerRoutes. Alternatives joined with ~ are tried in order, and the first one that matches
 * answers the request.
 */
package com.soltevo.oncloud.simplicator.server.nexus

import spray.routing._

import com.soltevo.oncloud.simplicator.client.nexus._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.client.nexus.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

trait NexusServerRoutes extends Directives with ServerRoutes {
  /**
   * Abstract member that the mixing class must supply; every route below delegates its work to it.
   */
  val nexusServer: NexusProtocol

  val nexusRoutes =
    pathPrefix("vlans") {
      // This get comes before the Segment branch and does not require the path to end, so any GET
      // under vlans is answered here with the full list.
      get {
        nexusCredentialsValue { (ip, username, password) =>
          onSuccessReturnJson(nexusServer.vlans(Messages.NexusCredentials(ip, username, password))) {
            vlans => complete(vlans)
          }
        }
      } ~
      pathPrefix(Segment) { vlanId =>
        // PUT on vlans/{id}/addToAllInterfaces; vlanId.toInt throws NumberFormatException when the
        // segment is not numeric, for example vlans/abc/addToAllInterfaces.
        path("addToAllInterfaces") {
          put {
            nexusCredentialsValue { (ip, username, password) =>
              onSuccessComplete(nexusServer.addVlanToAllInterfaces(Messages.NexusCredentials(ip, username, password), vlanId.toInt))
            }
          }
        } ~
        pathPrefix("interface") {
          // POST on vlans/{id}/interface/secondary. Only the credentials and the body reach the
          // backend, because vlanId is not passed on here.
          path("secondary") {
            post {
              nexusCredentialsValue { (ip, username, password) =>
                entity(as[Messages.AddSecondaryIpRequest]) { addSecondaryIpRequest =>
                  onSuccessComplete(nexusServer.addSecondaryIpToInterface(Messages.NexusCredentials(ip, username, password), addSecondaryIpRequest))
                }
              }
            }
          } ~
          post {
            // POST on vlans/{id}/interface is matched only after the secondary path has been
            // rejected, and the interface settings come from the request body.
            nexusCredentialsValue { (ip, username, password) =>
              entity(as[Messages.CreateVlanInterfaceRequest]) { createVlanInterfaceRequest =>
                onSuccessComplete(nexusServer.createVlanInterface(Messages.NexusCredentials(ip, username, password), createVlanInterfaceRequest))
              }
            }
          } ~
          delete {
            nexusCredentialsValue { (ip, username, password) =>
              // Removes the VLAN interface, not the VLAN itself; the VLAN is removed by the delete
              // further down, after the interface prefix.
              onSuccessComplete(nexusServer.deleteVlanInterface(Messages.NexusCredentials(ip, username, password), vlanId.toInt))
            }
          }
        } ~
        post {
          nexusCredentialsValue { (ip, username, password) =>
            entity(as[Messages.CreateVlanRequest]) { createVlanRequest =>
              // the id in the path must match the id in the request body
              if (vlanId == createVlanRequest.id.toString)
                onSuccessComplete(nexusServer.createVlan(Messages.NexusCredentials(ip, username, password), createVlanRequest))
              else
                // The comparison is on text, so a path of 007 with a body id of 7 compares "007"
                // with "7" and ends up here.
                throw new SimplicatorException("VLAN Id mismatch", None)
            }
          }
        } ~
        delete {
          nexusCredentialsValue { (ip, username, password) =>
            onSuccessComplete(nexusServer.deleteVlan(Messages.NexusCredentials(ip, username, password), vlanId.toInt))
          }
        }
      }
    } ~
    pathPrefix("vrfs") {
      // The VRF name goes to the backend as the raw path segment, with no conversion.
      pathPrefix(Segment) { vrfName =>
        path("bgp") {
          post {
            nexusCredentialsValue { (ip, username, password) =>
              // For the bgp routes the body carries the data; vrfName from the path is not
              // forwarded.
              entity(as[Messages.ConfigureBgpRequest]) { configureBgpRequest =>
                onSuccessComplete(nexusServer.configureBgp(Messages.NexusCredentials(ip, username, password), configureBgpRequest))
              }
            }
          } ~
          delete {
            nexusCredentialsValue { (ip, username, password) =>
              // This DELETE needs a JSON body, which is unmarshalled just like the body of a POST.
              entity(as[Messages.DeleteBgpConfigRequest]) { deleteBgpConfigRequest =>
                onSuccessComplete(nexusServer.deleteBgpConfig(Messages.NexusCredentials(ip, username, password), deleteBgpConfigRequest))
              }
            }
          }
        } ~
        post {
          nexusCredentialsValue { (ip, username, password) =>
            onSuccessComplete(nexusServer.createVrf(Messages.NexusCredentials(ip, username, password), vrfName))
          }
        } ~
        delete {
          nexusCredentialsValue { (ip, username, password) =>
            onSuccessComplete(nexusServer.deleteVrf(Messages.NexusCredentials(ip, username, password), vrfName))
          }
        }
      } ~
      get {
        // This is reached only after every branch under the Segment has rejected the request.
        nexusCredentialsValue { (ip, username, password) =>
          onSuccessReturnJson(nexusServer.vrfs(Messages.NexusCredentials(ip, username, password))) {
            vrfs => complete(vrfs)
          }
        }
      }
    } ~
    path("information") {
      get {
        nexusCredentialsValue { (ip, username, password) =>
          onSuccessReturnJson(nexusServer.information(Messages.NexusCredentials(ip, username, password))) {
            information => complete(information)
          }
        }
      }
    } ~
    path("saveconfig") {
      // Although this is a GET, it calls saveRunningConfiguration and returns that call's result
      // as JSON.
      get {
        nexusCredentialsValue { (ip, username, password) =>
          onSuccessReturnJson(nexusServer.saveRunningConfiguration(Messages.NexusCredentials(ip, username, password))) {
            information => complete(information)
          }
        }
      }
    } ~
    path("interfaces") {
      get {
        nexusCredentialsValue { (ip, username, password) =>
          onSuccessReturnJson(nexusServer.interfaces(Messages.NexusCredentials(ip, username, password))) {
            interfaces => complete(interfaces)
          }
        }
      }
    } ~
    path("vlaninterfaces") {
      get {
        nexusCredentialsValue { (ip, username, password) =>
          // Lists the VLAN interfaces, as distinct from the physical interfaces listed under the
          // interfaces path above.
          onSuccessReturnJson(nexusServer.vlanInterfaces(Messages.NexusCredentials(ip, username, password))) {
            interfaces => complete(interfaces)
          }
        }
      }
    }
}
