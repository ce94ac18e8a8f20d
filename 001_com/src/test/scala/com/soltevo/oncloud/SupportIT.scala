/*
 * Integration tests for support operations. download and upload open HttpURLConnection directly
 * against base with the admin's session cookie, and the 7z command-line tool inspects the
 * archives. The tests cover the ASUP archive and its send to a receiver, read back through
 * /_control/asup, and a backup whose dump holds a key row that the config API hides. They also
 * cover restoring that backup, a patch upload landing under the run directory, client logs
 * reaching the server log, and a cost update job that reads billing CSVs from the run directory's
 * s3 folder.
 */
package com.soltevo.oncloud

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.time.YearMonth

import com.soltevo.oncloud.Api._
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.collection.JavaConverters._
import scala.sys.process._

/**
 * ASUP, backup, restore, patch, client logs and the cost update through POST /users/{id}/costs.
 */
class SupportIT {

  /**
   * The folder holding the deployments, the server log and the s3 bucket; a relative path resolves
   * against the JVM's working directory.
   */
  val run = new File(sys.props.getOrElse("oncloud.run.dir", "../target/run"))
  /**
   * The URL written into the ASUP configuration; after a send, the test expects received() to have
   * grown by one.
   */
  val receiver = "http://127.0.0.1/asupprod/post/1.0/postAsup"

  def text(value: JsValue): String = value.asInstanceOf[JsString].value

  // The admin's session cookie, for the calls that send or fetch raw bytes
  def sessionCookie(): String = admin.cookie

  /**
   * Fetches with the admin's cookie and a five-minute read timeout, asserts 200, reads the whole
   * body into memory and writes it to a new temp file with the .7z suffix.
   */
  def download(path: String): File = {
    val connection = new URL(base + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestProperty("Cookie", sessionCookie())
    connection.setReadTimeout(5 * 60 * 1000)
    assertEquals(200, connection.getResponseCode)
    val file = File.createTempFile("support", ".7z")
    Files.write(file.toPath, IOUtils.toByteArray(connection.getInputStream))
    file
  }

  /**
   * Builds a multipart/form-data body by hand: each plain field as its own part, then the file as
   * the part named part, then the closing boundary ending in --. The boundary takes
   * System.nanoTime. Only the status code is returned; the reply body is never read.
   */
  def upload(path: String, fields: Seq[(String, String)], part: String, file: File, headers: (String, String)*): Int = {
    val boundary = "----support" + System.nanoTime
    val connection = new URL(base + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setReadTimeout(5 * 60 * 1000)
    connection.setRequestProperty("Cookie", sessionCookie())
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Content-Type", s"multipart/form-data; boundary=$boundary")
    // setRequestProperty replaces an existing value, so an extra header with the same name
    // overrides the defaults above.
    headers.foreach { case (k, v) => connection.setRequestProperty(k, v) }
    val out = connection.getOutputStream
    fields.foreach { case (k, v) => out.write(s"""--$boundary\r\nContent-Disposition: form-data; name="$k"\r\n\r\n$v\r\n""".getBytes("UTF-8")) }
    out.write(s"""--$boundary\r\nContent-Disposition: form-data; name="$part"; filename="${file.getName}"\r\nContent-Type: application/octet-stream\r\n\r\n""".getBytes("UTF-8"))
    out.write(Files.readAllBytes(file.toPath))
    out.write(s"\r\n--$boundary--\r\n".getBytes("UTF-8"))
    // getResponseCode completes the request and returns its status.
    connection.getResponseCode
  }

  // The names in a 7z archive, and one file's text, through Debian's 7z
  def archived(archive: File): String = Seq("7z", "l", "-slt", archive.getPath).!!
  /**
   * e -so writes the named entry to standard output, which !! returns as a string; !! throws if 7z
   * exits with a non-zero code.
   */
  def extracted(archive: File, name: String): String = Seq("7z", "e", "-so", archive.getPath, name).!!

  /**
   * Every ASUP the receiver has recorded, as a JSON array; tests compare its size before and after
   * a send.
   */
  def received(): Vector[JsValue] = {
    val source = scala.io.Source.fromURL("http://127.0.0.1/_control/asup")
    try source.mkString.parseJson.asInstanceOf[JsArray].elements finally source.close()
  }

  // The stored ASUP configuration with the receiver stand-in as its URL (the schedule kept as stored)
  def pointAsupAtReceiver(admin: Session): JsObject = {
    val stored = admin.get("/system/asup/configuration").json.asJsObject
    // Keeps every stored field but overrides url and site; the returned object is exactly what a
    // GET must answer afterwards.
    val changed = JsObject(stored.fields + ("url" -> JsString(receiver)) + ("site" -> JsString("lab")))
    assertEquals(200, admin.put("/system/asup/configuration", changed).status)
    changed
  }

  @Test
  def asupDownloadHoldsDumpHeaderIdentityAndLogs(): Unit = {
    val listing = archived(download("/system/asup"))
    // 7z l -slt prints one "Path = name" line for each entry, so a substring check finds each
    // expected file.
    Seq("Path = backup.sql", "Path = X-HEADER-DATA", "Path = identity-data-nps-cluster.json", "Path = logs/server.log")
      .foreach(name => assertTrue(name, listing.contains(name)))
  }

  @Test
  def asupConfigurationIsStoredAndSendReachesTheReceiver(): Unit = {
    val admin = Api.admin
    val config = pointAsupAtReceiver(admin)
    assertEquals(config, admin.get("/system/asup/configuration").json)
    // Counting before the send means ASUPs recorded by earlier tests do not matter.
    val before = received().size
    assertEquals(200, admin.post("/system/asup").status)
    val all = received()
    assertEquals(before + 1, all.size)
    val headers = all.last.asJsObject.fields("headers").asJsObject.fields
    // The system-id header of the send must match the one from /config/about, and its subject must
    // mark the send as USER_TRIGGERED.
    assertEquals(admin.get("/config/about").field("systemId"), headers("X-Netapp-asup-system-id"))
    assertTrue(text(headers("X-Netapp-asup-subject")).contains("USER_TRIGGERED"))
  }

  @Test
  def backupHoldsTheDumpAndTheKeyRowOnlyInTheArchive(): Unit = {
    val backup = download("/system/backup")
    assertTrue(archived(backup).contains("Path = backup.sql"))
    // The dump inside the archive contains the asup_file_key row, while the config API answers 404
    // for that key.
    assertTrue(extracted(backup, "backup.sql").contains("'asup_file_key'"))
    assertEquals(404, Api.admin.get("/config/values/asup_file_key").status)
  }

  @Test
  def restoreBringsBackADeletedRowAndKeepsTheCurrentUser(): Unit = {
    val admin = Api.admin
    val extension = admin.post("/extensions", JsObject("name" -> JsString(unique("kept")), "url" -> JsString("http://example.org/k"), "description" -> JsString("d")))
    val id = text(extension.field("publicId"))
    val backup = download("/system/backup")
    assertEquals(204, admin.delete(s"/extensions/$id").status)
    // The backup was taken before the delete, so restoring it brings the extension back; a new
    // admin session afterwards still signs in as the same email.
    assertEquals(200, upload("/system/restore", Nil, "backup", backup, "filename" -> "backup.7z"))
    assertTrue(admin.get("/extensions").body.contains(id))
    assertEquals(JsString(adminEmail), Api.admin.get("/auth/current_user").field("email"))
    // the server still loads classes it had not used before the restore (its temp folder is intact)
    assertEquals(200, admin.post("/system/client-logs", JsArray(JsObject("level" -> JsString("info"), "time" -> JsString("t"), "message" -> JsString("after restore")))).status)
  }

  @Test
  def patchLandsInTheDeploymentsFolder(): Unit = {
    val name = unique("patch") + ".txt"
    val patch = File.createTempFile("patch", ".txt")
    Files.write(patch.toPath, "patch".getBytes("UTF-8"))
    // The patch answers 204 and is written under the run directory's deployments folder with the
    // given filename; the test deletes that file afterwards.
    assertEquals(204, upload("/system/patch", Seq("filename" -> name), "patch", patch))
    val deployed = new File(run, "wildfly-26.1.3.Final/standalone/deployments/" + name)
    assertEquals("patch", new String(Files.readAllBytes(deployed.toPath), "UTF-8"))
    deployed.delete()
  }

  @Test
  def clientLogsReachTheServerLog(): Unit = {
    val message = unique("client-message-")
    assertEquals(200, Api.admin.post("/system/client-logs", JsArray(JsObject("level" -> JsString("error"), "time" -> JsString("now"), "message" -> JsString(message)))).status)
    val log = new String(Files.readAllBytes(new File(run, "wildfly-26.1.3.Final/standalone/log/server.log").toPath), "UTF-8")
    // The whole log is scanned for a line with the [client] marker, the message and the email of
    // the user who sent it.
    assertTrue(log.split("\n").exists(l => l.contains("[client]") && l.contains(message) && l.contains(adminEmail)))
  }

  // billing CSVs of the user's bucket are fetched; a month already SUCCESS is not fetched again
  // unless it is the latest one
  @Test
  def costUpdateFetchesBillingFilesAndSkipsEarlierMonthsDone(): Unit = {
    val admin = Api.admin
    val accessKey = unique("AKIACOST")
    control("aws/accounts", JsObject("accessKey" -> JsString(accessKey), "secretKey" -> JsString("s"), "accountId" -> JsString("210987654321")))
    val tenant = text(admin.post("/consumers", JsObject("name" -> JsString(unique("costs")), "description" -> JsString("d"), "costCenter" -> JsString("cc"))).field("publicId"))
    // a VSA deployed earlier, seeded in the stand-ins and brought in by the recovery job, that the costs name
    val name = unique("costvsa")
    val we = "VsaWorkingEnvironment-" + name
    val aws = control("aws/vsa", JsObject("accessKey" -> JsString(accessKey), "region" -> JsString("us-east-1"), "workingEnvironmentName" -> JsString(name), "workingEnvironmentId" -> JsString(we))).fields
    // The third, fourth and second of these addresses become the intercluster, SVM data and SVM
    // management addresses of the seeded cluster.
    val addresses = aws("clusterManagementAddresses").asInstanceOf[JsArray].elements
    control("zapi/cluster", JsObject("address" -> aws("clusterManagementAddress"), "clusterName" -> JsString(name), "userName" -> JsString("admin"),
      "password" -> JsString("Passw0rd1"), "accountId" -> JsString("210987654321"), "nodeAddress" -> aws("nodeManagementAddresses").asInstanceOf[JsArray].elements.head,
      "interclusterAddress" -> addresses(3), "svms" -> JsArray(JsObject("name" -> JsString("svm_" + name), "aggregate" -> JsString("aggr0"), "mgmtAddress" -> addresses(1), "dataAddress" -> addresses(2)))))
    assertEquals(204, admin.put("/auth/current_user/change_keys", JsObject("accessKey" -> JsString(accessKey), "secretKey" -> JsString("s"))).status)
    assertEquals(202, admin.post("/discovery/recover", JsObject("name" -> JsString(name), "workingEnvironmentPublicId" -> JsString(we), "consumerPublicId" -> JsString(tenant),
      "region" -> JsString("us-east-1"), "vpcId" -> aws("vpcId"), "stackId" -> aws("stackId"), "clusterAddress" -> aws("clusterManagementAddress"),
      "clusterCredentials" -> JsObject("userName" -> JsString("admin"), "password" -> JsString("Passw0rd1")))).status)
    val user = text(admin.post("/users", JsObject("firstName" -> JsString("Cost"), "lastName" -> JsString("User"), "email" -> JsString(unique("cost") + "@example.com"),
      "roleId" -> JsString("Role-hFtLt2Nw"), "consumerId" -> JsString(tenant), "password" -> JsString("Secret1!"),
      "accessKey" -> JsString(accessKey), "secretKey" -> JsString("s"), "s3Bucket" -> JsString("oncloud-billing"))).field("publicId"))
    // This run's CSV names carry the prefix, so Download S3 Object records for files left by other
    // runs are filtered out below.
    val prefix = (System.nanoTime % 1000000).toString
    // latest is last month and earlier the month before; YearMonth prints as yyyy-MM inside the
    // file name.
    val latest = YearMonth.now.minusMonths(1)
    val earlier = YearMonth.now.minusMonths(2)
    val bucket = new File(run, "s3/oncloud-billing")
    bucket.mkdirs()
    val files = Seq(latest, earlier).map { month =>
      val file = new File(bucket, s"$prefix-aws-cost-allocation-$month.csv")
      // Each file has a title line, a header and three rows tagged with the working environment
      // id, plus one untagged row. Compute 10.25 shows up as computeCost 1025, and storage 1.50 +
      // 0.30 as 180, so amounts compare in hundredths and the untagged 4.00 is not counted.
      Files.write(file.toPath, ("\"report\"\nProductName,UsageType,TotalCost,user:WorkingEnvironmentId\n" +
        s""""Amazon Elastic Compute Cloud","EBS:VolumeUsage","1.50","$we"\n"AWS Data Transfer","DataTransfer-Out-Bytes","0.30","$we"\n""" +
        s""""Amazon Elastic Compute Cloud","BoxUsage:m4.xlarge","10.25","$we"\n"Amazon Simple Storage Service","Requests","4.00",""\n""").getBytes("UTF-8"))
      file
    }
    // Starts one cost update, then polls its audit group every 500 ms up to 60 times, about 30 s,
    // until it leaves Received. If all 60 polls still see Received, find gives None and .get
    // throws. It then requires Success and returns the parameters of the Download S3 Object
    // records that name this run's files.
    def fetchedKeys(): Seq[String] = {
      val update = admin.post(s"/users/$user/costs")
      assertEquals(202, update.status)
      val requestId = update.headers("OnCloud-Request-Id")
      val group = Iterator.continually { Thread.sleep(500); admin.get(s"/audit/$requestId").json.asInstanceOf[JsArray].elements.head.asJsObject.fields }
        .take(60).find(_("status") != JsString("Received")).get
      assertEquals(JsString("Success"), group("status"))
      group("records").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
        .filter(_("actionName") == JsString("Download S3 Object")).map(r => text(r("parameters")))
        .filter(_.contains(s"$prefix-aws-cost-allocation"))
    }
    // The finally block removes both CSVs even when an assertion fails.
    try {
      val first = fetchedKeys()
      assertTrue(first.exists(_.contains(s"-$latest.csv")) && first.exists(_.contains(s"-$earlier.csv")))
      // The costs come back oldest month first, with the same amounts for both months.
      val costs = admin.get(s"/working_environments/vsa/$we/cost").field("costs").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      assertEquals(Seq(earlier, latest).map(m => (JsNumber(m.getMonthValue), JsNumber(1025), JsNumber(180))),
        costs.map(c => (c("month"), c("computeCost").asJsObject.fields("amount"), c("storageCost").asJsObject.fields("amount"))))
      // The second update shows the skip: only the latest month's file is fetched again.
      val second = fetchedKeys()
      assertTrue(second.exists(_.contains(s"-$latest.csv")))
      assertFalse(second.exists(_.contains(s"-$earlier.csv")))
    } finally files.foreach(_.delete())
  }

}
