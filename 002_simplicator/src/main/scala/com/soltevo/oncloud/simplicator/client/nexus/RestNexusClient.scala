/*
 * Calls a REST service that stands in front of a network switch, sending one HTTP request per
 * operation and returning the decoded reply as a Future. Each method builds a spray pipeline. The
 * pipeline adds the switch credentials as headers, sends the request to a path under settings.uri,
 * and unmarshals the body with the JSON formats from Messages.JsonProtocol. Every call is wrapped
 * in audit with the same credentials, labelled either by a text description plus named values or
 * by the request object itself. Reads use GET and decode lists or SwitchInformation, while changes
 * use POST, PUT or DELETE and decode a String.
 */
package com.soltevo.oncloud.simplicator.client.nexus

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.nexus.Messages._
import com.soltevo.oncloud.simplicator.client.nexus.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.{RestClient, AuditSupport}
import com.soltevo.oncloud.simplicator.client.AuditSupport.DestinationIdentifierNexusCredentials
import spray.client.pipelining._
import spray.http.Uri.Path

import scala.concurrent.Future

/**
 * The implicit ActorSystem supplies the dispatcher imported below, which the futures and
 * sendReceive run on. The settings supply the base URI that every request path replaces.
 */
class RestNexusClient(val auditService: AuditService)(implicit val system: ActorSystem, val settings: SimplicatorSettings) extends NexusProtocol with RestClient with AuditSupport {

  import system.dispatcher

  // Passes the switch address and login to the service as request headers
  val addNexusCredentials = (credentials: NexusCredentials) =>
    // The three header names are fixed; each value is taken as it is from the credentials, and the
    // composed function adds them before the request is sent.
    addHeader("nexus_ip", credentials.ip) ~>
      addHeader("nexus_username", credentials.userName) ~>
      addHeader("nexus_password", credentials.password)

  /**
   * Builds the same credential-and-send chain as the methods below, but decodes the reply only as
   * Any.
   */
  def noResponsePipeline(credentials: NexusCredentials) =
    addNexusCredentials(credentials) ~>
      sendReceive ~>
      unmarshal[Any]

  /**
   * Sends a GET to /nexus/vlans and decodes the body as a sequence of Vlan. withPath keeps the
   * scheme, host and port of settings.uri and swaps only the path.
   */
  override def vlans(credentials: NexusCredentials): Future[Seq[Vlan]] = {
    audit(credentials, "Describe Network Switch Vlans") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[Seq[Vlan]]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/vlans")))
      }.handleErrors
    }
  }

  /**
   * Sends a GET to /nexus/interfaces and decodes the body as a sequence of Interface.
   */
  def interfaces(credentials: NexusCredentials): Future[Seq[Interface]] =
    audit(credentials, "Describe Network Switch Interfaces") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[Seq[Interface]]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/interfaces")))
      }.handleErrors
    }

  /**
   * Sends a GET to /nexus/vlaninterfaces, a path with no separator between the two words.
   */
  def vlanInterfaces(credentials: NexusCredentials): Future[Seq[VlanInterface]] =
    audit(credentials, "Describe Network Switch Vlan Interfaces") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[Seq[VlanInterface]]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/vlaninterfaces")))
      }.handleErrors
    }

  /**
   * Decodes the reply as plain VRF name strings.
   */
  override def vrfs(credentials: NexusCredentials): Future[Seq[String]] =
    audit(credentials, "Describe Network Switch VRFs") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[Seq[String]]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/vrfs")))
      }.handleErrors
    }

  /**
   * The VRF name becomes one path segment, so "blue" gives POST /nexus/vrfs/blue with no body. The
   * name is also logged as the audit parameter vrfName.
   */
  override def createVrf(credentials: NexusCredentials, vrfName: String): Future[String] =
    audit(credentials, "Create VRF", "vrfName" -> vrfName) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Post(settings.uri.withPath(Path("/nexus/vrfs") / vrfName))
      }.handleErrors
    }

  /**
   * The whole request is passed to audit and also marshalled as the JSON body. Its id picks the
   * path, so id 10 gives POST /nexus/vlans/10.
   */
  override def createVlan(credentials: NexusCredentials, createVlanRequest: CreateVlanRequest): Future[String] =
    audit(credentials, createVlanRequest) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Post(settings.uri.withPath(Path("/nexus/vlans") / createVlanRequest.id.toString), createVlanRequest)
      }.handleErrors
    }

  /**
   * Uses PUT with no body, so vlanId 5 gives PUT /nexus/vlans/5/addToAllInterfaces.
   */
  override def addVlanToAllInterfaces(credentials: NexusCredentials, vlanId: Int): Future[String] =
    audit(credentials, "Add VLAN to ports", "vlanId" -> vlanId) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Put(settings.uri.withPath(Path("/nexus/vlans") / vlanId.toString / "addToAllInterfaces"))
      }.handleErrors
    }

  /**
   * The VLAN id comes from the request itself, so the URL and the JSON body carry the same vlanId.
   */
  override def createVlanInterface(credentials: NexusCredentials, createVlanInterfaceRequest: CreateVlanInterfaceRequest): Future[String] =
    audit(credentials, createVlanInterfaceRequest) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Post(settings.uri.withPath(Path("/nexus/vlans") / createVlanInterfaceRequest.vlanId.toString / "interface"), createVlanInterfaceRequest)
      }.handleErrors
    }

  /**
   * Sends a DELETE to /nexus/vlans/{vlanId}/interface, the same path that createVlanInterface
   * posts to.
   */
  override def deleteVlanInterface(credentials: NexusCredentials, vlanId: Int): Future[String] =
    audit(credentials, "Delete VLAN interface", "vlanId" -> vlanId) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Delete(settings.uri.withPath(Path("/nexus/vlans") / vlanId.toString / "interface"))
      }
    }

  /**
   * Sends a DELETE to /nexus/vlans/{vlanId}, one level above the interface path used by
   * deleteVlanInterface.
   */
  override def deleteVlan(credentials: NexusCredentials, vlanId: Int): Future[String] =
    audit(credentials, "Delete VLAN", "vlanId" -> vlanId) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Delete(settings.uri.withPath(Path("/nexus/vlans") / vlanId.toString))
      }
    }

  /**
   * Posts to the secondary path below the VLAN interface, so vlanId 7 gives
   * /nexus/vlans/7/interface/secondary.
   */
  override def addSecondaryIpToInterface(credentials: NexusCredentials, addSecondaryIpRequest: AddSecondaryIpRequest): Future[String] =
    audit(credentials, addSecondaryIpRequest) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Post(settings.uri.withPath(Path("/nexus/vlans") / addSecondaryIpRequest.vlanId.toString / "interface" / "secondary"), addSecondaryIpRequest)
      }.handleErrors
    }

  /**
   * The VRF name in the request selects the path /nexus/vrfs/{vrfName}/bgp, and the full request
   * goes as the body.
   */
  override def configureBgp(credentials: NexusCredentials, configureBgpRequest: ConfigureBgpRequest): Future[String] =
    audit(credentials, configureBgpRequest) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Post(settings.uri.withPath(Path("/nexus/vrfs") / configureBgpRequest.vrfName / "bgp"), configureBgpRequest)
      }.handleErrors
    }

  /**
   * This DELETE carries a JSON body, the marshalled request, on the same bgp path that
   * configureBgp posts to.
   */
  override def deleteBgpConfig(credentials: NexusCredentials, deleteBgpConfigRequest: DeleteBgpConfigRequest): Future[String] =
    audit(credentials, deleteBgpConfigRequest) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Delete(settings.uri.withPath(Path("/nexus/vrfs") / deleteBgpConfigRequest.vrfName / "bgp"), deleteBgpConfigRequest)
      }.handleErrors
    }

  /**
   * Sends a DELETE to /nexus/vrfs/{vrfName}, the same path that createVrf posts to.
   */
  override def deleteVrf(credentials: NexusCredentials, vrfName: String): Future[String] =
    audit(credentials, "Delete VRF", "vrfName" -> vrfName) {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Delete(settings.uri.withPath(Path("/nexus/vrfs") / vrfName))
      }
    }

  /**
   * Decodes the reply into a single SwitchInformation value rather than a list.
   */
  override def information(credentials: NexusCredentials): Future[SwitchInformation] =
    audit(credentials, "Retrieve Network Switch information") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[SwitchInformation]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/information")))
      }.handleErrors
    }

  /**
   * The save is triggered by a GET to /nexus/saveconfig, even though it changes state on the
   * switch.
   */
  override def saveRunningConfiguration(credentials: NexusCredentials): Future[String] =
    audit(credentials, "Save Network Switch's running configuration") {
      val pipeline = addNexusCredentials(credentials) ~>
        sendReceive ~>
        unmarshal[String]

      pipeline {
        Get(settings.uri.withPath(Path("/nexus/saveconfig")))
      }.handleErrors
    }
}
