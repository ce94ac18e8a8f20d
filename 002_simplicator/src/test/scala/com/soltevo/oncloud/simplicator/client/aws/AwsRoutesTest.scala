package com.soltevo.oncloud.simplicator.client.aws

import java.net.{HttpURLConnection, URL}
import java.util.UUID

import com.soltevo.oncloud.simplicator.TestEnv
import com.soltevo.oncloud.simplicator.TestEnv.result
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits.GB
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.io.Source

/**
 * The /aws routes through RestAwsClient, the simplicator Server and the AWS SDK, against the AWS stand-in.
 */
class AwsRoutesTest {

  /**
   * Every call uses this region; the availability zone assertion expects exactly its a, b and c
   * zones.
   */
  val region = "us-east-1"

  /** A control call to the stand-in; answers its JSON */
  def control(path: String, body: JsObject): JsObject = {
    // The URL has no port, so the post goes to port 80 on this host, not to the simplicator's own
    // port.
    val connection = new URL(s"http://localhost/_control/aws/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.getOutputStream.write(body.compactPrint.getBytes("UTF-8"))
    // A status other than 200 fails here, before the reply is read and parsed as a JSON object.
    assertEquals(200, connection.getResponseCode)
    Source.fromInputStream(connection.getInputStream).mkString.parseJson.asJsObject
  }

  def newAccount(accountId: String): AwsCredentials = {
    TestEnv.server
    // "AKIA" plus the first 16 hex digits of a random UUID, uppercased, gives a fresh 20-character
    // key on every call, so two accounts never share a key.
    val credentials = AwsCredentials("AKIA" + UUID.randomUUID().toString.replace("-", "").take(16).toUpperCase, "secret")
    control("accounts", JsObject("accessKey" -> JsString(credentials.accessKey), "secretKey" -> JsString(credentials.secretKey),
      "accountId" -> JsString(accountId)))
    credentials
  }

  def eventually(condition: => Boolean): Unit = {
    // Deadline of 20 seconds; condition is by-name, so it is evaluated afresh on each pass.
    val deadline = System.currentTimeMillis() + 20000
    while (!condition) {
      // Only a condition still false after the deadline fails the test; one true on its first
      // check never sleeps.
      assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
      Thread.sleep(200)
    }
  }

  @Test
  def awsRoutes(): Unit = {
    val aws = TestEnv.aws
    val credentials = newAccount("123456789012")
    assertEquals("123456789012", result(aws.accountId(credentials, region)))
    assertEquals(Seq("us-east-1a", "us-east-1b", "us-east-1c"), result(aws.availabilityZones(credentials, region)))

    // VPC networking
    val vpcId = result(aws.createVpc(credentials, region, CreateVpcRequest("10.1.0.0/16")))
    // The Name tag is added after creation, so the VPC read back must carry the tag as well as the
    // CIDR.
    result(aws.createTags(credentials, region, CreateTagsRequest(Seq(vpcId), Map("Name" -> "routes"))))
    val vpc = result(aws.vpcById(credentials, region, vpcId)).get
    assertEquals(("10.1.0.0/16", Map("Name" -> "routes")), (vpc.cidrBlock, vpc.tags))
    assertEquals(Seq(vpcId), result(aws.vpcs(credentials, region)).map(_.vpcId))
    // The VPC's dhcpOptionsId leads to a set of options that must include a domain-name entry.
    assertTrue(result(aws.dhcpOptions(credentials, region, vpc.dhcpOptionsId)).get.configurations.contains("domain-name"))
    // The account is new, so the only main route table is the one that belongs to this VPC.
    assertEquals(Seq(vpcId), result(aws.routeTables(credentials, region)).filter(_.isMainTable).map(_.vpcId))
    // The subnet is made through the control path, not the client; its id is read from the reply's
    // subnetId field.
    val subnetId = control("subnets", JsObject("accessKey" -> JsString(credentials.accessKey), "region" -> JsString(region),
      "vpcId" -> JsString(vpcId), "cidrBlock" -> JsString("10.1.0.0/24"))).fields("subnetId").convertTo[String](DefaultJsonProtocol.StringJsonFormat)
    // A /24 has 256 addresses and AWS reserves 5 in every subnet, so 256 - 5 = 251 must be
    // reported free.
    assertEquals(251, result(aws.subnet(credentials, region, subnetId)).get.availableIps)
    val groupId = result(aws.createSecurityGroup(credentials, region, CreateSecurityGroupRequest("routes", vpcId, "routes test")))
    // The rule read back for this group must equal the one authorized: tcp 443 to 443 from the VPC
    // range.
    result(aws.authorizeSecurityGroupIngress(credentials, region,
      AuthorizeSecurityGroupRequest(groupId, Seq(IpPermission("tcp", 443, 443, Seq("10.1.0.0/16"))))))
    assertEquals(Seq(IpPermission("tcp", 443, 443, Seq("10.1.0.0/16"))),
      result(aws.securityGroups(credentials, region)).find(_.securityGroupId == groupId).get.ipPermissions)

    // Instances: run, status, stop, start
    control("keypairs", JsObject("accessKey" -> JsString(credentials.accessKey), "region" -> JsString(region), "keyName" -> JsString("routes")))
    // The key pair was seeded through the control path above; runInstance names it as "routes".
    assertEquals(Seq(KeyPair("routes")), result(aws.keyPairs(credentials, region)))
    // The check answers with a result whose failureInfo is set, rather than failing the future.
    assertTrue(result(aws.allowedToRunInstance(credentials, region, AllowedToRunInstanceRequest("m4.xlarge", "ami-1", subnetId))).failureInfo.isDefined)
    val instanceId = result(aws.runInstance(credentials, region, RunInstanceRequest("m4.xlarge", "ami-1", "routes", "hello", subnetId, groupId)))
    // runInstance returns the id at once; the status is polled until it reaches ok.
    eventually(result(aws.instanceStatus(credentials, region, DescribeInstanceStatusRequest(instanceId))).instanceStatus == InstanceStatuses.ok)
    val instance = result(aws.instances(credentials, region, Some(Filter("instance-id", instanceId)))).head
    // The new instance is in the chosen subnet and reports only its root device.
    assertEquals((subnetId, Some(Seq("/dev/xvda"))), (instance.subnetId, instance.devices))
    assertTrue(instance.privateIpAddress.startsWith("127."))
    assertEquals(Seq(instanceId), result(aws.networkInterfaces(credentials, region, Some(Filter("attachment.instance-id", instanceId)))).flatMap(_.instanceId))
    assertEquals(instanceId, result(aws.stopInstance(credentials, region, StopInstanceRequest(instanceId))))
    // Stopping finishes in the background, so the state is polled until stopped.
    eventually(result(aws.instances(credentials, region, Some(Filter("instance-id", instanceId)))).head.state == InstanceStates.stopped)
    assertEquals(instanceId, result(aws.startInstance(credentials, region, StartInstanceRequest(instanceId))))

    // Volumes and snapshots
    val volumeId = result(aws.createEbsVolume(credentials, region, CreateEbsVolumeRequest(Capacity(2, GB), "us-east-1a", VolumeTypes.gp2, encrypted = false)))
    // The volume is usable for attaching only once its state reaches available.
    eventually(result(aws.ebsVolumes(credentials, region, Some(Filter("volume-id", volumeId)))).head.state == VolumeStates.available)
    assertEquals(volumeId, result(aws.attachEbsVolume(credentials, region, AttachEbsVolumeRequest(volumeId, instanceId, "/dev/xvdf"))))
    // The filter returns both the root volume and the new one; a set is compared so their order
    // does not matter.
    assertEquals(Set("/dev/xvda", "/dev/xvdf"), result(aws.ebsVolumes(credentials, region, Some(Filter("attachment.instance-id", instanceId)))).flatMap(_.attachment.map(_.device)).toSet)
    val snapshotId = result(aws.createSnapshot(credentials, region, CreateSnapshotRequest(volumeId)))
    assertEquals(Seq(snapshotId), result(aws.snapshots(credentials, region, DescribeSnapshotsRequest(volumeId))).map(_.snapshotId))
    assertEquals(snapshotId, result(aws.deleteSnapshot(credentials, region, snapshotId)))

    // Stacks
    val template = JsObject(
      "Parameters" -> JsObject("Subnet" -> JsObject("Type" -> JsString("String"))),
      "Resources" -> JsObject("Node" -> JsObject("Type" -> JsString("AWS::EC2::Instance"), "Properties" -> JsObject(
        "ImageId" -> JsString("ami-2"), "InstanceType" -> JsString("m4.xlarge"), "SubnetId" -> JsObject("Ref" -> JsString("Subnet"))))),
      "Outputs" -> JsObject(
        "InstanceId" -> JsObject("Value" -> JsObject("Ref" -> JsString("Node"))),
        "ClusterMgmtIpAddress" -> JsObject("Value" -> JsObject("Fn::GetAtt" -> JsArray(JsString("Node"), JsString("PrivateIp"))))))
    // The name is given with an underscore and answered with a hyphen: "routes_stack" becomes
    // "routes-stack", the name later reads use.
    assertEquals("routes-stack", result(aws.createStack(credentials, region,
      CreateStackRequest("routes_stack", template.compactPrint, Map("Subnet" -> subnetId), None, disableRollback = false))))
    // Right after creation the stack may not be found yet, so exists covers both no stack and a
    // stack still being created.
    eventually(result(aws.stack(credentials, region, "routes-stack")).exists(_.status == StackStatuses.CREATE_COMPLETE))
    val stack = result(aws.stack(credentials, region, "routes-stack")).get
    // The stack's instance is found through the stack-id tag added to the resources the stack
    // creates.
    val stackInstance = result(aws.instances(credentials, region, Some(Filter("tag:aws:cloudformation:stack-id", stack.id)))).head
    // The stack outputs come from the template's Ref to Node and GetAtt of its PrivateIp, so they
    // must equal this instance's id and address.
    assertEquals((stack.instanceId, stack.clusterMgmtIpAddress), (Some(stackInstance.instanceId), Some(stackInstance.privateIpAddress)))
    assertTrue(result(aws.stackEvents(credentials, region, "routes-stack")).exists(_.resourceStatus == ResourceStatuses.CREATE_COMPLETE))
    // Deletion accepts the underscore form of the name and also answers with the hyphen form.
    assertEquals("routes-stack", result(aws.deleteStack(credentials, region, "routes_stack")))
    // A deleted stack is no longer found at all, rather than shown with a deleted status.
    eventually(result(aws.stack(credentials, region, "routes-stack")).isEmpty)
    // With the stack gone, only the instance from runInstance is left in the account.
    assertEquals(Seq(instanceId), result(aws.instances(credentials, region)).map(_.instanceId))
  }

  @Test
  def awsErrors(): Unit = {
    val aws = TestEnv.aws
    val unknown = AwsCredentials("AKIAUNKNOWNUNKNOWN00", "secret")
    // credentials AWS does not know give 401
    try { result(aws.vpcs(unknown, region)); fail("unknown credentials were accepted") }
    catch { case e: SimplicatorAuthenticationException => }
    // A different account id from awsRoutes, so the two tests stay apart.
    val credentials = newAccount("210987654321")
    // a known access key signed with another secret key gives 401 too
    try { result(aws.vpcs(credentials.copy(secretKey = "wrong"), region)); fail("a wrong secret key was accepted") }
    catch { case e: SimplicatorAuthenticationException => }
    // unknown ids are None, not failures
    assertEquals((None, None, None), (result(aws.vpcById(credentials, region, "vpc-00000000")),
      result(aws.subnet(credentials, region, "subnet-00000000")), result(aws.stack(credentials, region, "no-such-stack"))))
  }
}
