/*
 * Holds the data types exchanged with a Nexus switch client: login credentials, read-only views of
 * VLANs, interfaces and the switch, and request messages for configuration changes. The request
 * types share the NexusRequest marker, which makes them AuditableMessage values. JsonProtocol
 * supplies spray-json formats so these types can be written to and read from JSON, and used as
 * HTTP entities through SprayJsonSupport.
 */
package com.soltevo.oncloud.simplicator.client.nexus

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import spray.httpx.SprayJsonSupport
import spray.json.DefaultJsonProtocol

object Messages {

  /**
   * Marker for configuration-change requests, so they can be passed wherever an AuditableMessage
   * is expected.
   */
  trait NexusRequest extends AuditableMessage

  case class NexusCredentials(ip: String, userName: String, password: String)

  /**
   * The empty ports default applies to values built in code.
   */
  case class Vlan(id: Int, name: String, state: String, ports: Seq[String] = Seq[String]())

  case class Interface(name: String, state: String, address: String, netmaskBc: Int)

  case class VlanInterface(name: String, linkState: String, addresses: Seq[String])

  case class SwitchInformation(name: String, address: String, version: String, model: String)

  case class CreateVlanInterfaceRequest(vrfName: String, vlanId: Int, primaryIpCidr: String, secondaryIpCidr: Seq[String]) extends NexusRequest

  case class AddSecondaryIpRequest(vrfName: String, vlanId: Int, address: String, netmaskBits: Int) extends NexusRequest

  case class CreateVlanRequest(id: Int, name: String) extends NexusRequest

  case class ConfigureBgpRequest(vrfName: String, amazonBgpIp: String, svmCidr: String, bgpKey: String, customerAsnId: Int, amazonAsnId: Int) extends NexusRequest

  case class DeleteBgpConfigRequest(vrfName: String, customerAsnId: Int) extends NexusRequest

  /**
   * A null cause is passed on to RuntimeException as no cause.
   */
  case class NexusConfigException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

  /**
   * Import JsonProtocol._ to bring these formats into scope. Each jsonFormatN count equals its
   * case class's field count, for example 4 for Vlan including ports.
   */
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
    implicit val NexusCredentialsFormat = jsonFormat3(NexusCredentials)
    implicit val VlanFormat = jsonFormat4(Vlan)
    implicit val InterfaceFormat = jsonFormat4(Interface)
    implicit val VlanInterfaceFormat = jsonFormat3(VlanInterface)
    implicit val configureBgpRequestFormat = jsonFormat6(ConfigureBgpRequest)
    implicit val createVlanRequestFormat = jsonFormat2(CreateVlanRequest)
    implicit val deleteBgpConfigRequestFormat = jsonFormat2(DeleteBgpConfigRequest)
    implicit val createVlanInterfaceRequestFormat = jsonFormat4(CreateVlanInterfaceRequest)
    implicit val addSecondaryIpRequestFormat = jsonFormat4(AddSecondaryIpRequest)
    implicit val switchInformationFormat = jsonFormat4(SwitchInformation)
  }

}
