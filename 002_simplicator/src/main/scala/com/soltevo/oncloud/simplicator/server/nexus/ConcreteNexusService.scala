/*
 * Implements each switch operation of the protocol by passing one call on a NetconfSshClient to
 * executeNexusAction, which runs it inside a Future on the supplied ExecutionContext. Each call
 * builds its own client through client, opens it, runs the action, logs and rethrows any failure,
 * and closes the client afterwards, so no connection is shared between calls. Implementers must
 * supply ec and logger.
 */
package com.soltevo.oncloud.simplicator.server.nexus

import com.soltevo.oncloud.simplicator.client.nexus.Messages._
import com.soltevo.oncloud.simplicator.client.nexus.NexusProtocol
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

/**
  * Implementation for {@link NexusProtocol}, that is using NetConf over SSH to communicate with Cisco Nexus Switch.
  */
trait ConcreteNexusService extends NexusProtocol {

  /**
   * Every Future created by executeNexusAction runs on this context, so the blocking open, action
   * and close all occupy its threads.
   */
  implicit val ec: ExecutionContext

  /**
   * Used only to report a failed action, together with the user name and ip from the credentials.
   */
  val logger: Logger

  override def vlans(credentials: NexusCredentials): Future[Seq[Vlan]]
  = executeNexusAction(_.vlans(), credentials)

  override def interfaces(credentials: NexusCredentials): Future[Seq[Interface]]
  = executeNexusAction(_.interfaces(), credentials)

  override def vlanInterfaces(credentials: NexusCredentials): Future[Seq[VlanInterface]]
  = executeNexusAction(_.vlanInterfaces(), credentials)

  override def vrfs(credentials: NexusCredentials): Future[Seq[String]]
  = executeNexusAction(_.vrfs(), credentials)

  override def createVlan(credentials: NexusCredentials, createVlanRequest: CreateVlanRequest): Future[String]
  = executeNexusAction(_.createVlan(createVlanRequest), credentials)

  override def createVrf(credentials: NexusCredentials, vrfName: String): Future[String]
  = executeNexusAction(_.createVrf(vrfName), credentials)

  override def configureBgp(credentials: NexusCredentials, configureBgpRequest: ConfigureBgpRequest): Future[String]
  = executeNexusAction(_.configureBgp(configureBgpRequest), credentials)

  /**
   * The protocol's name differs from the client method: this calls allowVlanOnAllInterfaces with
   * the same vlanId.
   */
  override def addVlanToAllInterfaces(credentials: NexusCredentials, vlanId: Int): Future[String]
  = executeNexusAction(_.allowVlanOnAllInterfaces(vlanId), credentials)

  override def createVlanInterface(credentials: NexusCredentials, createVlanInterfaceRequest: CreateVlanInterfaceRequest): Future[String]
  = executeNexusAction(_.createVlanInterface(createVlanInterfaceRequest), credentials)

  override def addSecondaryIpToInterface(credentials: NexusCredentials, addSecondaryIpRequest: AddSecondaryIpRequest): Future[String]
  = executeNexusAction(_.addSecondaryIpToInterface(addSecondaryIpRequest), credentials)

  override def deleteVlan(credentials: NexusCredentials, vlanId: Int): Future[String]
  = executeNexusAction(_.deleteVlan(vlanId), credentials)

  override def deleteVlanInterface(credentials: NexusCredentials, vlanId: Int): Future[String]
  = executeNexusAction(_.deleteVlanInterface(vlanId), credentials)

  override def deleteBgpConfig(credentials: NexusCredentials, deleteBgpConfigRequest: DeleteBgpConfigRequest): Future[String]
  = executeNexusAction(_.deleteBgpConfig(deleteBgpConfigRequest), credentials)

  override def deleteVrf(credentials: NexusCredentials, vrfName: String): Future[String]
  = executeNexusAction(_.deleteVrf(vrfName), credentials)

  override def information(credentials: NexusCredentials): Future[SwitchInformation]
  = executeNexusAction(_.information(), credentials)

  override def saveRunningConfiguration(credentials: NexusCredentials): Future[String]
  = executeNexusAction(_.saveRunningConfiguration(), credentials)

  /**
    * Connects & authenticates to the Nexus Switch identified by the configured ip address. Ensures the connection is
    * closed after nexus action is completed.
    *
    * @param nxFunction  nexus action expressed as eta-reduced lambda.
    * @param credentials used to authenticate to Nexus.
    * @return Future of value of nexus switch for the action.
    */
  def executeNexusAction[X](nxFunction: NetconfSshClient => X, credentials: NexusCredentials): Future[X] = Future {
    // A new client is created on every call, so concurrent actions each get their own connection.
    val netConfSshClient = client(credentials)
    try {
      // open is inside the try, so a failed open is also logged and still reaches close in
      // finally.
      netConfSshClient.open()
      nxFunction(netConfSshClient)
    } catch {
      // Catching Throwable logs every failure, fatal errors included. The rethrow means the Future
      // fails with the original exception rather than a wrapped one.
      case e: Throwable =>
        logger.error(s"Error while executing Nexus action as ${credentials.userName}@${credentials.ip} ${e.getMessage}", e)
        throw e
    } finally {
      // Runs on success and on failure. If close itself throws, that exception replaces the
      // action's result or earlier error.
      netConfSshClient.close()
    }
  }

  /**
   * Single point where clients are made; overriding it changes the client used by every action
   * above.
   */
  def client(credentials: NexusCredentials): NetconfSshClient = new NetconfSshClientImpl()(credentials)

}
