package com.soltevo.oncloud.simplicator.client.nexus

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.soltevo.oncloud.simplicator.TestEnv
import com.soltevo.oncloud.simplicator.TestEnv.result
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.nexus.Messages._
import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Try}

/**
 * The Nexus routes through RestNexusClient, the server and NETCONF over SSH to a switch stand-in.
 */
class NexusRoutesTest {

  /**
   * The JSON is built by string interpolation, so the values must not hold quotes; the host name
   * is "leaf-" plus the address, as information later reports it.
   */
  private def seedSwitch(address: String, userName: String, password: String): Unit = {
    val connection = new URL("http://127.0.0.1/_control/nexus/switch").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    connection.getOutputStream.write(
      s"""{"address":"$address","userName":"$userName","password":"$password","hostName":"leaf-$address","model":"Nexus9000 C9372PX chassis"}""".getBytes(UTF_8))
    assertEquals(200, connection.getResponseCode)
    connection.disconnect()
  }

  /**
   * Turns a call that should fail into its Throwable; a success becomes an AssertionError that
   * shows what came back.
   */
  private def failure(call: => Any): Throwable = Try(call) match {
    case Failure(e) => e
    case other => throw new AssertionError(s"expected a failure, got $other")
  }

  @Test
  def switchConfiguredThroughTheRoutes(): Unit = {
    TestEnv.server
    seedSwitch("127.4.0.1", "admin", "switch-pass")
    val credentials = NexusCredentials("127.4.0.1", "admin", "switch-pass")
    val nexus = TestEnv.nexus
    // Ethernet1/1 to Ethernet1/4, the port list every VLAN is expected to carry after
    // addVlanToAllInterfaces.
    val ports = (1 to 4).map(n => s"Ethernet1/$n")

    val information = result(nexus.information(credentials))
    assertEquals("leaf-127.4.0.1", information.name)
    assertEquals("127.4.0.1", information.address)
    assertEquals("Nexus9000 C9372PX chassis", information.model)

    result(nexus.createVlan(credentials, CreateVlanRequest(120, "OnCloud-VLAN120")))
    result(nexus.addVlanToAllInterfaces(credentials, 120))
    // VLAN 1 "default" exists before the test and is also put on all four ports.
    assertEquals(Seq(Vlan(1, "default", "active", ports), Vlan(120, "OnCloud-VLAN120", "active", ports)), result(nexus.vlans(credentials)))

    result(nexus.createVrf(credentials, "oncloud-120"))
    // default and management are there from the start; the new VRF follows them.
    assertEquals(Seq("default", "management", "oncloud-120"), result(nexus.vrfs(credentials)))

    result(nexus.createVlanInterface(credentials, CreateVlanInterfaceRequest("oncloud-120", 120, "10.12.0.1/29", Seq("10.12.0.9/29"))))
    result(nexus.addSecondaryIpToInterface(credentials, AddSecondaryIpRequest("oncloud-120", 120, "10.12.0.17", 29)))
    assertEquals(Seq(VlanInterface("Vlan120", "up", Seq("10.12.0.1/29", "10.12.0.9/29", "10.12.0.17/29"))),
      result(nexus.vlanInterfaces(credentials)))
    assertTrue(result(nexus.interfaces(credentials)).contains(Interface("Vlan120", "up", "10.12.0.1", 29)))

    result(nexus.configureBgp(credentials, ConfigureBgpRequest("oncloud-120", "169.254.12.1", "10.12.0.0/29", "bgp-key", 65120, 7224)))
    // BGP has no read in this client, so these two calls are only checked not to fail.
    result(nexus.deleteBgpConfig(credentials, DeleteBgpConfigRequest("oncloud-120", 65120)))

    result(nexus.deleteVlanInterface(credentials, 120))
    assertEquals(Seq(), result(nexus.vlanInterfaces(credentials)))
    result(nexus.deleteVrf(credentials, "oncloud-120"))
    assertEquals(Seq("default", "management"), result(nexus.vrfs(credentials)))
    result(nexus.deleteVlan(credentials, 120))
    // After deleting VLAN 120 only VLAN 1 is left.
    assertEquals(Seq(1), result(nexus.vlans(credentials)).map(_.id))
    result(nexus.saveRunningConfiguration(credentials))
  }

  @Test
  def switchErrorsReachTheCaller(): Unit = {
    TestEnv.server
    seedSwitch("127.4.0.2", "admin", "switch-pass")
    val nexus = TestEnv.nexus

    // A rejected CLI line comes back as the switch's rpc-error message
    val rejected = failure(result(nexus.createVlanInterface(NexusCredentials("127.4.0.2", "admin", "switch-pass"),
      CreateVlanInterfaceRequest("no-such-vrf", 130, "10.13.0.1/29", Seq()))))
    // Compares the exact class, so a subclass of SimplicatorException would fail this check.
    assertEquals(classOf[SimplicatorException], rejected.getClass)
    // The message is the switch's error text, then a colon and the CLI line it rejected.
    assertEquals("% VRF no-such-vrf does not exist: vrf member no-such-vrf", rejected.getMessage)

    // A refused login names the user and the switch
    val refused = failure(result(nexus.vlans(NexusCredentials("127.4.0.2", "admin", "wrong-pass"))))
    assertEquals(classOf[SimplicatorException], refused.getClass)
    // A refused SSH login is also a plain SimplicatorException whose message names the user and
    // switch address.
    assertEquals("Authentication refused for admin@127.4.0.2", refused.getMessage)
  }
}
