package com.soltevo.oncloud.simplicator.server.nexus

import java.io.PrintWriter
import java.util.Scanner

import ch.ethz.ssh2.{Connection, Session}
import com.soltevo.oncloud.simplicator.client.nexus.Messages._

import scala.xml.Elem

/**
  * NETCONF 1.0 client for the Nexus XML agent, reached as the SSH subsystem "xmlagent" on port 22
  * with password authentication.
  *
  * Every message in either direction ends with "]]>]]>"; each request is prefixed with
  * <?xml version="1.0"?>.
  *
  * Session:
  *  - the switch sends its hello first, which must carry a numeric session-id:
  *    <hello xmlns="urn:ietf:params:xml:ns:netconf:base:1.0">
  *      <capabilities><capability>urn:ietf:params:xml:ns:netconf:base:1.0</capability></capabilities>
  *      <session-id>42</session-id>
  *    </hello>
  *  - the client answers with its hello and expects no reply to it:
  *    <nf:hello xmlns:nf="urn:ietf:params:xml:ns:netconf:base:1.0">
  *      <nf:capabilities><nf:capability>urn:ietf:params:xml:ns:netconf:base:1.0</nf:capability></nf:capabilities>
  *    </nf:hello>
  *  - close() sends <nf:close-session/> in the rpc envelope and expects an ok reply.
  *
  * Every request is one rpc, with message-id counting from 1 within the session:
  *    <nf:rpc message-id="1" xmlns:nf="urn:ietf:params:xml:ns:netconf:base:1.0" xmlns="http://www.cisco.com/nxos:1.0">
  *      ...operation...
  *    </nf:rpc>
  *
  * Reads are a show command as a get with a subtree filter, e.g. for "show vlan brief":
  *    <nf:get><nf:filter type="subtree"><show><vlan><brief/></vlan></show></nf:filter></nf:get>
  * and are answered with <nf:rpc-reply><nf:data><show>...</show></nf:data></nf:rpc-reply>, whose rows
  * are read by {@link XmlResponseParser} at any depth below data.
  *
  * Writes are CLI lines joined by " ; " in one exec-command, e.g. for createVlan:
  *    <exec-command><cmd>configure terminal ; vlan 120 ; name OnCloud-VLAN120</cmd></exec-command>
  * and are answered with <nf:rpc-reply><nf:ok/></nf:rpc-reply>, or on failure with
  * <nf:rpc-reply><nf:rpc-error><nf:error-message>reason</nf:error-message></nf:rpc-error></nf:rpc-reply>.
  * A write returns the raw reply text.
  */
trait NetconfSshClient {

  implicit val credentials: NexusCredentials

  val connection: Connection

  val session: Session

  val xmlRequestWriter: PrintWriter

  val responseScanner: Scanner

  private val endOfMessage = "]]>]]>"

  // Set once the hellos are exchanged; close() sends close-session only then.
  private var sessionId: Option[Int] = None

  private var messageId = 0

  def connect(credentials: NexusCredentials): Connection = {
    val connection = new Connection(credentials.ip, 22)
    connection.connect()
    if (!connection.authenticateWithPassword(credentials.userName, credentials.password)) {
      connection.close()
      throw new NexusConfigException(s"Authentication refused for ${credentials.userName}@${credentials.ip}")
    }
    connection
  }

  def open(): Unit = {
    session.startSubSystem("xmlagent")
    val serverHello = NexusResponse(responseScanner.next().trim)
    val id = serverHello.toHelloSessionId
    send(<nf:hello xmlns:nf="urn:ietf:params:xml:ns:netconf:base:1.0">
           <nf:capabilities>
             <nf:capability>urn:ietf:params:xml:ns:netconf:base:1.0</nf:capability>
           </nf:capabilities>
         </nf:hello>)
    sessionId = Some(id)
  }

  def close(): Unit = {
    try {
      if (sessionId.isDefined) {
        val request = rpc(<nf:close-session/>)
        NexusResponse(request, exchange(request)).assertOk()
        sessionId = None
      }
    } finally {
      // Either is null only for an implementation that never connected.
      Option(session).foreach(_.close())
      Option(connection).foreach(_.close())
    }
  }

  def vlans(): Seq[Vlan] = show(<vlan><brief/></vlan>).toVlans

  // Interfaces and VLAN interfaces are read from the same command.
  def interfaces(): Seq[Interface] = show(<ip><interface><vrf><all/></vrf></interface></ip>).toInterfaces

  def vlanInterfaces(): Seq[VlanInterface] = show(<ip><interface><vrf><all/></vrf></interface></ip>).toVlanInterfaces

  def vrfs(): Seq[String] = show(<vrf/>).toVrf

  def information(): SwitchInformation = show(<version/>).toInformation(credentials.ip)

  def saveRunningConfiguration(): String = execCommand("copy running-config startup-config")

  def createVlan(request: CreateVlanRequest): String =
    execCommand("configure terminal", s"vlan ${request.id}", s"name ${cliArgument(request.name)}")

  def createVrf(name: String): String = execCommand("configure terminal", s"vrf context ${cliArgument(name)}")

  private def cliArgument(value: String): String = {
    if (value.contains(";")) throw new NexusConfigException(s"Invalid name: $value")
    value
  }

  def configureBgp(request: ConfigureBgpRequest): String =
    execCommand("configure terminal",
      s"router bgp ${request.customerAsnId}",
      s"vrf ${cliArgument(request.vrfName)}",
      "address-family ipv4 unicast",
      s"network ${request.svmCidr}",
      "exit",
      s"neighbor ${request.amazonBgpIp} remote-as ${request.amazonAsnId}",
      s"password 0 ${request.bgpKey}",
      "address-family ipv4 unicast")

  /**
   * "All interfaces" are the ports that show vlan brief lists under any VLAN.
   */
  def allowVlanOnAllInterfaces(vlanId: Int): String = {
    val ports = vlans().flatMap(_.ports).distinct
    execCommand("configure terminal", s"interface ${ports.mkString(", ")}", s"switchport trunk allowed vlan add $vlanId")
  }

  def createVlanInterface(request: CreateVlanInterfaceRequest): String = {
    val secondaryAddresses = request.secondaryIpCidr.map(cidr => s"ip address $cidr secondary")
    val commands = Seq("configure terminal", s"interface Vlan${request.vlanId}", s"vrf member ${cliArgument(request.vrfName)}",
      s"ip address ${request.primaryIpCidr}") ++ secondaryAddresses :+ "no shutdown"
    execCommand(commands: _*)
  }

  def addSecondaryIpToInterface(request: AddSecondaryIpRequest): String =
    execCommand("configure terminal", s"interface Vlan${request.vlanId}",
      s"ip address ${request.address}/${request.netmaskBits} secondary")

  def deleteVlan(vlanId: Int): String = execCommand("configure terminal", s"no vlan $vlanId")

  def deleteVlanInterface(vlanId: Int): String = execCommand("configure terminal", s"no interface Vlan$vlanId")

  def deleteBgpConfig(request: DeleteBgpConfigRequest): String =
    execCommand("configure terminal", s"router bgp ${request.customerAsnId}", s"no vrf ${cliArgument(request.vrfName)}")

  def deleteVrf(name: String): String = execCommand("configure terminal", s"no vrf context ${cliArgument(name)}")

  private def show(command: Elem): NexusResponse = {
    val request = rpc(<nf:get><nf:filter type="subtree"><show>{command}</show></nf:filter></nf:get>)
    NexusResponse(request, exchange(request))
  }

  private def execCommand(commands: String*): String = {
    val request = rpc(<exec-command><cmd>{commands.mkString(" ; ")}</cmd></exec-command>)
    val reply = exchange(request)
    NexusResponse(request, reply).assertOk()
    reply
  }

  private def rpc(operation: Elem): Elem = {
    messageId += 1
    <nf:rpc message-id={messageId.toString} xmlns:nf="urn:ietf:params:xml:ns:netconf:base:1.0" xmlns="http://www.cisco.com/nxos:1.0">{operation}</nf:rpc>
  }

  private def exchange(request: Elem): String = {
    send(request)
    // The reply may start with the line break that followed the previous end-of-message marker.
    responseScanner.next().trim
  }

  private def send(message: Elem): Unit = {
    xmlRequestWriter.print("<?xml version=\"1.0\"?>")
    xmlRequestWriter.print(message.toString())
    xmlRequestWriter.print(endOfMessage)
    xmlRequestWriter.flush()
  }
}
