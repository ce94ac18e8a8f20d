/*
 * Declares the asynchronous operations that a Nexus switch client offers, and a companion factory
 * that picks which implementation to use. Every operation takes the switch credentials and returns
 * a Future. Queries yield typed values from Messages, while configuration changes and saving the
 * running configuration yield a String. The factory returns a mock registered in
 * SimplicatorSettings if there is one, and otherwise builds a RestNexusClient wired to the audit
 * service, actor system and settings.
 */
package com.soltevo.oncloud.simplicator.client.nexus

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.nexus.Messages._
import com.soltevo.oncloud.simplicator.SimplicatorSettings

import scala.concurrent.Future

trait NexusProtocol {

  def vlans(credentials: NexusCredentials): Future[Seq[Vlan]]

  def interfaces(credentials: NexusCredentials): Future[Seq[Interface]]

  def vlanInterfaces(credentials: NexusCredentials): Future[Seq[VlanInterface]]

  def vrfs(credentials: NexusCredentials): Future[Seq[String]]

  def createVrf(credentials: NexusCredentials,
                vrfName: String): Future[String]

  def createVlan(credentials: NexusCredentials,
                 createVlanRequest: CreateVlanRequest): Future[String]

  def configureBgp(credentials: NexusCredentials,
                   configureBgpRequest: ConfigureBgpRequest): Future[String]

  /**
   * Takes only a VLAN id, so which interfaces count as all is left to the implementation.
   */
  def addVlanToAllInterfaces(credentials: NexusCredentials,
                             vlanId: Int): Future[String]

  def createVlanInterface(credentials: NexusCredentials,
                          createVlanInterfaceRequest: CreateVlanInterfaceRequest): Future[String]

  def addSecondaryIpToInterface(credentials: NexusCredentials,
                                addSecondaryIpRequest: AddSecondaryIpRequest): Future[String]

  def deleteVlan(credentials: NexusCredentials,
                 vlanId: Int): Future[String]

  def deleteVlanInterface(credentials: NexusCredentials,
                          vlanId: Int): Future[String]

  def deleteBgpConfig(credentials: NexusCredentials,
                      deleteBgpConfigRequest: DeleteBgpConfigRequest): Future[String]

  def deleteVrf(credentials: NexusCredentials,
                vrfName: String): Future[String]

  def information(credentials: NexusCredentials): Future[SwitchInformation]

  def saveRunningConfiguration(credentials: NexusCredentials): Future[String]

}

object NexusProtocol {
  // A mock client registered in the settings takes precedence over the REST client
  def apply(implicit actorSystem: ActorSystem, auditService: AuditService): NexusProtocol =
    // The mock is read on every call. When none is set, each call builds a new RestNexusClient,
    // passing the implicit actor system and a SimplicatorSettings() value explicitly.
    SimplicatorSettings.mockNexusClient.getOrElse(new RestNexusClient(auditService)(actorSystem, SimplicatorSettings()))
}
