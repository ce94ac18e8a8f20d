/*
 * Integration tests of FAS connections and FAS working environments. The object seeds a cluster, a
 * switch and AWS accounts through Api.control, each test on its own loopback addresses so that
 * seeds do not collide, and then drives the REST API as the administrator holding the tenant's AWS
 * keys. Creating and deleting a working environment answer 202 and go on in the background, so
 * settled polls the listing until the status leaves INITIALIZING or DELETING, and auditGroup polls
 * until the job's audit group has an end date. The lazy values are set up once, on first use, and
 * shared by every test.
 */
package com.soltevo.oncloud

import com.soltevo.oncloud.Api._
import org.junit.Assert._
import org.junit.Test
import spray.json._


/**
 * NPS (FAS) connections, FAS working environments and the direct cluster probes,
 * against a cluster, a Nexus switch and AWS accounts (tenant and Direct Connect owner) seeded in
 * the stand-ins.
 */
object FasIT {
  /**
   * Region of every seeded AWS resource and every request.
   */
  val region = "us-east-1"

  def text(value: JsValue): String = value.asInstanceOf[JsString].value

  /**
   * Three ports and two disks; the port e0c on node fas-01 is the one connectionRequest asks for,
   * and the three ports are what the physical port tests count.
   */
  def seedCluster(address: String): Unit = control("zapi/cluster", JsObject("address" -> JsString(address), "userName" -> JsString("admin"),
    "password" -> JsString("Cluster1!"), "clusterName" -> JsString("fas"), "nodeName" -> JsString("fas-01"),
    "ports" -> JsArray(JsString("e0a"), JsString("e0b"), JsString("e0c")),
    "disks" -> JsArray(JsObject("device" -> JsString("xvdb"), "sizeGb" -> JsNumber(140), "aggregate" -> JsString("aggr0")),
      JsObject("device" -> JsString("xvdc"), "sizeGb" -> JsNumber(500), "aggregate" -> JsString("aggr1")))))

  /**
   * Extra fields are appended after the defaults, and Map ++ keeps the right side, so a field of
   * the same name replaces the default.
   */
  def seedSwitch(address: String, fields: (String, JsValue)*): Unit =
    control("nexus/switch", JsObject(Map("address" -> JsString(address), "userName" -> JsString("nx"), "password" -> JsString("Switch1!")) ++ fields))

  // The tenant's AWS account with a VPC and subnet, the Direct Connect owner's account with a connection
  lazy val (tenantKey, masterKey, vpcId, subnetId, directConnectId) = {
    // Unique access keys keep each run's accounts apart. The tenant account owns the VPC and the
    // subnet, whose block lies inside the VPC's block, and the other account owns the Direct
    // Connect connection.
    val (tenant, master) = (unique("AKIAT"), unique("AKIAM"))
    control("aws/accounts", JsObject("accessKey" -> JsString(tenant), "secretKey" -> JsString("s"), "accountId" -> JsString("111122223333")))
    control("aws/accounts", JsObject("accessKey" -> JsString(master), "secretKey" -> JsString("s"), "accountId" -> JsString("444455556666")))
    val vpc = text(control("aws/vpcs", JsObject("accessKey" -> JsString(tenant), "region" -> JsString(region), "cidrBlock" -> JsString("172.31.0.0/16"))).fields("vpcId"))
    val subnet = text(control("aws/subnets", JsObject("accessKey" -> JsString(tenant), "region" -> JsString(region), "vpcId" -> JsString(vpc),
      "cidrBlock" -> JsString("172.31.1.0/24"))).fields("subnetId"))
    val dx = text(control("aws/connections", JsObject("accessKey" -> JsString(master), "region" -> JsString(region))).fields("connectionId"))
    (tenant, master, vpc, subnet, dx)
  }

  /**
   * Made once by the administrator; used as consumerId of every working environment and as the
   * listing filter in settled.
   */
  lazy val tenant: String = text(Api.admin.post("/consumers", JsObject("name" -> JsString(unique("tenant")), "description" -> JsString("d"),
    "costCenter" -> JsString("cc"))).field("publicId"))

  // The administrator creating working environments uses the tenant's AWS keys
  def admin: Session = {
    // Stores the tenant's keys on the administrator's own user so that working environments are
    // created in the tenant's account; each call logs in and stores them again.
    val session = Api.admin
    assertEquals(204, session.put("/auth/current_user/change_keys", JsObject("accessKey" -> JsString(tenantKey), "secretKey" -> JsString("s"))).status)
    session
  }

  /**
   * Extra fields come after the defaults and override them, as the verify test does with a wrong
   * password. The VLAN range 100-110 and the /28 CIDR are what working environments are given
   * numbers and blocks from.
   */
  def connectionRequest(cluster: String, switch: String, fields: (String, JsValue)*): JsObject = JsObject(Map(
    "name" -> JsString(unique("nps")), "region" -> JsString(region), "description" -> JsString("d"),
    "directConnectionId" -> JsString(directConnectId), "networkSwitchAddress" -> JsString(switch),
    "networkSwitchUserName" -> JsString("nx"), "networkSwitchPassword" -> JsString("Switch1!"), "clusterAddress" -> JsString(cluster),
    "clusterUserName" -> JsString("admin"), "clusterPassword" -> JsString("Cluster1!"), "awsMasterAccountAccessKey" -> JsString(masterKey),
    "awsMasterAccountSecretKey" -> JsString("s"), "vlanRange" -> JsString("100-110"), "cidr" -> JsString("10.20.0.0/28"),
    "clusterPorts" -> JsArray(JsObject("name" -> JsString("e0c"), "node" -> JsString("fas-01")))) ++ fields)

  def createConnection(session: Session, cluster: String, switch: String): String = {
    val created = session.post("/fas_connections", connectionRequest(cluster, switch))
    // The body is the assertion message, so a failure shows the server's text.
    assertEquals(created.body, 200, created.status)
    text(created.field("publicId"))
  }

  /**
   * The optional volume goes in as the volume field; the answer is 202 with status INITIALIZING
   * because the work goes on in the background.
   */
  def createWorkingEnvironment(session: Session, connection: String, volume: Option[JsObject] = None): String = {
    val created = session.post("/working_environments/fas", JsObject(Map("name" -> JsString(unique("fas")), "region" -> JsString(region),
      "vpcId" -> JsString(vpcId), "subnetId" -> JsString(subnetId), "svmUserName" -> JsString("vsadmin"), "svmUserPassword" -> JsString("Secret123"),
      "description" -> JsString("d"), "consumerId" -> JsString(tenant), "fasConnectionId" -> JsString(connection)) ++ volume.map("volume" -> _)))
    assertEquals(created.body, 202, created.status)
    assertEquals(JsString("INITIALIZING"), created.field("status"))
    text(created.field("publicId"))
  }

  // The working environment as listed, once its status is no longer passing (None once it is gone)
  def settled(session: Session, id: String): Option[JsObject] = {
    // Lists again on every poll, filtered by the shared tenant.
    def find = session.get("/working_environments/fas?consumerId=" + tenant).json.asInstanceOf[JsArray].elements
      .map(_.asJsObject).find(_.fields("publicId") == JsString(id))
    // Waits up to three minutes, polling every two seconds; on timeout the last entry is returned
    // while still in a passing status, so the caller's status check fails.
    val deadline = System.currentTimeMillis + 180000
    var current = find
    // An entry missing from the listing ends the loop at once with None, which is how both a
    // finished delete and a rolled-back create show up.
    while (current.exists(we => Set("INITIALIZING", "DELETING").contains(text(we.fields("status")))) && System.currentTimeMillis < deadline) {
      Thread.sleep(2000)
      current = find
    }
    current
  }

  // The audit group of the job on the working environment, once it has ended
  def auditGroup(session: Session, workingEnvironment: String, action: String): JsObject = {
    // Waits up to one minute, polling every second.
    val deadline = System.currentTimeMillis + 60000
    // Matches the action name and an endDate that is present and not null, so a group still
    // running is skipped.
    def find = session.get("/audit?working_environment_id=" + workingEnvironment).json.asInstanceOf[JsArray].elements
      .map(_.asJsObject).find(g => g.fields("actionName") == JsString(action) && g.fields.get("endDate").exists(_ != JsNull))
    var group = find
    while (group.isEmpty && System.currentTimeMillis < deadline) { Thread.sleep(1000); group = find }
    group.getOrElse(throw new AssertionError(s"no ended audit group $action for $workingEnvironment"))
  }

  /**
   * Maps each record's action name to its status; if a name repeats, the last record wins.
   */
  def records(group: JsObject): Map[String, String] = group.fields("records").asInstanceOf[JsArray].elements.map(_.asJsObject)
    .map(r => text(r.fields("actionName")) -> text(r.fields("status"))).toMap
}

class FasIT {
  import FasIT._

  @Test
  def connections(): Unit = {
    seedCluster("127.5.0.1")
    seedSwitch("127.6.0.1")
    val session = admin
    val id = createConnection(session, "127.5.0.1", "127.6.0.1")
    // The live state of the switch, the cluster and Direct Connect
    val got = session.get(s"/fas_connections/$id").json.asJsObject.fields
    assertEquals(JsString("available"), got("directConnectInfo").asJsObject.fields("state"))
    assertEquals(JsString("switch-127.6.0.1"), got("networkSwitchInfo").asJsObject.fields("name"))
    assertEquals(JsString("AVAILABLE"), got("clusterInformation").asJsObject.fields("state"))
    assertEquals(JsFalse, got("inUse"))
    assertTrue(session.get("/fas_connections").json.asInstanceOf[JsArray].elements.exists(_.asJsObject.fields("publicId") == JsString(id)))
    // Errors of each part are folded into the answer
    val verified = session.post("/fas_connections/verify", connectionRequest("127.5.0.1", "127.6.0.1",
      "networkSwitchPassword" -> JsString("wrong"), "directConnectionId" -> JsString("dxcon-none")))
    assertEquals(200, verified.status)
    assertTrue(text(verified.field("networkSwitchInfo").asJsObject.fields("errorMessage")).contains("Authentication refused"))
    assertTrue(text(verified.field("directConnectInfo").asJsObject.fields("errorMessage")).contains("dxcon-none"))
    assertEquals(JsNull, verified.field("clusterInformation").asJsObject.fields("errorMessage"))
    // Verifying a stored connection takes overrides; only the given fields replace the stored
    // ones, so the cluster shows a 401 while the switch stays free of errors.
    val overridden = session.post(s"/fas_connections/$id/verify", JsObject("clusterPassword" -> JsString("wrong"), "clusterPorts" -> JsArray()))
    assertEquals(200, overridden.status)
    assertTrue(text(overridden.field("clusterInformation").asJsObject.fields("errorMessage")).contains("401"))
    assertEquals(JsNull, overridden.field("networkSwitchInfo").asJsObject.fields("errorMessage"))
    // The three ports seeded on the cluster.
    assertEquals(3, session.get(s"/fas_connections/$id/physical_ports").json.asInstanceOf[JsArray].elements.size)
    // No working environment uses this connection yet, so the VLAN range may change; the empty
    // clusterPorts list keeps the stored port.
    val updated = session.put(s"/fas_connections/$id", JsObject("description" -> JsString("changed"), "vlanRange" -> JsString("200-210"), "clusterPorts" -> JsArray()))
    assertEquals(JsString("200-210"), updated.field("vlanRange"))
    assertEquals(JsString("e0c"), updated.field("clusterPorts").asInstanceOf[JsArray].elements.head.asJsObject.fields("name"))
    // cluster ports are optional in an update: without them the stored ones stay
    val withoutPorts = session.put(s"/fas_connections/$id", JsObject("description" -> JsString("again")))
    assertEquals(withoutPorts.body, 200, withoutPorts.status)
    assertEquals(JsString("e0c"), withoutPorts.field("clusterPorts").asInstanceOf[JsArray].elements.head.asJsObject.fields("name"))
    // Deleting a connection answers 200 at once, unlike the 202 of a working environment delete.
    assertEquals(200, session.delete(s"/fas_connections/$id").status)
    assertEquals(404, session.get(s"/fas_connections/$id").status)
  }

  @Test
  def clusterProbes(): Unit = {
    seedCluster("127.5.0.3")
    // Goes straight to the cluster at the seeded address, bypassing any connection.
    val ports = probeWith("/zapi/127.5.0.3/physical_ports", "Cluster1!")
    assertEquals(200, ports.status)
    assertEquals(Set("e0a", "e0b", "e0c"), ports.json.asInstanceOf[JsArray].elements.map(p => text(p.asJsObject.fields("name"))).toSet)
    val verified = probeWith("/zapi/127.5.0.3/verify", "Cluster1!")
    assertEquals(JsString("fas"), verified.field("clusterName"))
    // A wrong cluster password answers 400 here rather than passing on the cluster's status.
    assertEquals(400, probeWith("/zapi/127.5.0.3/verify", "wrong").status)
  }

  // A signed-in call with the cluster's user and password in the headers
  private def probeWith(path: String, password: String): Reply =
    // Logs in as the administrator again for each probe.
    admin.call("GET", path, None, "clusterUserName" -> "admin", "clusterUserPassword" -> password)

  @Test
  def workingEnvironments(): Unit = {
    seedCluster("127.5.0.2")
    seedSwitch("127.6.0.2")
    val session = admin
    val connection = createConnection(session, "127.5.0.2", "127.6.0.2")
    val first = createWorkingEnvironment(session, connection, Some(JsObject("name" -> JsString("vol1"), "sizeGb" -> JsNumber(10),
      "snapshotPolicyName" -> JsString("default"), "exportPolicy" -> JsString("none"))))
    // The first working environment takes the lowest VLAN of 100-110 and the first /29 of the
    // connection's /28: sixteen addresses split into two blocks of eight, and this one starts at
    // offset 0.
    val we = settled(session, first).get.fields
    assertEquals(JsString("AVAILABLE"), we("status"))
    assertEquals(JsNumber(100), we("vlanNumber"))
    assertEquals(JsString("10.20.0.0/29"), we("cidrBlock"))
    assertEquals(JsString("Success"), auditGroup(session, first, "Create Fas Working Environment").fields("status"))
    val information = session.get(s"/working_environments/fas/$first/information").json.asJsObject.fields
    // The cluster LIFs take the block's addresses at offsets 2 and 3.
    assertEquals(Set("10.20.0.2", "10.20.0.3"), information("clusterLifs").asInstanceOf[JsArray].elements.map(l => text(l.asJsObject.fields("ip"))).toSet)
    assertEquals(JsString(connection), information("fasConnectionPublicId"))
    // The next one takes the next free VLAN of the range and the next free block of the connection's CIDR
    val second = createWorkingEnvironment(session, connection)
    val next = settled(session, second).get.fields
    // The second takes VLAN 101 and the block starting at offset 8.
    assertEquals(JsNumber(101), next("vlanNumber"))
    assertEquals(JsString("10.20.0.8/29"), next("cidrBlock"))
    assertEquals(202, session.delete(s"/working_environments/fas/$second").status)
    // Once deleted, the entry leaves the listing and settled returns None.
    assertEquals(None, settled(session, second))
    val deleted = records(auditGroup(session, second, "Delete Fas Working Environment"))
    // Each teardown step of the delete job must be recorded as Success; the step name is the
    // assertion message.
    Seq("Destroy SVM", "Delete Virtual Interface", "Delete VRF", "Delete VLAN interface", "Delete Bgp Config").foreach(step => assertEquals(step, "Success", deleted(step)))
    assertEquals(202, session.delete(s"/working_environments/fas/$first").status)
    // Deleting the first as well leaves the connection unused.
    assertEquals(None, settled(session, first))
  }

  @Test
  def connectionInUseRefusesDeleteAndLockedUpdates(): Unit = {
    seedCluster("127.5.0.4")
    seedSwitch("127.6.0.4")
    val session = admin
    val connection = createConnection(session, "127.5.0.4", "127.6.0.4")
    val we = createWorkingEnvironment(session, connection)
    assertEquals(JsString("AVAILABLE"), settled(session, we).get.fields("status"))
    // A working environment on the connection makes it in use.
    assertEquals(JsTrue, session.get(s"/fas_connections/$connection").field("inUse"))
    // An in-use connection cannot be deleted and answers 405.
    assertEquals(405, session.delete(s"/fas_connections/$connection").status)
    Seq("cidr" -> "10.30.0.0/28", "vlanRange" -> "300-310", "clusterAddress" -> "127.5.0.9").foreach { case (field, value) =>
      // Changing the CIDR, the VLAN range or the cluster address while in use answers 400; the
      // field name is the assertion message.
      assertEquals(field, 400, session.put(s"/fas_connections/$connection", JsObject(field -> JsString(value), "clusterPorts" -> JsArray())).status)
    }
    // The description can still change while the connection is in use.
    assertEquals(JsString("changed"), session.put(s"/fas_connections/$connection", JsObject("description" -> JsString("changed"), "clusterPorts" -> JsArray())).field("description"))
    // The refused CIDR change left the stored value as it was.
    assertEquals(JsString("10.20.0.0/28"), session.get(s"/fas_connections/$connection").field("cidr"))
    assertEquals(202, session.delete(s"/working_environments/fas/$we").status)
    assertEquals(None, settled(session, we))
    // Once the working environment is gone, the delete is accepted.
    assertEquals(200, session.delete(s"/fas_connections/$connection").status)
  }

  @Test
  def createWhoseSwitchStepFailsRollsBack(): Unit = {
    seedCluster("127.5.0.5")
    // The switch already runs BGP under another AS, so the working environment's BGP set-up is refused
    seedSwitch("127.6.0.5", "bgpAsn" -> JsNumber(65000))
    val session = admin
    val connection = createConnection(session, "127.5.0.5", "127.6.0.5")
    val we = createWorkingEnvironment(session, connection)
    // A failed create is rolled back and the entry is removed, so settled returns None instead of
    // a FAILED status.
    assertEquals(None, settled(session, we))
    val group = auditGroup(session, we, "Create Fas Working Environment")
    assertEquals(JsString("Failed"), group.fields("status"))
    val steps = records(group)
    // The BGP step is the one recorded as failed.
    assertEquals("Failed", steps("Configure Bgp"))
    // What the switch step made is removed again
    Seq("Create VRF", "Create Vlan", "Delete VRF", "Delete VLAN", "Delete VLAN interface").foreach(step => assertEquals(step, "Success", steps(step)))
    // After the rollback the connection is no longer in use.
    assertEquals(JsFalse, session.get(s"/fas_connections/$connection").field("inUse"))
  }
}
