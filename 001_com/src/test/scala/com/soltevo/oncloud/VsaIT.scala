/*
 * Integration tests for VSA working environments, driven over the program's HTTP API as an admin
 * or as a working-environment admin of one tenant. Each deployed VSA starts as a stack, instance
 * and cluster created through control calls, and is then brought in through the program's own
 * discovery recovery; the tests then read its lists, details, state and AWS look-ups, run its
 * stop, start and delete, and check the audit records these leave. A create from scratch is also
 * driven until it is refused, either for a missing subscription or for a licence. The AWS account,
 * the tenant and one deployed VSA are lazy values shared by every test in the JVM. A test that
 * changes a VSA seeds its own.
 */
package com.soltevo.oncloud

import com.soltevo.oncloud.Api._
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.util.Random

/**
 * VSA working environments and their instances. A deployed VSA is
 * seeded in the AWS and ZAPI stand-ins and brought in with the program's own recovery; a
 * create from the start ends at a subscription or licence refusal.
 */
object VsaIT {
  /**
   * The one region every seeded resource, discovery query and create request uses.
   */
  val region = "us-east-1"
  val clusterPassword = "Passw0rd1"
  val weAdminRole = "Role-hFtLt2Nw"

  /**
   * Throws ClassCastException when the value is not a JSON string.
   */
  def text(value: JsValue): String = value.asInstanceOf[JsString].value
  /**
   * Throws NoSuchElementException when the field is missing.
   */
  def str(json: JsValue, name: String): String = text(json.asJsObject.fields(name))
  def array(json: JsValue): Vector[JsValue] = json.asInstanceOf[JsArray].elements
  /**
   * JsValues pass through unchanged; anything else becomes a JsString of its toString, so a number
   * must be wrapped in JsNumber to stay numeric in the request.
   */
  def obj(fields: (String, Any)*): JsObject = JsObject(fields.map {
    case (k, v: JsValue) => k -> v
    case (k, v) => k -> JsString(v.toString)
  }: _*)

  /** A fresh AWS account in the stand-in; its access key (secret "secret") */
  def awsAccount(): String = {
    // The account id is two zero-padded six-digit numbers, twelve digits in all: 42 and 7 give
    // "000042000007".
    val key = unique("AKIA").toUpperCase
    control("aws/accounts", obj("accessKey" -> key, "secretKey" -> "secret", "accountId" -> f"${Random.nextInt(1000000)}%06d${Random.nextInt(1000000)}%06d"))
    key
  }

  /**
   * Lazy in the object, so one account is created and every test in the run shares it.
   */
  lazy val accessKey: String = awsAccount()

  /**
   * Sets the keys of the session's own user and returns the same session, so the calls can be
   * chained.
   */
  def withKeys(session: Session, key: String = accessKey): Session = {
    assertEquals(204, session.put("/auth/current_user/change_keys", obj("accessKey" -> key, "secretKey" -> "secret")).status)
    session
  }

  /** The admin, with the registered AWS keys */
  def admin: Session = withKeys(Api.admin)

  /**
   * Created once through Api.admin; every working-environment admin and every create request is
   * placed in this tenant.
   */
  lazy val tenant: String = str(Api.admin.post("/consumers", obj("name" -> unique("tenant"), "description" -> "d", "costCenter" -> "cc")).json, "publicId")

  /**
   * Creates a user with the working-environment admin role in the shared tenant, then logs in as
   * that user. Returns the user's publicId and the logged-in session.
   */
  def weAdmin(session: Session): (String, Session) = {
    val email = unique("weadmin") + "@example.com"
    val user = session.post("/users", obj("firstName" -> "F", "lastName" -> "L", "email" -> email, "roleId" -> weAdminRole,
      "consumerId" -> tenant, "password" -> "Secret1!"))
    assertEquals(200, user.status)
    val (userSession, login) = Api.login(email, "Secret1!")
    assertEquals(204, login.status)
    (str(user.json, "publicId"), userSession)
  }

  /**
   * apply reads a string field from the reply of the AWS seeding, such as vpcId, stackId or
   * instanceId.
   */
  case class Seeded(name: String, weId: String, aws: JsObject) {
    def apply(field: String): String = str(aws, field)
  }

  /** A VSA deployed earlier: its stack and instance in AWS, its cluster set up */
  def seed(): Seeded = {
    // The id is the name with a "VsaWorkingEnvironment-" prefix. The cluster gets the first node
    // management address; from the cluster management list it takes index 1 for the SVM management
    // address, 2 for data and 3 for intercluster, so that list needs at least four entries.
    val name = unique("vsa")
    val weId = "VsaWorkingEnvironment-" + name
    val aws = control("aws/vsa", obj("accessKey" -> accessKey, "region" -> region, "workingEnvironmentName" -> name, "workingEnvironmentId" -> weId))
    val addresses = array(aws.fields("clusterManagementAddresses")).map(text)
    control("zapi/cluster", obj("address" -> str(aws, "clusterManagementAddress"), "clusterName" -> name, "userName" -> "admin",
      "password" -> clusterPassword, "accountId" -> "123456789012", "nodeAddress" -> text(array(aws.fields("nodeManagementAddresses")).head),
      "interclusterAddress" -> addresses(3), "svms" -> JsArray(obj("name" -> s"svm_$name", "aggregate" -> "aggr0",
        "mgmtAddress" -> addresses(1), "dataAddress" -> addresses(2)))))
    Seeded(name, weId, aws)
  }

  /**
   * Sends the values a discovery entry shows for the seeded stack, with the cluster credentials
   * used at seeding. A 202 means recovery was accepted.
   */
  def recover(session: Session, vsa: Seeded): Reply = session.post("/discovery/recover", obj("name" -> vsa.name,
    "workingEnvironmentPublicId" -> vsa.weId, "consumerPublicId" -> tenant, "region" -> region, "vpcId" -> vsa("vpcId"),
    "stackId" -> vsa("stackId"), "clusterAddress" -> vsa("clusterManagementAddress"),
    "clusterCredentials" -> obj("userName" -> "admin", "password" -> clusterPassword)))

  /**
   * A fresh VSA, for tests that stop, start or delete it and so cannot use the shared one.
   */
  def seedAndRecover(session: Session): Seeded = {
    val vsa = seed()
    assertEquals(202, recover(session, vsa).status)
    vsa
  }

  /** One VSA shared by the tests that only look at it */
  lazy val deployed: Seeded = seedAndRecover(admin)

  /**
   * None when no entry has that publicId. Each listed element must be an object with a publicId
   * field.
   */
  def listed(session: Session, path: String, weId: String): Option[JsObject] =
    array(session.get(path).json).map(_.asJsObject).find(_.fields("publicId") == JsString(weId))

  def vsaId(session: Session, weId: String): String =
    // The lookup uses the local-data listing; .get throws when the working environment is not
    // listed there.
    str(listed(session, "/working_environments/vsa?localDataOnly=true", weId).get, "vsaId")

  /** The audit group of the call, once it has ended */
  def auditGroup(session: Session, reply: Reply): JsObject = {
    // The request id in this reply header is the key under which the call's audit group is kept.
    val requestId = reply.headers("OnCloud-Request-Id")
    val deadline = System.currentTimeMillis() + 5 * 60 * 1000
    // A def, so every use fetches the group again; the loop polls once a second.
    def group = array(session.get(s"/audit/$requestId").json).head.asJsObject
    // Stops waiting once the status leaves "Received" or after five minutes. Past the deadline the
    // group is returned as read, still "Received", and the caller's status assert fails.
    while (str(group, "status") == "Received" && System.currentTimeMillis() < deadline) Thread.sleep(1000)
    group
  }

  def records(group: JsObject): Seq[(String, String)] =
    // Pairs each record's action with its status, in the reverse of the order the reply gives; the
    // rollback test compares positions in this order.
    array(group.fields("records")).map(r => str(r, "actionName") -> str(r, "status")).reverse

  /**
   * The condition is by-name and is re-evaluated on each pass. If it is true at once there is no
   * wait; if it is still false after sixty seconds, the assert fails with the given message.
   */
  def eventually(what: String)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 60 * 1000
    while (!condition) {
      assertTrue(what, System.currentTimeMillis() < deadline)
      Thread.sleep(1000)
    }
  }

  /** A GET as the admin with extra request headers (the master keys of the Direct Connect look-ups) */
  def adminGet(path: String, headers: Seq[(String, String)]): String = {
    // The path doubles as the failure message. The raw body is returned for the caller to parse.
    val reply = admin.call("GET", path, None, headers: _*)
    assertEquals(path, 200, reply.status)
    reply.body
  }

  /**
   * The VPC and subnet are taken from a seeded VSA. Capacity size is a JsNumber so that it stays
   * numeric, and requiresLicense is the JSON false.
   */
  def createRequest(name: String, vpc: Seeded): JsObject = obj("name" -> name, "svmUserName" -> "admin", "svmPassword" -> clusterPassword,
    "vpcId" -> vpc("vpcId"), "subnetId" -> vpc("subnetId"), "description" -> "d", "region" -> region, "consumerId" -> tenant,
    "cloudType" -> obj("instanceType" -> "m3.xlarge", "capacityLimit" -> obj("size" -> JsNumber(2), "unit" -> "TB"), "requiresLicense" -> JsFalse))
}

class VsaIT {
  import VsaIT._

  @Test
  def discoveryAndRecovery(): Unit = {
    // Seeds its own VSA, because it checks the discovery list before recovery and after it.
    val session = admin
    val vsa = seed()
    // Before recovery the seeded stack shows up in discovery for the region.
    val found = array(session.get(s"/discovery?region=$region").json).find(_.asJsObject.fields("workingEnvironmentPublicId") == JsString(vsa.weId))
    assertEquals(Some(vsa("stackId")), found.map(str(_, "stackId")))
    assertEquals(vsa("clusterManagementAddress"), str(found.get, "clusterAddress"))
    assertEquals(202, recover(session, vsa).status)
    assertEquals("AVAILABLE", str(listed(session, "/working_environments/vsa?localDataOnly=true", vsa.weId).get, "status"))
    // Once recovered, the working environment is no longer offered by discovery.
    assertFalse(session.get(s"/discovery?region=$region").body.contains(vsa.weId))
  }

  @Test
  def workingEnvironmentLists(): Unit = {
    val session = admin
    val vsa = deployed
    val entry = listed(session, "/working_environments/vsa", vsa.weId).get
    assertEquals("running", str(entry, "instanceState"))
    assertEquals(JsNumber(1), entry.fields("instancesCount"))
    // The general list must hold an entry equal, field by field, to the VSA-specific one.
    assertEquals(Some(entry), listed(session, "/working_environments", vsa.weId))
    val cost = session.get(s"/working_environments/vsa/${vsa.weId}/cost")
    assertEquals(200, cost.status)
    assertTrue(cost.body, cost.field("storage").asJsObject.fields.contains("ebsSize"))
    assertEquals(JsArray(), session.get(s"/working_environments/vsa/${vsa.weId}/active_actions").json)
  }

  @Test
  def instanceDetails(): Unit = {
    val session = admin
    val vsa = deployed
    assertTrue(array(session.get("/vsa/regions").json).contains(JsString(region)))
    // The expected sizes are fixed: five cloud type options and three disk sizes.
    assertEquals(5, array(session.get("/vsa/cloud_type_options").json).size)
    assertEquals(3, array(session.get("/vsa/disk_sizes").json).size)
    val id = vsaId(session, vsa.weId)
    val details = session.get(s"/vsa/$id")
    assertEquals(vsa.name, str(details.json, "clusterName"))
    assertEquals(vsa("instanceId"), str(details.json, "instanceId"))
    assertEquals("123456789012", str(details.json, "accountId"))
    assertEquals("running", str(session.get(s"/vsa/$id/state").json, "state"))
  }

  @Test
  def stopWithAndWithoutSnapshotsStartAndSetPassword(): Unit = {
    val session = admin
    val vsa = seedAndRecover(session)
    val id = vsaId(session, vsa.weId)
    // Seeds its own VSA, since it stops, restarts and changes the password.
    val stop = session.post(s"/vsa/$id/stop?take_snapshots=true")
    assertEquals(202, stop.status)
    val stopped = auditGroup(session, stop)
    assertEquals("Success", str(stopped, "status"))
    val done = records(stopped)
    // A stop with take_snapshots=true must log exactly two successful snapshot records.
    assertEquals(2, done.count(_ == ("Create Snapshot", "Success")))
    assertTrue(done.toString, done.contains(("Get System Log", "Success")))
    assertEquals("stopped", str(session.get(s"/vsa/$id/state").json, "state"))
    assertEquals(202, session.post(s"/vsa/$id/start").status)
    // Start only answers 202, so the state is polled until "running".
    eventually("started")(str(session.get(s"/vsa/$id/state").json, "state") == "running")
    val password = session.put(s"/vsa/$id/set_password", obj("password" -> "Changed12"))
    assertEquals(204, password.status)
    assertEquals("Success", str(auditGroup(session, password), "status"))
    // auditGroup waits for this stop to end; its 202 is not checked separately.
    val plainStop = auditGroup(session, session.post(s"/vsa/$id/stop?take_snapshots=false"))
    assertEquals("Success", str(plainStop, "status"))
    assertFalse(records(plainStop).exists(_._1 == "Create Snapshot"))
  }

  @Test
  def awsLookups(): Unit = {
    val session = admin
    val vsa = deployed
    assertTrue(array(session.get("/aws/regions").json).contains(JsString(region)))
    val vpc = array(session.get(s"/aws/vpcs?region=$region").json).find(v => str(v, "vpcId") == vsa("vpcId")).get.asJsObject
    assertTrue(array(vpc.fields("subnets")).exists(s => str(s, "subnetId") == vsa("subnetId")))
    assertTrue(array(vpc.fields("securityGroups")).exists(g => str(g, "securityGroupId") == vsa("securityGroupId")))
    assertEquals(vsa("vpcId"), str(session.get(s"/aws/vpcs/${vsa("vpcId")}?region=$region&working_environment_id=${vsa.weId}").json, "vpcId"))
    assertTrue(array(session.get(s"/aws/instances?vpc_id=${vsa("vpcId")}").json).exists(i => str(i, "id") == vsa("instanceId")))
    // A Direct Connect connection is created for the shared account so the look-ups below have one
    // to find.
    val connection = str(control("aws/connections", obj("accessKey" -> accessKey, "region" -> region)), "connectionId")
    // These master keys go as request headers through adminGet, not in the body.
    val keys = Seq("masterAwsAccessKey" -> accessKey, "masterAwsSecretKey" -> "secret")
    val connections = array(adminGet(s"/aws/direct_connects?region=$region", keys).parseJson)
    assertTrue(connections.toString, connections.exists(c => str(c, "connectionId") == connection))
    assertEquals(connection, str(adminGet(s"/aws/direct_connects/$connection?region=$region", keys).parseJson, "connectionId"))
    val keyName = unique("key")
    control("aws/keypairs", obj("accessKey" -> accessKey, "region" -> region, "keyName" -> keyName))
    // Each key pair must be listed as an object whose only field is its name.
    assertTrue(array(session.get(s"/aws/key_pairs?region=$region").json).contains(obj("name" -> keyName)))
    // Off an EC2 instance the program has no identity data, so no placement
    assertEquals("null", session.get("/aws/occm_instance_placement").body)
  }

  @Test
  def healthCheckOfWorkingEnvironmentAdmin(): Unit = {
    val session = admin
    val vsa = deployed
    val (userId, user) = weAdmin(session)
    // The new user is given the shared account's keys, so the health check reaches the same AWS
    // account.
    withKeys(user)
    // Before the grant, the working-environment admin cannot see the VSA.
    assertEquals(None, listed(user, "/working_environments/vsa", vsa.weId))
    assertEquals(204, session.post(s"/users/$userId/grant", obj("addWorkingEnvironments" -> JsArray(JsString(vsa.weId)),
      "removeWorkingEnvironments" -> JsArray())).status)
    assertTrue(listed(user, "/working_environments/vsa", vsa.weId).isDefined)
    val health = array(user.get("/health_check").json).map(_.asJsObject)
    // fields.get is used because not every health row has a workingEnvironmentName.
    val row = health.find(_.fields.get("workingEnvironmentName").contains(JsString(vsa.name)))
    assertEquals(Some("Connected"), row.map(str(_, "clusterStatus")))
    assertTrue(health.exists(h => h.fields.get("region").contains(JsString(region)) && str(h, "ec2Status") == "Connect Success"))
  }

  @Test
  def createWithoutSubscriptionIsRefused(): Unit = {
    // Uses Api.admin directly, since creating a user needs no AWS keys.
    val (_, user) = weAdmin(Api.admin)
    // A fresh account that is never subscribed. The shared account is subscribed in the licence
    // test, and test order is not fixed.
    val key = awsAccount()
    withKeys(user, key)
    // a VPC and subnet of the unsubscribed account
    val other = unique("vsa")
    // The empty weId is never sent; this Seeded is only used to read vpcId and subnetId.
    val vpc = Seeded(other, "", control("aws/vsa", obj("accessKey" -> key, "region" -> region, "workingEnvironmentName" -> other, "workingEnvironmentId" -> other)))
    val name = unique("vsa")
    val reply = user.post("/working_environments/vsa", createRequest(name, vpc))
    assertEquals(400, reply.status)
    assertTrue(reply.body, str(reply.json, "failureInfo").contains("subscribe"))
    // A refused create stores no working environment under the requested name.
    assertEquals(None, array(Api.admin.get("/working_environments/vsa?localDataOnly=true").json).find(w => str(w, "name") == name))
  }

  @Test
  def createRunsToLicenceRefusalAndRollsBack(): Unit = {
    val session = admin
    val vpc = deployed
    // Subscribes the shared account, so the create gets past the subscription check and fails
    // later, at the licence.
    control("aws/subscribe", obj("accessKey" -> accessKey))
    val name = unique("vsa")
    val reply = session.post("/working_environments/vsa", createRequest(name, vpc))
    assertEquals(reply.body, 202, reply.status)
    val weId = str(reply.json, "publicId")
    val group = auditGroup(session, reply)
    assertEquals("Failed", str(group, "status"))
    val done = records(group)
    // the simplicator clients' own records are in the call's audit group
    assertTrue(done.toString, done.contains(("Allowed To Run Instance", "Success")) && done.contains(("Create Stack", "Success")))
    assertTrue(done.toString, done.contains(("Create Cluster", "Success")) && done.contains(("Add License", "Failed")))
    // In the reversed record order, the stack deletion comes after the rollback starts.
    assertTrue(done.toString, done.indexOf(("Delete Stack", "Success")) > done.indexOf(("Rollback Initiated", "Success")))
    assertEquals("FAILED", str(listed(session, "/working_environments/vsa?localDataOnly=true", weId).get, "status"))
    // Terminated instances with the name may remain listed; any other state fails the test.
    assertFalse(array(session.get(s"/aws/instances?vpc_id=${vpc("vpcId")}").json).exists(i => str(i, "name") == name && str(i, "state") != "terminated"))
    // Deletes the failed working environment, so the test leaves no record behind.
    assertEquals(202, session.delete(s"/working_environments/vsa/$weId").status)
    assertEquals(None, listed(session, "/working_environments/vsa?localDataOnly=true", weId))
  }

  @Test
  def deleteNeedsPermission(): Unit = {
    val session = admin
    // Seeds its own VSA, since the test deletes it.
    val vsa = seedAndRecover(session)
    val (_, user) = weAdmin(session)
    // A working-environment admin who has not been granted this VSA is refused the delete.
    assertEquals(403, user.delete(s"/working_environments/vsa/${vsa.weId}").status)
    val delete = session.delete(s"/working_environments/vsa/${vsa.weId}")
    assertEquals(202, delete.status)
    val group = auditGroup(session, delete)
    assertEquals("Success", str(group, "status"))
    assertTrue(records(group).contains(("Delete Stack", "Success")))
    assertEquals(None, listed(session, "/working_environments/vsa?localDataOnly=true", vsa.weId))
    assertFalse(session.get(s"/discovery?region=$region").body.contains(vsa.weId))
  }
}
