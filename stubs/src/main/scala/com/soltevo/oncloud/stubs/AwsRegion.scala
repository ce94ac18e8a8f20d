/*
 * Holds one account's EC2, VPC and Direct Connect resources for one region in insertion-ordered
 * mutable maps keyed by id, while the companion supplies the record types and a virtual-interface
 * map that every region shares. The add, attach, launch and terminate methods validate their
 * inputs, store the records, and pass delayed state changes such as creating to available or
 * pending to running to AwsStandIn.later. Each delayed step first checks that the state is still
 * the one it expects.
 */
package com.soltevo.oncloud.stubs

// Part of the AWS stand-in (see AwsStandIn): the resources of one account in one region, held in memory.

import java.util.Date

import spray.json._

import scala.collection.mutable

object AwsRegion {

  case class Vpc(id: String, cidr: String, dhcpOptionsId: String)

  case class Subnet(id: String, vpcId: String, cidr: String, az: String)

  case class RouteTable(id: String, vpcId: String, routes: mutable.Buffer[(String, String)],
                        associations: mutable.Buffer[(String, Option[String], Boolean)], propagating: mutable.Set[String])

  case class Permission(protocol: String, from: Option[Int], to: Option[Int], ranges: Seq[String], groups: Seq[String] = Seq())

  case class SecurityGroup(id: String, name: String, description: String, vpcId: String,
                           ingress: mutable.Buffer[Permission], egress: mutable.Buffer[Permission])

  case class InternetGateway(id: String, vpcIds: mutable.Buffer[String])

  case class DhcpOptions(id: String, configurations: Seq[(String, Seq[String])])

  /** addresses: (address, primary); attachment: (instance id, device index, attachment id, delete on termination) */
  case class NetworkInterface(id: String, subnetId: String, vpcId: String, az: String, description: String, groups: Seq[String],
                              addresses: mutable.Buffer[(String, Boolean)], var attachment: Option[(String, Int, String, Boolean)] = None)

  case class VpnGateway(id: String, var state: String, attachments: mutable.LinkedHashMap[String, String])

  case class Instance(id: String, imageId: String, instanceType: String, keyName: Option[String], subnetId: String, vpcId: String,
                      az: String, groups: Seq[String], userData: String, licensed: Boolean, launchTime: Date,
                      var state: String = "pending", var checksOk: Boolean = false, var disableApiTermination: Boolean = false,
                      devices: mutable.LinkedHashMap[String, String] = mutable.LinkedHashMap(),
                      console: mutable.Buffer[String] = mutable.Buffer())

  case class VolumeAttachment(instanceId: String, device: String, var state: String, var deleteOnTermination: Boolean, time: Date)

  case class Volume(id: String, size: Int, az: String, volumeType: String, encrypted: Boolean, snapshotId: String, createTime: Date,
                    var state: String = "creating", var attachment: Option[VolumeAttachment] = None)

  case class Snapshot(id: String, volumeId: String, size: Int, encrypted: Boolean, startTime: Date, var state: String = "pending")

  case class Connection(id: String, name: String, location: String, bandwidth: String) {
    /**
     * connectionState is always available here, whereas a real Direct Connect connection first
     * passes through states such as requested and pending.
     */
    def toJson(accountId: String, region: String): JsObject = JsObject(
      "connectionId" -> JsString(id), "connectionName" -> JsString(name), "connectionState" -> JsString("available"),
      "location" -> JsString(location), "bandwidth" -> JsString(bandwidth), "region" -> JsString(region),
      "ownerAccount" -> JsString(accountId))
  }

  case class VirtualInterface(id: String, region: String, connectionId: String, location: String, ownerAccount: String,
                              allocatedBy: String, name: String, vlan: Int, asn: Int, authKey: String,
                              amazonAddress: String, customerAddress: String,
                              var state: String = "confirming", var virtualGatewayId: Option[String] = None) {
    /**
     * virtualInterfaceType is always private here, whereas AWS also returns public and transit
     * virtual interfaces.
     */
    def toJson: JsObject = JsObject(Map(
      "virtualInterfaceId" -> JsString(id), "ownerAccount" -> JsString(ownerAccount), "connectionId" -> JsString(connectionId),
      "location" -> JsString(location), "virtualInterfaceType" -> JsString("private"), "virtualInterfaceName" -> JsString(name),
      "vlan" -> JsNumber(vlan), "asn" -> JsNumber(asn), "authKey" -> JsString(authKey),
      "amazonAddress" -> JsString(amazonAddress), "customerAddress" -> JsString(customerAddress),
      "virtualInterfaceState" -> JsString(state)) ++ virtualGatewayId.map(g => "virtualGatewayId" -> JsString(g)))
  }

  /** Hosted virtual interfaces are seen by the connection's account and by the owner account */
  val virtualInterfaces = mutable.LinkedHashMap[String, VirtualInterface]()

  /** Address count of a CIDR block, as AWS counts available addresses (5 reserved per subnet) */
  def blockSize(cidr: String): Int = cidr.split('/') match {
    case Array(_, bits) if bits.forall(_.isDigit) && bits.toInt >= 16 && bits.toInt <= 28 => 1 << (32 - bits.toInt)
    case _ => 0
  }
}

class AwsRegion(val accountId: String, val name: String) {
  import AwsRegion._
  import AwsStandIn.{newId, newAddress}

  val vpcs = mutable.LinkedHashMap[String, Vpc]()
  val subnets = mutable.LinkedHashMap[String, Subnet]()
  val routeTables = mutable.LinkedHashMap[String, RouteTable]()
  val securityGroups = mutable.LinkedHashMap[String, SecurityGroup]()
  val internetGateways = mutable.LinkedHashMap[String, InternetGateway]()
  val dhcpOptions = mutable.LinkedHashMap[String, DhcpOptions]()
  val networkInterfaces = mutable.LinkedHashMap[String, NetworkInterface]()
  val keyPairs = mutable.LinkedHashMap[String, String]()
  val vpnGateways = mutable.LinkedHashMap[String, VpnGateway]()
  val instances = mutable.LinkedHashMap[String, Instance]()
  val volumes = mutable.LinkedHashMap[String, Volume]()
  val snapshots = mutable.LinkedHashMap[String, Snapshot]()
  val connections = mutable.LinkedHashMap[String, Connection]()
  val stacks = mutable.LinkedHashMap[String, AwsCloudFormation.Stack]()
  val tags = mutable.Map[String, mutable.LinkedHashMap[String, String]]()

  /**
   * Every region gets exactly three zones, with suffixes a to c, whereas real AWS regions differ
   * in how many zones they have.
   */
  def zones: Seq[String] = Seq("a", "b", "c").map(name + _)

  def internalDomain: String = if (name == "us-east-1") "ec2.internal" else s"$name.compute.internal"

  def tagsOf(id: String): mutable.LinkedHashMap[String, String] = tags.getOrElseUpdate(id, mutable.LinkedHashMap())

  def exists(id: String): Boolean = Seq(vpcs, subnets, routeTables, securityGroups, internetGateways, dhcpOptions,
    networkInterfaces, vpnGateways, instances, volumes, snapshots).exists(_.contains(id))

  def notFound(id: String): AwsError = {
    val code = id.takeWhile(_ != '-') match {
      case "vpc" => "InvalidVpcID.NotFound"
      case "subnet" => "InvalidSubnetID.NotFound"
      case "rtb" => "InvalidRouteTableID.NotFound"
      case "sg" => "InvalidGroup.NotFound"
      case "igw" => "InvalidInternetGatewayID.NotFound"
      case "dopt" => "InvalidDhcpOptionID.NotFound"
      case "eni" => "InvalidNetworkInterfaceID.NotFound"
      case "vgw" => "InvalidVpnGatewayID.NotFound"
      case "i" => "InvalidInstanceID.NotFound"
      case "vol" => "InvalidVolume.NotFound"
      case "snap" => "InvalidSnapshot.NotFound"
      case _ => "InvalidID"
    }
    AwsError(400, code, s"The ID '$id' does not exist")
  }

  def find[T](map: mutable.Map[String, T], id: String): T = map.getOrElse(id, throw notFound(id))

  /** The region's default DHCP options set, made on first use */
  def defaultDhcpOptions: DhcpOptions = dhcpOptions.values.headOption.getOrElse {
    val options = DhcpOptions(newId("dopt"), Seq("domain-name" -> Seq(internalDomain), "domain-name-servers" -> Seq("AmazonProvidedDNS")))
    dhcpOptions(options.id) = options
    options
  }

  /** A VPC with its main route table and default security group, as CreateVpc makes them */
  def addVpc(cidr: String): Vpc = {
    val bits = cidr.split('/').lift(1).filter(b => b.nonEmpty && b.forall(_.isDigit)).map(_.toInt)
    if (!bits.exists(b => b >= 16 && b <= 28)) throw AwsError(400, "InvalidVpc.Range", s"The CIDR '$cidr' is invalid.")
    // CreateVpc in AWS also makes a default network ACL alongside the main route table and default
    // security group, and none is made here.
    val vpc = Vpc(newId("vpc"), cidr, defaultDhcpOptions.id)
    vpcs(vpc.id) = vpc
    val table = RouteTable(newId("rtb"), vpc.id, mutable.Buffer(cidr -> "local"), mutable.Buffer((newId("rtbassoc"), None, true)), mutable.Set())
    routeTables(table.id) = table
    val group = SecurityGroup(newId("sg"), "default", "default VPC security group", vpc.id, mutable.Buffer(), mutable.Buffer())
    group.ingress += Permission("-1", None, None, Seq(), Seq(group.id))
    group.egress += Permission("-1", None, None, Seq("0.0.0.0/0"))
    securityGroups(group.id) = group
    vpc
  }

  def addSubnet(vpcId: String, cidr: String, az: Option[String]): Subnet = {
    find(vpcs, vpcId)
    // Only the prefix length, /16 to /28, is checked; AWS also rejects a subnet CIDR that lies
    // outside the VPC's block or overlaps another subnet, and both are accepted here.
    if (blockSize(cidr) == 0) throw AwsError(400, "InvalidSubnet.Range", s"The CIDR '$cidr' is invalid.")
    val zone = az.getOrElse(zones.head)
    if (!zones.contains(zone)) throw AwsError(400, "InvalidParameterValue", s"Value ($zone) for parameter availabilityZone is invalid.")
    val subnet = Subnet(newId("subnet"), vpcId, cidr, zone)
    subnets(subnet.id) = subnet
    subnet
  }

  def addSecurityGroup(name: String, description: String, vpcId: String): SecurityGroup = {
    find(vpcs, vpcId)
    if (securityGroups.values.exists(g => g.vpcId == vpcId && g.name == name))
      throw AwsError(400, "InvalidGroup.Duplicate", s"The security group '$name' already exists for VPC '$vpcId'")
    val group = SecurityGroup(newId("sg"), name, description, vpcId, mutable.Buffer(), mutable.Buffer(Permission("-1", None, None, Seq("0.0.0.0/0"))))
    securityGroups(group.id) = group
    group
  }

  def addConnection(connectionName: String, location: String, bandwidth: String): Connection = {
    val connection = Connection(newId("dxcon"), connectionName, location, bandwidth)
    connections(connection.id) = connection
    connection
  }

  def availableAddresses(subnet: Subnet): Int =
    blockSize(subnet.cidr) - 5 - networkInterfaces.values.filter(_.subnetId == subnet.id).map(_.addresses.size).sum

  /** A network interface in the subnet with a primary and the given number of secondary addresses */
  def addNetworkInterface(subnetId: String, description: String, groups: Seq[String], secondaries: Int): NetworkInterface = {
    val subnet = find(subnets, subnetId)
    groups.foreach(find(securityGroups, _))
    if (availableAddresses(subnet) < secondaries + 1)
      throw AwsError(400, "InsufficientFreeAddressesInSubnet", s"There are not enough free addresses in subnet '$subnetId' to satisfy the requested number of instances.")
    val eni = NetworkInterface(newId("eni"), subnet.id, subnet.vpcId, subnet.az, description, groups,
      mutable.Buffer(newAddress() -> true) ++ (1 to secondaries).map(_ => newAddress() -> false))
    networkInterfaces(eni.id) = eni
    eni
  }

  def addVolume(size: Int, az: String, volumeType: String, encrypted: Boolean, snapshotId: String = ""): Volume = {
    if (!zones.contains(az)) throw AwsError(400, "InvalidZone.NotFound", s"The zone '$az' does not exist.")
    // One size range, 1 to 16384 GiB, is applied to every volume type, whereas in EC2 the limits
    // depend on the type; magnetic standard volumes, for example, stop at 1024 GiB.
    if (size < 1 || size > 16384) throw AwsError(400, "InvalidParameterValue", s"The size $size is not valid for volume type $volumeType")
    if (!Seq("standard", "io1", "gp2", "sc1", "st1").contains(volumeType))
      throw AwsError(400, "InvalidParameterValue", s"Value ($volumeType) for parameter volumeType is invalid.")
    val volume = Volume(newId("vol"), size, az, volumeType, encrypted, snapshotId, new Date())
    volumes(volume.id) = volume
    AwsStandIn.later() { if (volume.state == "creating") volume.state = "available" }
    volume
  }

  def attachVolume(volume: Volume, instance: Instance, device: String, deleteOnTermination: Boolean = false, now: Boolean = false): VolumeAttachment = {
    if (volume.state != "available") throw AwsError(400, "IncorrectState", s"vol '${volume.id}' is not 'available'.")
    if (volume.az != instance.az) throw AwsError(400, "InvalidVolume.ZoneMismatch",
      s"The volume '${volume.id}' is not in the same availability zone as instance '${instance.id}'")
    if (instance.devices.contains(device)) throw AwsError(400, "InvalidParameterValue",
      s"Invalid value '$device' for unixDevice. Attachment point $device is already in use")
    if (instance.state == "terminated" || instance.state == "shutting-down") throw AwsError(400, "IncorrectInstanceState",
      s"The instance '${instance.id}' is not in a state from which it can be attached.")
    val attachment = VolumeAttachment(instance.id, device, if (now) "attached" else "attaching", deleteOnTermination, new Date())
    volume.attachment = Some(attachment)
    volume.state = "in-use"
    instance.devices(device) = volume.id
    if (!now) AwsStandIn.later() { if (attachment.state == "attaching") attachment.state = "attached" }
    attachment
  }

  def detachVolume(volume: Volume, now: Boolean = false): VolumeAttachment = {
    val attachment = volume.attachment.getOrElse(throw AwsError(400, "IncorrectState", s"Volume '${volume.id}' is in the 'available' state."))
    def detached() = {
      volume.attachment = None
      if (volume.state == "in-use") volume.state = "available"
      instances.get(attachment.instanceId).foreach(_.devices.remove(attachment.device))
    }
    attachment.state = "detaching"
    if (now) detached() else AwsStandIn.later()(if (volume.attachment.contains(attachment)) detached())
    attachment
  }

  /**
   * Launches an instance on its network interfaces (the first one is device 0) with a root volume.
   * An instance that carries a licence stops again soon after it started: the licence is not valid here.
   */
  def launch(imageId: String, instanceType: String, keyName: Option[String], interfaces: Seq[NetworkInterface], userData: String,
             licensed: Boolean, instanceTags: Seq[(String, String)], blockDevices: Seq[(String, Int, String, Boolean, Boolean)] = Seq()): Instance = {
    keyName.foreach(k => if (!keyPairs.contains(k)) throw AwsError(400, "InvalidKeyPair.NotFound", s"The key pair '$k' does not exist"))
    val primary = interfaces.head
    val instance = Instance(AwsStandIn.newId("i"), imageId, instanceType, keyName, primary.subnetId, primary.vpcId, primary.az,
      primary.groups, userData, licensed, new Date())
    instances(instance.id) = instance
    interfaces.zipWithIndex.foreach { case (eni, index) =>
      eni.attachment = Some((instance.id, index, AwsStandIn.newId("eni-attach"), index == 0))
    }
    val root = (if (blockDevices.exists(_._1 == "/dev/xvda")) Seq() else Seq(("/dev/xvda", 10, "gp2", false, true))) ++ blockDevices
    root.foreach { case (device, size, volumeType, encrypted, deleteOnTermination) =>
      val volume = addVolume(size, instance.az, volumeType, encrypted)
      volume.state = "available"
      attachVolume(volume, instance, device, deleteOnTermination, now = true)
    }
    tagsOf(instance.id) ++= instanceTags
    instance.console += s"Launching $imageId as ${instance.id} ($instanceType) at ${primaryAddress(instance)}"
    boot(instance)
    instance
  }

  def primaryAddress(instance: Instance): String = interfacesOf(instance).headOption.flatMap(_.addresses.find(_._2)).map(_._1).getOrElse("")

  def interfacesOf(instance: Instance): Seq[NetworkInterface] =
    networkInterfaces.values.filter(_.attachment.exists(_._1 == instance.id)).toSeq.sortBy(_.attachment.get._2)

  /** pending, then running; the status checks pass a step later, or a licensed instance stops there */
  def boot(instance: Instance): Unit = {
    instance.state = "pending"
    instance.checksOk = false
    AwsStandIn.later() {
      if (instance.state == "pending") {
        instance.state = "running"
        instance.console += "Booted, running"
        AwsStandIn.later() {
          if (instance.state == "running") {
            if (instance.licensed) {
              instance.console += "Licence check failed: the platform licence is not valid; shutting down"
              halt(instance)
            } else {
              instance.checksOk = true
              instance.console += "Status checks passed"
            }
          }
        }
      }
    }
  }

  def halt(instance: Instance): Unit = {
    instance.state = "stopping"
    instance.checksOk = false
    AwsStandIn.later() {
      if (instance.state == "stopping") {
        instance.state = "stopped"
        instance.console += "Stopped"
      }
    }
  }

  def terminate(instance: Instance, now: Boolean = false): Unit = {
    if (instance.disableApiTermination) throw AwsError(400, "OperationNotPermitted",
      s"The instance '${instance.id}' may not be terminated. Modify its 'disableApiTermination' instance attribute and try again.")
    def terminated() = {
      instance.state = "terminated"
      instance.console += "Terminated"
      volumes.values.filter(_.attachment.exists(_.instanceId == instance.id)).toList.foreach { volume =>
        val deleteIt = volume.attachment.exists(_.deleteOnTermination)
        detachVolume(volume, now = true)
        if (deleteIt) volumes.remove(volume.id)
      }
      interfacesOf(instance).foreach { eni =>
        if (eni.attachment.exists(_._4)) networkInterfaces.remove(eni.id) else eni.attachment = None
      }
    }
    instance.state = "shutting-down"
    instance.checksOk = false
    if (now) terminated() else AwsStandIn.later()(if (instance.state == "shutting-down") terminated())
  }
}
