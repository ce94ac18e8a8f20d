/*
 * Part of object Messages: the ZAPI request messages for
 * SVMs, VLANs, broadcast domains, LIFs and routes.
 * Members used here that other parts declare:
 *   case class Port(...)
 *   object NameServerSwitches
 *   object VolumeSecurityStyles
 *   object LifRoles
 *   object FirewallPolicies
 *   object Protocols
 */
package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit.AuditableMessage

/**
 * Request messages for SVMs, VLANs, broadcast domains, LIFs and routes. Each is a case class or
 * case object, so two requests with equal fields compare equal and hash alike. That matters
 * wherever requests are matched or used as keys. Changing a field list changes that equality for
 * every caller.
 */
object Messages {

  /**
   * Every request type here extends this trait, so each one is also an AuditableMessage. A new
   * request added to this object must extend ZapiRequest to pick that up. VlanConfiguration is the
   * one type here that does not extend it, so it is not a request.
   */
  trait ZapiRequest extends AuditableMessage

  /**
    * Configures storage efficiency on a volume.
    *
    * @param volumeName  name of the volume.
    * @param svmName     name of the Vserver that contains the volume.
    * @param compression whether compression should be enabled on the volume.
    * @param schedule    the efficiency schedule.
    */
  case class ConfigureVolumeSisRequest(volumeName: String, svmName: String, compression: Boolean, schedule: String = "sun-sat@0") extends ZapiRequest

  /**
    * Represents a Vserver protocol configuration.
    *
    * @param svmName      name of the Vserver.
    * @param protocolName name of the protocol to configure.
    * @param enabled      true to enable and false to disable.
    */
  case class SvmProtocol(svmName: String, protocolName: String, enabled: Boolean) extends ZapiRequest

  /**
    * Request for the list of aggregates.
    */
  case object FindAggregates extends ZapiRequest

  /**
   * Carries only the VLAN id, with no port or node. It therefore cannot narrow a lookup to one
   * port or node, though VlanConfiguration records all three. Any check for a VLAN on a given port
   * has to compare interfaceName and node itself.
   */
  case class FindVlanConfigurations(vlanId: Int) extends ZapiRequest

  /**
    * Enable the protocols for the given vserver.
    *
    * @param svmName          name of the Vserver.
    * @param allowedProtocols the protocols to enable.
    */
  case class EnableSvmProtocols(svmName: String, allowedProtocols: Seq[Protocols.Protocol]) extends ZapiRequest

  /**
    * A VLAN configured over a physical port.
    *
    * @param vlanId        the vlan identifier.
    * @param interfaceName name of the physical port.
    * @param node          name of the physical node.
    *
    */
  case class VlanConfiguration(vlanId: Int, interfaceName: String, node: String)

  /**
    * Create a VLAN device over a physical port.
    *
    * @param vlanId   the vlan identifier.
    * @param homePort name of the physical port.
    * @param homeNode name of the physical node.
    *
    */
  case class CreateVlanPortRequest(vlanId: Int, homePort: String, homeNode: String) extends ZapiRequest

  /**
    * Associate network ports from the same IPspace to a broadcasting group.
    *
    * @param name    the broadcasting group name.
    * @param ipSpace name of the IPspace that the broadcast domain is part of.
    * @param mtu     the port's data field size in bytes.
    * @param ports   the ports that will be part of the broadcast domain.
    *
    */
  case class CreateBroadcastDomainRequest(name: String, ipSpace: String, mtu: Int, ports: Seq[Port]) extends ZapiRequest

  /**
   * Names the domain by the same name and IPspace pair passed to CreateBroadcastDomainRequest. The
   * ports and MTU given at creation are not repeated. The pair must match the one used at creation
   * exactly.
   */
  case class DeleteBroadcastDomainRequest(name: String, ipSpace: String) extends ZapiRequest

  /**
    * Delete a Vlan port.
    *
    * @param vlanId   the vlan identifier.
    * @param homePort name of the physical port.
    * @param homeNode name of the physical node.
    *
    */
  case class DeleteVlanPortRequest(vlanId: Int, homePort: String, homeNode: String) extends ZapiRequest

  /**
    * Create a new logical interface.
    *
    * @param svmName        name of the Vserver.
    * @param name           logical interface name.
    * @param role           role of the interface.
    * @param homeNode       name of the physical node.
    * @param homePort       port number or name of the physical port.
    * @param ipAddress      an IP address representing either an IPv4 or IPv6 address.
    * @param netmask        netmask length for IPv6 address or a network mask for an IPv4 address.
    * @param firewallPolicy the firewall policy for the interface.
    * @param dataProtocols  the data protocols supported by this interface.
    *
    */
  case class CreateLifRequest(svmName: String, name: String, role: LifRoles.LifRole, homeNode: String,
                              homePort: String, ipAddress: String, netmask: String,
                              firewallPolicy: Option[FirewallPolicies.FirewallPolicy],
                              dataProtocols: Seq[Protocols.Protocol]) extends ZapiRequest

  /**
    * Create a new Vserver.
    *
    * @param svmName                the SVM name.
    * @param rootVolumeAggregate    the SVM's root volume aggregate.
    * @param rootVolume             the SVM's root volume name.
    * @param nameServerSwitch       the name server switch used for name resolution.
    * @param language               the SVM's Language.
    * @param quotaPolicy            the quota policy name.
    * @param rootVolumeSecurityStyle this is the root volume security style.
    * @param snapshotPolicy         the snapshot policy name.
    * @param ipSpace                the name of the IPspace to assign to this Vserver, if any.
    *
    */
  case class CreateSvmRequest(svmName: String, rootVolumeAggregate: String, rootVolume: String,
                              nameServerSwitch: NameServerSwitches.NameServerSwitch, language: String,
                              quotaPolicy: String, rootVolumeSecurityStyle: VolumeSecurityStyles.VolumeSecurityStyle,
                              snapshotPolicy: String, ipSpace: Option[String]) extends ZapiRequest

  /**
    * Set a static route configuration.
    *
    * @param destination the destination of the static route in CIDR notation.
    * @param gateway     the gateway address.
    * @param metric      the metric for this static route.
    * @param svmName     name of the Vserver.
    *
    */
  case class CreateNetworkRouteRequest(destination: String, gateway: String, metric: Option[Int], svmName: String) extends ZapiRequest

  /**
    * Set a static route configuration in a routing group.
    *
    * @param routingGroup the routing group of this route.
    * @param destination  the destination of the static route in CIDR notation.
    * @param gateway      the gateway address.
    * @param metric       the metric for this static route.
    * @param svmName      name of the Vserver.
    *
    */
  case class CreateRoutingGroupRouteRequest(routingGroup: String, destination: String, gateway: String,
                                            metric: Option[Int], svmName: String) extends ZapiRequest

}
