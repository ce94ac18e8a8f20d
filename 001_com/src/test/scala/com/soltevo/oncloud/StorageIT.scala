/*
 * Integration tests for storage. Each test seeds a VSA through control calls for the cloud and
 * cluster sides, brings it in with POST /discovery/recover, and then drives the aggregate, volume,
 * quote, capacity, snapshot-policy and tenant endpoints. Jobs answer 202 and are followed in one
 * of two ways: by polling lists with eventually, or by waiting in ended until the request's audit
 * group leaves Received. The companion object holds the shared helpers, one lazily registered
 * account and a lazily seeded quoteVsa shared by the quote-rule tests. withConfig changes a
 * server-wide config value for the length of one body and restores it afterwards.
 */
package com.soltevo.oncloud

import java.net.{HttpURLConnection, URL}

import com.soltevo.oncloud.Api._
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.io.Source

/**
 * Aggregates, volumes, capacity recommendations, snapshot policies and the tenants' extended view,
 * on a deployed VSA seeded in the stand-ins and brought in by the recovery job; then the capacity
 * rules they rest on.
 */
object StorageIT {

  /**
   * The region used for every seeded VSA and for the FAS connection.
   */
  val region = "us-east-1"

  // One AWS account for every VSA of these tests: the admin works with its keys
  lazy val accessKey: String = {
    val key = unique("AKIASTORAGE")
    // As a lazy val, the account is registered on first use and reused by every seedVsa in the
    // JVM; its secret is always secret-<key>, and that same pairing is repeated wherever the keys
    // are sent.
    control("aws/accounts", JsObject("accessKey" -> JsString(key), "secretKey" -> JsString("secret-" + key), "accountId" -> JsString("210987654321")))
    key
  }

  /**
   * Bundles a seeded working environment with its tenant and the admin session used for all its
   * calls; path is the base of its REST resources.
   */
  case class Vsa(id: String, name: String, tenant: String, session: Session) {
    def path: String = s"/working_environments/vsa/$id"
  }

  def text(value: JsValue): String = value.asInstanceOf[JsString].value

  /**
   * Seeds the cloud side with a capacityLimit (a string, default "10"), then a cluster at the
   * returned management address with one SVM on aggr0. It then sets the admin's keys to the shared
   * account, creates a tenant and starts the recovery. Only the 202 is checked, so callers wait
   * for what they need with eventually or ended.
   */
  def seedVsa(capacityLimit: String = "10"): Vsa = {
    val name = unique("st")
    // The same unique name gives the working environment id (with the VsaWorkingEnvironment-
    // prefix), the cluster name and the SVM name svm_<name>.
    val id = "VsaWorkingEnvironment-" + name
    val aws = control("aws/vsa", JsObject("accessKey" -> JsString(accessKey), "region" -> JsString(region),
      "workingEnvironmentName" -> JsString(name), "workingEnvironmentId" -> JsString(id), "capacityLimit" -> JsString(capacityLimit)))
    val address = aws.fields("clusterManagementAddress")
    control("zapi/cluster", JsObject("address" -> address, "clusterName" -> JsString(name), "password" -> JsString("Cluster1!"),
      "svms" -> JsArray(JsObject("name" -> JsString(s"svm_$name"), "aggregate" -> JsString("aggr0"),
        "exportPolicies" -> JsArray(JsString(s"export-svm_$name"))))))
    val admin = Api.admin
    assertEquals(204, admin.put("/auth/current_user/change_keys", JsObject("accessKey" -> JsString(accessKey), "secretKey" -> JsString("secret-" + accessKey))).status)
    val tenant = text(admin.post("/consumers", JsObject("name" -> JsString(unique("tenant")), "description" -> JsString("d"), "costCenter" -> JsString("cc"))).field("publicId"))
    val recover = admin.post("/discovery/recover", JsObject("name" -> JsString(name), "workingEnvironmentPublicId" -> JsString(id),
      "consumerPublicId" -> JsString(tenant), "region" -> JsString(region), "vpcId" -> aws.fields("vpcId"), "stackId" -> aws.fields("stackId"),
      "clusterAddress" -> address, "clusterCredentials" -> JsObject("userName" -> JsString("admin"), "password" -> JsString("Cluster1!"))))
    // The reply body is the assertion message, so a refused recovery shows the server's reason.
    assertEquals(recover.body, 202, recover.status)
    Vsa(id, name, tenant, admin)
  }

  /**
   * Evaluates the by-name block, then re-evaluates it once a second until it yields Some or 120 s
   * have passed since the start, which is about 120 tries. An exception thrown by the block is not
   * retried and ends the wait at once. A None at the deadline throws an AssertionError naming
   * what.
   */
  def eventually[T](what: String)(value: => Option[T]): T = {
    val end = System.currentTimeMillis() + 120000
    var result = value
    while (result.isEmpty && System.currentTimeMillis() < end) {
      Thread.sleep(1000)
      result = value
    }
    result.getOrElse(throw new AssertionError(s"not reached: $what"))
  }

  // The audit group of a call, once the job has ended
  def ended(session: Session, reply: Reply): JsObject = {
    // Only a 202 reply has started a job; for any other reply the body becomes the failure
    // message.
    assertEquals(reply.body, 202, reply.status)
    val requestId = reply.headers("OnCloud-Request-Id")
    // While the job runs, the audit list can be empty or still show Received; headOption and the
    // filter turn both cases into None, so eventually keeps polling.
    eventually(s"end of $requestId")(session.get(s"/audit/$requestId").json.asInstanceOf[JsArray].elements.headOption.map(_.asJsObject).filter(_.fields("status") != JsString("Received")))
  }

  def aggregates(vsa: Vsa): Map[String, JsObject] =
    // Keys the aggregates by name; if a name appeared twice, toMap would keep the later entry.
    vsa.session.get(vsa.path + "/aggregates").json.asInstanceOf[JsArray].elements.map(_.asJsObject).map(a => text(a.fields("name")) -> a).toMap

  /**
   * Reads one array field of an aggregate, such as disks, ebsVolumes or volumes, as objects.
   */
  def list(aggregate: JsObject, field: String): Vector[JsObject] = aggregate.fields(field).asInstanceOf[JsArray].elements.map(_.asJsObject)

  def volumes(vsa: Vsa): Map[String, JsObject] =
    vsa.session.get(s"/volumes?working_environment_id=${vsa.id}").json.asInstanceOf[JsArray].elements.map(_.asJsObject).map(v => text(v.fields("name")) -> v).toMap

  /**
   * Starts an aggregate job with the given number of disks of sizeGb GB each, and returns the raw
   * reply so the caller can check 202 or follow the job with ended.
   */
  def createAggregate(vsa: Vsa, name: String, disks: Int, sizeGb: Int = 100): Reply =
    vsa.session.post(vsa.path + "/aggregates", JsObject("name" -> JsString(name), "numberOfDisks" -> JsNumber(disks),
      "diskSize" -> JsObject("size" -> JsNumber(sizeGb), "unit" -> JsString("GB"))))

  def aggregateReady(vsa: Vsa, name: String, disks: Int): JsObject =
    // Ready means the aggregate lists that many disks and also that many EBS volumes, so both the
    // cluster view and the cloud view have caught up.
    eventually(s"aggregate $name with $disks disks")(aggregates(vsa).get(name).filter(a => list(a, "disks").size == disks && list(a, "ebsVolumes").size == disks))

  def volume(name: String, sizeGb: Int, fields: (String, JsValue)*): JsObject =
    // Extra fields are added after name and sizeGb; because this is a Map, an extra field with
    // either key replaces it.
    JsObject(Map("name" -> JsString(name), "sizeGb" -> JsNumber(sizeGb)) ++ fields)

  // A VSA with an empty aggregate data1 of 2 x 100 GB, for the quotes
  lazy val quoteVsa: Vsa = {
    // Seeded once, by the first quote-rule test that touches it, and then shared; those tests rely
    // on data1 staying empty, which is why a refused create checks that no volume v was left
    // behind.
    val vsa = seedVsa()
    assertEquals(202, createAggregate(vsa, "data1", 2).status)
    aggregateReady(vsa, "data1", 2)
    vsa
  }
}

class StorageIT {

  import StorageIT._

  @Test
  def aggregateJobs(): Unit = {
    val vsa = seedVsa()
    // two creations at once get distinct devices from the capacity state
    assertEquals(202, createAggregate(vsa, "data1", 1).status)
    assertEquals(202, createAggregate(vsa, "data2", 1).status)
    // Both jobs are awaited, and data1 is read last, so its disk and EBS entries are the ones
    // compared below.
    aggregateReady(vsa, "data2", 1)
    val data1 = aggregateReady(vsa, "data1", 1)
    // The disk's device with /dev/ in front must equal the EBS attachment device: a disk device d
    // pairs with /dev/d.
    assertEquals(JsString("/dev/" + text(list(data1, "disks").head.fields("device"))), list(data1, "ebsVolumes").head.fields("device"))
    // Adding one disk runs as a job; ended waits for its audit group, and data1 then has 2 disks.
    assertEquals("Success", text(ended(vsa.session, vsa.session.post(vsa.path + "/aggregates/data1/disks", JsObject("numberOfDisks" -> JsNumber(1)))).fields("status")))
    assertEquals(2, list(aggregates(vsa)("data1"), "disks").size)
    val quote = vsa.session.post(vsa.path + "/aggregates/data1/create_volume_quote", volume("vol1", 10))
    // A 10 GB volume fits on data1 without new disks: the quote answers 409 carrying the plan
    // (numOfDisks 0) rather than an error.
    assertEquals(409, quote.status)
    assertEquals(JsNumber(0), quote.field("numOfDisks"))
    assertEquals(202, vsa.session.post(vsa.path + "/aggregates/data1/volumes", volume("vol1", 10, "approvedAllocation" -> JsTrue)).status)
    eventually("vol1 on data1")(Some(list(aggregates(vsa)("data1"), "volumes")).filter(_.exists(_.fields("name") == JsString("vol1"))))
    // data2 never got a volume, so deleting it succeeds and only data1 is left.
    assertEquals("Success", text(ended(vsa.session, vsa.session.delete(vsa.path + "/aggregates/data2")).fields("status")))
    assertEquals(Set("data1"), aggregates(vsa).keySet)
  }

  @Test
  def volumeJobs(): Unit = {
    val vsa = seedVsa()
    val quote = vsa.session.post(vsa.path + "/create_volume_quote", volume("big", 600))
    // With no data aggregate on the VSA yet, a 600 GB volume is planned on a new aggregate aggr2
    // with 2 disks.
    assertEquals(409, quote.status)
    assertEquals((JsTrue, JsString("aggr2"), JsNumber(2)), (quote.field("newAggregate"), quote.field("aggregateName"), quote.field("numOfDisks")))
    // The create repeats the quoted aggregate name and approves up to that many disks; it also
    // asks for a custom export policy built from a CIDR and for deduplication.
    val create = vsa.session.post(s"/volumes/${vsa.id}", volume("big", 600, "approvedAllocation" -> JsTrue, "aggregateName" -> JsString("aggr2"),
      "maxNumOf1TbDisksApprovedToAdd" -> JsNumber(2), "exportPolicy" -> JsString("custom"), "customExportPolicy" -> JsString("10.1.0.0/24"),
      "enableDeduplication" -> JsTrue))
    assertEquals("Success", text(ended(vsa.session, create).fields("status")))
    assertEquals(JsNumber(600), volumes(vsa)("big").fields("size").asJsObject.fields("size"))
    assertEquals(2, list(aggregates(vsa)("aggr2"), "disks").size)
    // A second volume named big is refused with 400 straight away, without starting a job.
    assertEquals(400, vsa.session.post(s"/volumes/${vsa.id}", volume("big", 10, "approvedAllocation" -> JsTrue, "aggregateName" -> JsString("aggr2"))).status)
    // The clone answers 200 and lists big as its parent; the copy's delete is a 202 job, awaited
    // by polling the volume list.
    assertEquals(200, vsa.session.post("/volumes/big/clone", JsObject("workingEnvironmentId" -> JsString(vsa.id), "volumeName" -> JsString("copy"))).status)
    assertEquals(JsString("big"), volumes(vsa)("copy").fields("parentVolumeName"))
    assertEquals(202, vsa.session.delete(s"/volumes/${vsa.id}/copy").status)
    eventually("copy deleted")(Some(volumes(vsa)).filterNot(_.contains("copy")))
  }

  @Test
  def capacityRecommendations(): Unit = {
    val vsa = seedVsa()
    assertEquals(202, createAggregate(vsa, "unused", 1).status)
    aggregateReady(vsa, "unused", 1)
    // Both endpoints answer an object keyed by the working environment id; each action is reduced
    // to its type and its aggregateName.
    def actions(path: String) = vsa.session.get(path).field(vsa.id).asInstanceOf[JsArray].elements.map(_.asJsObject)
      .map(a => (text(a.fields("actionType")), a.fields("parameters").asJsObject.fields("aggregateName")))
    // The empty aggregate unused is the only recommendation, and it is shown the same way per
    // working environment and per tenant.
    assertEquals(Vector(("ShouldBeRemoved", JsString("unused"))), actions(s"/capacity_actions/working_environment/${vsa.id}"))
    assertEquals(Vector(("ShouldBeRemoved", JsString("unused"))), actions(s"/capacity_actions/consumer/${vsa.tenant}"))
  }

  @Test
  def snapshotPolicies(): Unit = {
    val vsa = seedVsa()
    def names(reply: Reply) = reply.json.asInstanceOf[JsArray].elements.map(p => text(p.asJsObject.fields("name")))
    assertEquals(Vector("default", "default-1weekly"), names(vsa.session.get(s"/storage/new-snapshot-policies?workingEnvironmentId=${vsa.id}")))
    // none is offered only in the unscoped list; scoping by working environment drops it.
    assertEquals(Vector("default", "default-1weekly", "none"), names(vsa.session.get("/storage/new-snapshot-policies")))
    val cluster = unique("fas")
    // A separate cluster for a FAS connection, whose scoped policy list must match the VSA's.
    control("zapi/cluster", JsObject("address" -> JsString("127.3.0.9"), "clusterName" -> JsString(cluster), "password" -> JsString("Fas1!")))
    val connection = vsa.session.post("/fas_connections", JsObject("name" -> JsString(cluster), "region" -> JsString(region), "description" -> JsString("d"),
      "directConnectionId" -> JsString("dxcon-storage"), "networkSwitchAddress" -> JsString("127.4.0.9"), "networkSwitchUserName" -> JsString("admin"),
      "networkSwitchPassword" -> JsString("x"), "clusterAddress" -> JsString("127.3.0.9"), "clusterUserName" -> JsString("admin"),
      "clusterPassword" -> JsString("Fas1!"), "awsMasterAccountAccessKey" -> JsString(accessKey), "awsMasterAccountSecretKey" -> JsString("secret-" + accessKey),
      "vlanRange" -> JsString("100-200"), "cidr" -> JsString("10.10.0.0/16"), "clusterPorts" -> JsArray(JsObject("name" -> JsString("e0a"), "node" -> JsString(s"$cluster-01")))))
    assertEquals(connection.body, 200, connection.status)
    assertEquals(Vector("default", "default-1weekly"), names(vsa.session.get(s"/storage/new-snapshot-policies?fasConnectionId=${text(connection.field("publicId"))}")))
    assertEquals(200, vsa.session.delete(s"/fas_connections/${text(connection.field("publicId"))}").status)
  }

  @Test
  def tenantsWithUsedCapacity(): Unit = {
    val vsa = seedVsa()
    // the SVM's root volume of 1 GB
    val one = vsa.session.get(s"/consumers/${vsa.tenant}/extended")
    assertEquals(JsNumber(1), one.field("totalReservedSize").asJsObject.fields("size"))
    // One recovered VSA counts once, and the list of all tenants carries the same
    // totalReservedSize for this tenant.
    assertEquals(JsNumber(1), one.field("workingEnvironmentsCount"))
    val all = vsa.session.get("/consumers/extended").json.asInstanceOf[JsArray].elements.map(_.asJsObject)
    assertEquals(one.field("totalReservedSize"), all.find(_.fields("publicId") == JsString(vsa.tenant)).get.fields("totalReservedSize"))
  }

  // ---- the rules the jobs rest on

  def quote(request: JsObject): (JsValue, JsValue) = {
    // A 409 carries the plan and is reduced to (aggregateName, numOfDisks); any other status is
    // reduced to (status, JsNull), for example (400, null) when nothing fits.
    val reply = quoteVsa.session.post(quoteVsa.path + "/create_volume_quote", request)
    if (reply.status == 409) (reply.field("aggregateName"), reply.field("numOfDisks")) else (JsNumber(reply.status), JsNull)
  }

  /**
   * Reads the current value first, then sets the new one; the finally block puts the old value
   * back even when an assertion inside body fails, since the value is server-wide and quoteVsa is
   * shared.
   */
  def withConfig[T](key: String, value: String)(body: => T): T = {
    val before = quoteVsa.session.get(s"/config/values/$key").field("value")
    assertEquals(200, quoteVsa.session.put(s"/config/values/$key", JsObject("value" -> JsString(value))).status)
    try body finally quoteVsa.session.put(s"/config/values/$key", JsObject("value" -> before))
  }

  @Test
  def aggregateChooserChoosesByFreeSpaceOverCommitmentAndOverhead(): Unit = {
    // data1: 200 GB, all free; added disks count 90 % of their 100 GB
    assertEquals((JsString("data1"), JsNumber(0)), quote(volume("v", 50)))
    // 199 GB needs one added disk on data1 under the default rules; raising the overhead
    // percentage to 80 makes the same volume need 2.
    assertEquals((JsString("data1"), JsNumber(1)), quote(volume("v", 199)))
    withConfig("ontap_space_overhead_percentage", "80") {
      assertEquals((JsString("data1"), JsNumber(2)), quote(volume("v", 199)))
    }
    withConfig("max_aggr_free_space_percentage", "80") {
      assertEquals((JsString("data1"), JsNumber(1)), quote(volume("v", 50)))
    }
    // With thin provisioning, 350 GB fits on data1's 200 GB without new disks under the default
    // over-commitment; capping over-commitment at 100 makes it need 2.
    assertEquals((JsString("data1"), JsNumber(0)), quote(volume("v", 350, "enableThinProvisioning" -> JsTrue)))
    withConfig("max_aggr_over_commitment_capacity_percentage", "100") {
      assertEquals((JsString("data1"), JsNumber(2)), quote(volume("v", 350, "enableThinProvisioning" -> JsTrue)))
    }
    // neither data1 nor a new aggregate of 4 disks can hold it
    assertEquals((JsNumber(400), JsNull), quote(volume("v", 5000)))
  }

  @Test
  def volumeCreateNeedsTheDisksApproved(): Unit = {
    // Creating without approval answers 409 with the same plan a quote gives (1 disk) and creates
    // nothing.
    val create = quoteVsa.session.post(s"/volumes/${quoteVsa.id}", volume("v", 199))
    assertEquals(409, create.status)
    assertEquals(JsNumber(1), create.field("numOfDisks"))
    // Approving while naming data1 but no disks is refused, and so is naming aggr9 with one disk.
    assertEquals(400, quoteVsa.session.post(s"/volumes/${quoteVsa.id}", volume("v", 199, "approvedAllocation" -> JsTrue, "aggregateName" -> JsString("data1"))).status)
    assertEquals(400, quoteVsa.session.post(s"/volumes/${quoteVsa.id}", volume("v", 199, "approvedAllocation" -> JsTrue,
      "aggregateName" -> JsString("aggr9"), "maxNumOf1TbDisksApprovedToAdd" -> JsNumber(1))).status)
    // The quote endpoint itself refuses a request that carries approvedAllocation.
    assertEquals(400, quoteVsa.session.post(quoteVsa.path + "/create_volume_quote", volume("v", 199, "approvedAllocation" -> JsTrue)).status)
    assertFalse(volumes(quoteVsa).contains("v"))
  }

  @Test
  def aggr0AndNonEmptyAggregatesAreNotDeleted(): Unit = {
    val vsa = seedVsa()
    assertEquals(202, createAggregate(vsa, "data1", 1).status)
    aggregateReady(vsa, "data1", 1)
    assertEquals("Success", text(ended(vsa.session, vsa.session.post(vsa.path + "/aggregates/data1/volumes", volume("vol1", 10, "approvedAllocation" -> JsTrue))).fields("status")))
    // aggr0 is refused at once with 400, while data1 with a volume fails inside the job, so its
    // reason is read from the audit group.
    assertEquals(400, vsa.session.delete(vsa.path + "/aggregates/aggr0").status)
    val refused = ended(vsa.session, vsa.session.delete(vsa.path + "/aggregates/data1"))
    assertEquals(JsString("Failed"), refused.fields("status"))
    assertEquals(JsString("Aggregate data1 has volumes and cannot be deleted"), refused.fields("errorMessage"))
    assertEquals(1, list(aggregates(vsa)("data1"), "volumes").size)
  }

  @Test
  def aggregateCreateRules(): Unit = {
    val vsa = seedVsa(capacityLimit = "1")
    // 0 disks and 7 disks are both refused with 400 before any job starts.
    assertEquals(400, createAggregate(vsa, "data1", 0).status)
    assertEquals(400, createAggregate(vsa, "data1", 7).status)
    def failure(reply: Reply): String = {
      val group = ended(vsa.session, reply)
      assertEquals(JsString("Failed"), group.fields("status"))
      text(group.fields("errorMessage"))
    }
    // An upper-case letter in the name fails inside the job with a naming message.
    assertTrue(failure(createAggregate(vsa, "Data1", 1)).startsWith("Aggregate name must"))
    // 3 x 500 GB over the stack's 1 TB
    assertTrue(failure(createAggregate(vsa, "data1", 3, 500)).startsWith("Cannot create aggregate since capacity limit"))
    // the cluster refuses the name of its root aggregate: the EBS volumes made for it are detached and deleted
    val rolledBack = ended(vsa.session, createAggregate(vsa, "aggr0", 2))
    assertEquals(JsString("Aggregate aggr0 already exists"), rolledBack.fields("errorMessage"))
    // The rolled-back group lists its steps as records; count keeps only the successful ones of
    // one action.
    val records = rolledBack.fields("records").asInstanceOf[JsArray].elements.map(_.asJsObject)
    def count(action: String) = records.filter(r => r.fields("actionName") == JsString(action) && r.fields("status") == JsString("Success")).size
    // 2 disks give 2 successful creates, then 2 detaches and 2 deletes of the EBS volumes.
    assertEquals((2, 2, 2), (count("Create Ebs Volume"), count("Detach Ebs Volume"), count("Delete Ebs Volume")))
    assertTrue(aggregates(vsa).isEmpty)
  }
}
