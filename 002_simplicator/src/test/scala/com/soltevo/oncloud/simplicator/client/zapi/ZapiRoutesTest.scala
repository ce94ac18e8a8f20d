package com.soltevo.oncloud.simplicator.client.zapi

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.soltevo.oncloud.simplicator.{SimplicatorSettings, TestEnv}
import com.soltevo.oncloud.simplicator.TestEnv.result
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * The ZAPI routes through RestZapiClient, the simplicator server and the cluster stand-in,
 * on clusters seeded as deployed VSAs.
 */
class ZapiRoutesTest {

  import ZapiRoutesTest._

  @Test
  def clusterStorageAndNetworkThroughTheRoutes(): Unit = {
    // xvdb holds 140 GB and is already in aggr0; xvdf and xvdg have 100 GB each and xvdh 50 GB,
    // all three unowned.
    seedCluster("127.3.0.1", "cl1", """[{"device":"xvdb","sizeGb":140,"aggregate":"aggr0"},
      {"device":"xvdf","sizeGb":100,"owned":false},{"device":"xvdg","sizeGb":100,"owned":false},{"device":"xvdh","sizeGb":50,"owned":false}]""")
    val zapi = TestEnv.zapi
    val cl = Credentials("127.3.0.1", "admin", "secret1")

    assertEquals("cl1", result(zapi.clusterInfo(cl)).clusterName)
    assertEquals(Seq("cl1-01"), result(zapi.nodes(cl)).map(_.nodeName))
    assertEquals(OntapVersion(9, 1, 0), result(zapi.ontapVersion(cl)))

    // disks attached to the VSA are assigned to its node, then make and grow aggr1
    val present = result(zapi.disks(cl)).filter(_.position == "present").sortBy(_.device)
    assertEquals(Seq("xvdf", "xvdg", "xvdh"), present.map(_.device))
    // Each disk is assigned to the VSA's single node before any aggregate uses it.
    present.foreach(d => result(zapi.assignDisks(cl, "cl1-01", d.name)))
    result(zapi.createAggregate(cl, CreateAggregateRequest("aggr1", Seq(present(0).name))))
    result(zapi.addDisksToAggregate(cl, AddDisksToAggregateRequest("aggr1", Seq(present(1).name))))
    val aggr1 = result(zapi.aggregates(cl)).find(_.name == "aggr1").get
    // aggr1 was made from xvdf and grown by xvdg, so 100 + 100 = 200.0 GB in total.
    assertEquals(("online", 200.0), (aggr1.state, aggr1.totalCapacity.size))
    // Both disks in aggr1 now report it as their aggregate.
    assertEquals(Set("aggr1"), result(zapi.disks(cl)).filter(d => d.device == "xvdf" || d.device == "xvdg").map(_.aggregateName).toSet)

    // an SVM with a volume, its clone, export policy and efficiency
    result(zapi.createSvm(cl, CreateSvmRequest("svm1", "aggr1", "svm1_root", NameServerSwitches.file, "C", "default",
      VolumeSecurityStyles.unix, "default", None)))
    // The new SVM is running, of data type, with nfs as its only protocol.
    assertTrue(result(zapi.svms(cl)).contains(SvmResponse("svm1", SvmStates.running, SvmTypes.data,
      Seq(Protocols.nfs))))
    // a DELETE under the SVM's path is refused and leaves the SVM
    assertEquals(405, svmRequest("DELETE", "svm1/volumes", cl).getResponseCode)
    assertTrue(result(zapi.svms(cl)).exists(_.svmName == "svm1"))
    // the protocols POST only enables nfs; another protocol is refused, not reported as done
    val cifs = svmRequest("POST", "svm1/protocols", cl)
    // The body can only be written once output is enabled on the connection.
    cifs.setDoOutput(true)
    cifs.setRequestProperty("Content-Type", "application/json")
    cifs.getOutputStream.write("""{"svmName":"svm1","protocolName":"cifs","enabled":true}""".getBytes(UTF_8))
    assertEquals(400, cifs.getResponseCode)
    result(zapi.createExportPolicy(cl, CreateExportPolicyRequest("svm1", "pol1")))
    result(zapi.createExportRule(cl, CreateExportRuleRequest("svm1", "pol1", "10.0.0.0/16")))
    assertTrue(result(zapi.exportRules(cl)).contains(ExportRule("svm1", "pol1", "10.0.0.0/16")))
    // A 10 GB volume on aggr1 under pol1; the checks below read it back as 10.0, /vol1 and pol1.
    result(zapi.createVolume(cl, CreateVolumeRequest("vol1", Capacity(10, Capacity.capacityUnits.GB), "svm1", "default", "pol1", "volume", "aggr1")))
    result(zapi.cloneVolume(cl, CloneVolumeRequest("vol1", "vol1_clone", "svm1")))
    result(zapi.setVolumeAutoSize(cl, SetVolumeAutosizeRequest("vol1", "svm1")))
    result(zapi.enableSis(cl, EnableVolumeSisRequest("vol1", "svm1")))
    result(zapi.configureSis(cl, ConfigureVolumeSisRequest("vol1", "svm1", compression = true)))
    assertEquals((true, true), {
      val sis = result(zapi.volumeSisPreferences(cl, VolumeSisPreferencesRequest("vol1", "svm1")))
      (sis.deduplication, sis.compression)
    })
    val vol1 = result(zapi.volumes(cl, "svm1", Some("vol1"))).head
    assertEquals((10.0, "/vol1", "pol1", "aggr1", VolumeStates.online), (vol1.sizeTotal.size, vol1.junctionPath, vol1.exportPolicy, vol1.aggregateName, vol1.state))
    // vol1 and the root volume are thick, the clone is thin
    assertEquals(189.0, result(zapi.aggregates(cl)).find(_.name == "aggr1").get.availableCapacity.size, 0.001)
    // vol1 is moved from pol1 back to the default policy, as the read at the end of the next step
    // shows.
    result(zapi.assignExportPolicy(cl, AssignExportPolicyRequest("vol1", "svm1", "default")))
    // A volume that is not a clone has an empty parent name; only the root volume is marked as the
    // SVM root.
    assertEquals(Map("svm1_root" -> ("", true), "vol1" -> ("", false), "vol1_clone" -> ("vol1", false)),
      result(zapi.volumes(cl, "svm1", None)).map(v => v.name -> (v.parentVolumeName, v.isVserverRoot)).toMap)
    assertEquals("default", result(zapi.volumes(cl, "svm1", Some("vol1"))).head.exportPolicy)

    // network: a VLAN port in a broadcast domain of a new IP space, and a data LIF
    result(zapi.createVlan(cl, CreateVlanPortRequest(100, "e0a", "cl1-01")))
    // The VLAN port is named from its base port and VLAN id: e0a and 100 give e0a-100.
    assertEquals(Seq(VlanConfiguration(100, "e0a-100", "cl1-01")), result(zapi.vlanPortsByVlanId(cl, 100)))
    result(zapi.createIpSpace(cl, "ips1"))
    // The broadcast domain is made inside ips1, created just above, with the new VLAN port and an
    // MTU of 1500.
    result(zapi.createBroadcastDomain(cl, CreateBroadcastDomainRequest("bc1", "ips1", 1500, Seq(Port("e0a-100", "cl1-01")))))
    assertTrue(result(zapi.ipspaces(cl)).contains("ips1"))
    assertTrue(result(zapi.broadcastDomains(cl)).contains(IpSpaceAndBroadcastDomain("ips1", "bc1")))
    // createLif answers with the name of the LIF it made.
    assertEquals("svm1_data", result(zapi.createLif(cl, CreateLifRequest("svm1", "svm1_data", LifRoles.data, "cl1-01", "e0a-100",
      "127.3.1.1", "255.255.255.0", Some(FirewallPolicies.data), Seq(Protocols.nfs)))))
    assertEquals(Seq(("svm1_data", "127.3.1.1", Seq("nfs"), "data")),
      result(zapi.lifs(cl, Some("svm1"))).map(l => (l.interfaceName, l.address, l.dataProtocols, l.firewallPolicy)))
    result(zapi.createUser(cl, CreateUserRequest(SvmCredentials("vsuser", "pw"), UserApplications.http, AuthMethods.password, "vsadmin", "svm1")))
    assertTrue(result(zapi.users(cl)).contains(UserResponse("vsuser", Applications.http, AuthMethods.password, "vsadmin", "svm1")))

    // take down: LIF, VLAN, broadcast domain, IP space, volumes, and an aggregate of its own
    result(zapi.deleteLif(cl, DeleteLifRequest("svm1_data", "svm1")))
    result(zapi.deleteBroadcastDomain(cl, DeleteBroadcastDomainRequest("bc1", "ips1")))
    result(zapi.deleteIpSpace(cl, "ips1"))
    result(zapi.deleteVlan(cl, DeleteVlanPortRequest(100, "e0a-100", "cl1-01")))
    // With e0a-100 gone no VLAN port is left on the cluster.
    assertEquals(Nil, result(zapi.vlanPorts(cl)))
    // The clone goes before its parent vol1; each volume is unmounted, then taken offline, then
    // destroyed.
    Seq("vol1_clone", "vol1").foreach { v =>
      result(zapi.unmountVolume(cl, UnmountVolumeRequest(v, "svm1", force = false)))
      result(zapi.offlineVolume(cl, StopVolumeRequest(v, "svm1")))
      result(zapi.destroyVolume(cl, RemoveVolumeRequest(v, "svm1")))
    }
    // The export policy is deleted only after both volumes are destroyed.
    result(zapi.deleteExportPolicy(cl, DeleteExportPolicyRequest("svm1", "pol1")))
    assertEquals(Seq("svm1_root"), result(zapi.volumes(cl, "svm1", None)).map(_.name))
    // aggr2 uses the third disk, xvdh, and is taken offline before it is deleted.
    result(zapi.createAggregate(cl, CreateAggregateRequest("aggr2", Seq(present(2).name))))
    result(zapi.offlineAggregate(cl, OfflineAggregateRequest("aggr2")))
    assertEquals("offline", result(zapi.aggregates(cl)).find(_.name == "aggr2").get.state)
    result(zapi.deleteAggregate(cl, DeleteAggregateRequest("aggr2")))
    // Only the seeded aggr0 and aggr1 remain, listed by name.
    assertEquals(Seq("aggr0", "aggr1"), result(zapi.aggregates(cl)).map(_.name))
  }

  @Test
  def failedZapiResultGivesItsReason(): Unit = {
    seedCluster("127.3.0.2", "cl2", """[{"device":"xvdb","sizeGb":140,"aggregate":"aggr0"}]""")
    val cl = Credentials("127.3.0.2", "admin", "secret1")
    val missing = intercept(result(TestEnv.zapi.createAggregate(cl, CreateAggregateRequest("aggr1", Seq("nope")))))
    // The reason the cluster gave becomes the exception's message, with no cause.
    assertEquals(SimplicatorException("Disk nope does not exist", None), missing)
  }

  @Test
  def pagedListComesBackWhole(): Unit = {
    // more disks than the 100 records a page that the simplicator asks for
    seedCluster("127.3.0.3", "cl3", (1 to 130).map(n => s"""{"device":"xvd$n","sizeGb":1,"owned":false}""").mkString("[", ",", "]"))
    // 130 disks is more than one page, so disks must follow the pages to the end.
    val disks = result(TestEnv.zapi.disks(Credentials("127.3.0.3", "admin", "secret1")))
    // The set check proves every device came back; the size check that none came back twice.
    assertEquals((1 to 130).map(n => s"xvd$n").toSet, disks.map(_.device).toSet)
    assertEquals(130, disks.size)
  }

  @Test
  def wrongPasswordGivesAuthenticationException(): Unit = {
    // A cluster with no disks is enough for the login check.
    seedCluster("127.3.0.4", "cl4", "[]")
    val e = intercept(result(TestEnv.zapi.clusterInfo(Credentials("127.3.0.4", "admin", "wrong"))))
    assertEquals(classOf[SimplicatorAuthenticationException], e.getClass)
  }
}

object ZapiRoutesTest {

  // Seeds, through the stand-in's control call, a deployed VSA's cluster whose admin password is secret1
  def seedCluster(address: String, clusterName: String, disks: String): Unit = {
    TestEnv.server
    val connection = new URL("http://127.0.0.1/_control/zapi/cluster").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.getOutputStream.write(
      s"""{"address":"$address","clusterName":"$clusterName","userName":"admin","password":"secret1","disks":$disks}""".getBytes(UTF_8))
    val status = connection.getResponseCode
    val reply = Source.fromInputStream(if (status == 200) connection.getInputStream else connection.getErrorStream).mkString
    assertEquals(reply, 200, status)
  }

  // A raw request to the simplicator's /zapi/svms routes, with the cluster's credentials in its headers
  def svmRequest(method: String, path: String, cl: Credentials): HttpURLConnection = {
    val connection = new URL(s"${SimplicatorSettings().uri}/zapi/svms/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    // The cluster's address and login travel in these three headers rather than in the body.
    Seq("zapi_ip" -> cl.ip, "zapi_username" -> cl.userName, "zapi_password" -> cl.password).foreach { case (name, value) => connection.setRequestProperty(name, value) }
    connection
  }

  /**
   * Runs body and returns what it throws; a body that finishes normally fails the test.
   */
  def intercept(body: => Any): Throwable = try {
    body
    throw new AssertionError("expected a failure")
  } catch {
    // AssertionError is rethrown, so the no-failure error above and any assertion inside body are
    // never returned as the expected failure.
    case e: AssertionError => throw e
    case e: Throwable => e
  }
}
