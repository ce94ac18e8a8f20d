package com.soltevo.oncloud.stubs

// Part of the AWS stand-in (see AwsStandIn): the EC2 Query API (Action=..., XML replies) for the
// operations the program calls.

import java.util.{Base64, Date}

import com.sun.net.httpserver.HttpExchange

import scala.xml.{Elem, NamespaceBinding, Node, NodeSeq, Null, TopScope}

object AwsEc2 {
  import AwsRegion._
  import AwsStandIn._

  def fingerprint(name: String): String =
    java.security.MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8")).take(20).map("%02x".format(_)).mkString(":")

  def serve(exchange: HttpExchange, params: AwsParams, body: Array[Byte]): Unit = {
    val version = params.get("Version").getOrElse("2016-11-15")
    val scope = NamespaceBinding(null, s"http://ec2.amazonaws.com/doc/$version/", TopScope)
    try {
      val authFailure = AwsError(401, "AuthFailure", "AWS was not able to validate the provided access credentials")
      val acct = account(exchange, body, authFailure, authFailure)
      val regionName = credentials(exchange)._2.getOrElse(throw AwsError(401, "AuthFailure", "Credential scope missing"))
      val action = params("Action")
      val content = AwsStandIn.synchronized(operation(acct, region(acct, regionName), action, params))
      xml(exchange, 200, Elem(null, action + "Response", Null, scope, true, (<requestId>{requestId()}</requestId> +: content): _*))
    } catch {
      case e: AwsError =>
        xml(exchange, e.status, <Response><Errors><Error><Code>{e.code}</Code><Message>{e.message}</Message></Error></Errors><RequestID>{requestId()}</RequestID></Response>)
    }
  }

  private def items(nodes: Iterable[Seq[Node]]): NodeSeq = nodes.toSeq.flatMap(n => <item>{n}</item>)

  private def tagSet(r: AwsRegion, id: String): Elem =
    <tagSet>{items(r.tags.get(id).toSeq.flatten.map { case (k, v) => <key>{k}</key><value>{v}</value> })}</tagSet>

  private def stateCode(state: String): Int = state match {
    case "pending" => 0 case "running" => 16 case "shutting-down" => 32 case "terminated" => 48 case "stopping" => 64 case _ => 80
  }

  private def instanceState(label: String, state: String): Elem =
    Elem(null, label, Null, TopScope, true, <code>{stateCode(state)}</code>, <name>{state}</name>)

  /** Filters by name: a resource matches when every filter has a value among the resource's values for that name */
  private def matches(filters: Seq[(String, Seq[String])], values: String => Seq[String], r: AwsRegion, id: String): Boolean =
    filters.forall { case (name, wanted) =>
      val have =
        if (name.startsWith("tag:")) r.tags.get(id).flatMap(_.get(name.stripPrefix("tag:"))).toSeq
        else if (name == "tag-key") r.tags.get(id).toSeq.flatMap(_.keys)
        else if (name == "tag-value") r.tags.get(id).toSeq.flatMap(_.values)
        else values(name)
      have.exists(wanted.contains)
    }

  /** The requested ids (each must exist) or all */
  private def selected[T](r: AwsRegion, map: scala.collection.Map[String, T], ids: Seq[String]): Seq[T] =
    if (ids.isEmpty) map.values.toSeq else ids.map(id => map.getOrElse(id, throw r.notFound(id)))

  private def bool(b: Boolean) = if (b) "true" else "false"

  private def permissions(label: String, list: Seq[Permission], r: AwsRegion): Elem =
    Elem(null, label, Null, TopScope, true, items(list.map { p =>
      <ipProtocol>{p.protocol}</ipProtocol> ++ p.from.map(f => <fromPort>{f}</fromPort>).toSeq ++ p.to.map(t => <toPort>{t}</toPort>).toSeq ++
        <groups>{items(p.groups.map(g => <userId>{r.accountId}</userId><groupId>{g}</groupId>))}</groups> ++
        <ipRanges>{items(p.ranges.map(c => <cidrIp>{c}</cidrIp>))}</ipRanges>
    }): _*)

  private def vpcXml(r: AwsRegion, v: Vpc, state: String = "available"): NodeSeq =
    <vpcId>{v.id}</vpcId><state>{state}</state><cidrBlock>{v.cidr}</cidrBlock><dhcpOptionsId>{v.dhcpOptionsId}</dhcpOptionsId> ++
      tagSet(r, v.id) ++ <instanceTenancy>default</instanceTenancy><isDefault>false</isDefault><ownerId>{r.accountId}</ownerId>

  private def volumeXml(r: AwsRegion, v: Volume): NodeSeq =
    <volumeId>{v.id}</volumeId><size>{v.size}</size><snapshotId>{v.snapshotId}</snapshotId><availabilityZone>{v.az}</availabilityZone><status>{v.state}</status><createTime>{isoDate(v.createTime)}</createTime> ++
      <attachmentSet>{items(v.attachment.toSeq.map(a => attachmentXml(v, a)))}</attachmentSet> ++
      tagSet(r, v.id) ++ <volumeType>{v.volumeType}</volumeType><encrypted>{bool(v.encrypted)}</encrypted>

  private def attachmentXml(v: Volume, a: VolumeAttachment): NodeSeq =
    <volumeId>{v.id}</volumeId><instanceId>{a.instanceId}</instanceId><device>{a.device}</device><status>{a.state}</status><attachTime>{isoDate(a.time)}</attachTime><deleteOnTermination>{bool(a.deleteOnTermination)}</deleteOnTermination>

  private def snapshotXml(r: AwsRegion, s: Snapshot): NodeSeq =
    <snapshotId>{s.id}</snapshotId><volumeId>{s.volumeId}</volumeId><status>{s.state}</status><startTime>{isoDate(s.startTime)}</startTime><progress>{if (s.state == "completed") "100%" else "0%"}</progress><ownerId>{r.accountId}</ownerId><volumeSize>{s.size}</volumeSize><description></description><encrypted>{bool(s.encrypted)}</encrypted> ++ tagSet(r, s.id)

  private def eniXml(r: AwsRegion, n: NetworkInterface): NodeSeq = {
    val primary = n.addresses.find(_._2).map(_._1).getOrElse("")
    <networkInterfaceId>{n.id}</networkInterfaceId><subnetId>{n.subnetId}</subnetId><vpcId>{n.vpcId}</vpcId><availabilityZone>{n.az}</availabilityZone><description>{n.description}</description><ownerId>{r.accountId}</ownerId><requesterManaged>false</requesterManaged><status>{if (n.attachment.isDefined) "in-use" else "available"}</status><macAddress>02:00:00:00:00:00</macAddress><privateIpAddress>{primary}</privateIpAddress><privateDnsName>{dnsName(r, primary)}</privateDnsName><sourceDestCheck>true</sourceDestCheck> ++
      <groupSet>{items(n.groups.map(g => <groupId>{g}</groupId><groupName>{r.securityGroups.get(g).map(_.name).getOrElse("")}</groupName>))}</groupSet> ++
      n.attachment.toSeq.map { case (instanceId, index, attachmentId, deleteOnTermination) =>
        <attachment><attachmentId>{attachmentId}</attachmentId><instanceId>{instanceId}</instanceId><instanceOwnerId>{r.accountId}</instanceOwnerId><deviceIndex>{index}</deviceIndex><status>attached</status><attachTime>{isoDate(new Date())}</attachTime><deleteOnTermination>{bool(deleteOnTermination)}</deleteOnTermination></attachment>
      } ++ tagSet(r, n.id) ++
      <privateIpAddressesSet>{items(n.addresses.map { case (a, p) => <privateIpAddress>{a}</privateIpAddress><privateDnsName>{dnsName(r, a)}</privateDnsName><primary>{bool(p)}</primary> })}</privateIpAddressesSet>
  }

  private def dnsName(r: AwsRegion, address: String) = if (address.isEmpty) "" else s"ip-${address.replace('.', '-')}.${r.internalDomain}"

  private def instanceXml(r: AwsRegion, i: Instance): NodeSeq = {
    val address = r.primaryAddress(i)
    <instanceId>{i.id}</instanceId><imageId>{i.imageId}</imageId> ++ instanceState("instanceState", i.state) ++
      <privateDnsName>{if (i.state == "terminated") "" else dnsName(r, address)}</privateDnsName><dnsName></dnsName><reason></reason> ++
      i.keyName.toSeq.map(k => <keyName>{k}</keyName>) ++
      <amiLaunchIndex>0</amiLaunchIndex><productCodes></productCodes><instanceType>{i.instanceType}</instanceType><launchTime>{isoDate(i.launchTime)}</launchTime> ++
      <placement><availabilityZone>{i.az}</availabilityZone><groupName></groupName><tenancy>default</tenancy></placement><monitoring><state>disabled</state></monitoring> ++
      (if (i.state == "terminated") NodeSeq.Empty else <subnetId>{i.subnetId}</subnetId><vpcId>{i.vpcId}</vpcId><privateIpAddress>{address}</privateIpAddress>) ++
      <sourceDestCheck>true</sourceDestCheck><groupSet>{items(i.groups.map(g => <groupId>{g}</groupId><groupName>{r.securityGroups.get(g).map(_.name).getOrElse("")}</groupName>))}</groupSet> ++
      <architecture>x86_64</architecture><rootDeviceType>ebs</rootDeviceType><rootDeviceName>/dev/xvda</rootDeviceName> ++
      <blockDeviceMapping>{items(i.devices.toSeq.map { case (device, volumeId) =>
        val attachment = r.volumes.get(volumeId).flatMap(_.attachment)
        <deviceName>{device}</deviceName><ebs><volumeId>{volumeId}</volumeId><status>{attachment.map(_.state).getOrElse("attached")}</status><attachTime>{isoDate(attachment.map(_.time).getOrElse(i.launchTime))}</attachTime><deleteOnTermination>{bool(attachment.exists(_.deleteOnTermination))}</deleteOnTermination></ebs>
      })}</blockDeviceMapping> ++
      <virtualizationType>hvm</virtualizationType><clientToken></clientToken> ++ tagSet(r, i.id) ++ <hypervisor>xen</hypervisor> ++
      <networkInterfaceSet>{items(r.interfacesOf(i).map { n =>
        <networkInterfaceId>{n.id}</networkInterfaceId><subnetId>{n.subnetId}</subnetId><vpcId>{n.vpcId}</vpcId><description>{n.description}</description><ownerId>{r.accountId}</ownerId><status>in-use</status><privateIpAddress>{n.addresses.find(_._2).map(_._1).getOrElse("")}</privateIpAddress><sourceDestCheck>true</sourceDestCheck> ++
          <attachment><attachmentId>{n.attachment.get._3}</attachmentId><deviceIndex>{n.attachment.get._2}</deviceIndex><status>attached</status><attachTime>{isoDate(i.launchTime)}</attachTime><deleteOnTermination>{bool(n.attachment.get._4)}</deleteOnTermination></attachment> ++
          <privateIpAddressesSet>{items(n.addresses.map { case (a, p) => <privateIpAddress>{a}</privateIpAddress><primary>{bool(p)}</primary> })}</privateIpAddressesSet>
      })}</networkInterfaceSet> ++ <ebsOptimized>false</ebsOptimized>
  }

  private def instanceChange(i: Instance, previous: String): NodeSeq =
    <instanceId>{i.id}</instanceId> ++ instanceState("currentState", i.state) ++ instanceState("previousState", previous)

  private def operation(acct: Account, r: AwsRegion, action: String, p: AwsParams): NodeSeq = action match {

    case "DescribeAvailabilityZones" =>
      <availabilityZoneInfo>{items(r.zones.map(z => <zoneName>{z}</zoneName><zoneState>available</zoneState><regionName>{r.name}</regionName><messageSet/>))}</availabilityZoneInfo>

    case "DescribeKeyPairs" =>
      val names = if (p.list("KeyName").isEmpty) r.keyPairs.keys.toSeq else p.list("KeyName")
      <keySet>{items(names.map { name =>
        val print = r.keyPairs.getOrElse(name, throw AwsError(400, "InvalidKeyPair.NotFound", s"The key pair '$name' does not exist"))
        <keyName>{name}</keyName><keyFingerprint>{print}</keyFingerprint>
      })}</keySet>

    // VPCs, subnets, route tables, gateways, DHCP options

    case "DescribeVpcs" =>
      <vpcSet>{items(selected(r, r.vpcs, p.list("VpcId")).filter(v => matches(p.filters, {
        case "vpc-id" => Seq(v.id) case "cidr" | "cidr-block" => Seq(v.cidr) case "state" => Seq("available") case _ => Seq() }, r, v.id))
        .map(v => vpcXml(r, v)))}</vpcSet>

    case "CreateVpc" =>
      <vpc>{vpcXml(r, r.addVpc(p("CidrBlock")), "pending")}</vpc>

    case "DeleteVpc" =>
      val vpc = r.find(r.vpcs, p("VpcId"))
      val dependencies = r.subnets.values.exists(_.vpcId == vpc.id) || r.internetGateways.values.exists(_.vpcIds.contains(vpc.id)) ||
        r.securityGroups.values.exists(g => g.vpcId == vpc.id && g.name != "default") ||
        r.routeTables.values.exists(t => t.vpcId == vpc.id && !t.associations.exists(_._3)) ||
        r.vpnGateways.values.exists(_.attachments.get(vpc.id).exists(_ != "detached"))
      if (dependencies) throw AwsError(400, "DependencyViolation", s"The vpc '${vpc.id}' has dependencies and cannot be deleted.")
      r.vpcs.remove(vpc.id)
      r.routeTables.retain((_, t) => t.vpcId != vpc.id)
      r.securityGroups.retain((_, g) => g.vpcId != vpc.id)
      <return>true</return>

    case "DescribeSubnets" =>
      <subnetSet>{items(selected(r, r.subnets, p.list("SubnetId")).filter(s => matches(p.filters, {
        case "subnet-id" => Seq(s.id) case "vpc-id" => Seq(s.vpcId) case "availability-zone" => Seq(s.az) case "cidr" | "cidr-block" | "cidrBlock" => Seq(s.cidr)
        case _ => Seq() }, r, s.id)).map { s =>
        <subnetId>{s.id}</subnetId><state>available</state><vpcId>{s.vpcId}</vpcId><cidrBlock>{s.cidr}</cidrBlock><availableIpAddressCount>{r.availableAddresses(s)}</availableIpAddressCount><availabilityZone>{s.az}</availabilityZone><defaultForAz>false</defaultForAz><mapPublicIpOnLaunch>false</mapPublicIpOnLaunch> ++ tagSet(r, s.id)
      })}</subnetSet>

    case "DescribeRouteTables" =>
      <routeTableSet>{items(selected(r, r.routeTables, p.list("RouteTableId")).filter(t => matches(p.filters, {
        case "route-table-id" => Seq(t.id) case "vpc-id" => Seq(t.vpcId) case "association.subnet-id" => t.associations.flatMap(_._2)
        case _ => Seq() }, r, t.id)).map { t =>
        val propagated = t.propagating.toSeq.flatMap(g => r.vpnGateways.get(g).toSeq).flatMap(g =>
          AwsRegion.virtualInterfaces.values.filter(v => v.virtualGatewayId.contains(g.id) && v.state == "available").map(v => v.customerAddress -> g.id))
        <routeTableId>{t.id}</routeTableId><vpcId>{t.vpcId}</vpcId><ownerId>{r.accountId}</ownerId> ++
          <routeSet>{items(t.routes.map { case (destination, gateway) =>
            val state = if (gateway == "local" || r.internetGateways.contains(gateway) || r.vpnGateways.contains(gateway)) "active" else "blackhole"
            <destinationCidrBlock>{destination}</destinationCidrBlock><gatewayId>{gateway}</gatewayId><state>{state}</state><origin>{if (gateway == "local") "CreateRouteTable" else "CreateRoute"}</origin>
          } ++ propagated.map { case (destination, gateway) =>
            <destinationCidrBlock>{destination}</destinationCidrBlock><gatewayId>{gateway}</gatewayId><state>active</state><origin>EnableVgwRoutePropagation</origin>
          })}</routeSet> ++
          <associationSet>{items(t.associations.map { case (id, subnet, main) =>
            <routeTableAssociationId>{id}</routeTableAssociationId><routeTableId>{t.id}</routeTableId> ++ subnet.toSeq.map(s => <subnetId>{s}</subnetId>) ++ <main>{bool(main)}</main>
          })}</associationSet> ++
          <propagatingVgwSet>{items(t.propagating.toSeq.map(g => <gatewayId>{g}</gatewayId>))}</propagatingVgwSet> ++ tagSet(r, t.id)
      })}</routeTableSet>

    case "EnableVgwRoutePropagation" =>
      val table = r.find(r.routeTables, p("RouteTableId"))
      val gateway = r.find(r.vpnGateways, p("GatewayId"))
      if (!gateway.attachments.get(table.vpcId).contains("attached"))
        throw AwsError(400, "Gateway.NotAttached", s"resource ${gateway.id} is not attached to network ${table.vpcId}")
      table.propagating += gateway.id
      <return>true</return>

    case "DescribeInternetGateways" =>
      <internetGatewaySet>{items(selected(r, r.internetGateways, p.list("InternetGatewayId")).filter(g => matches(p.filters, {
        case "internet-gateway-id" => Seq(g.id) case "attachment.vpc-id" => g.vpcIds case _ => Seq() }, r, g.id)).map { g =>
        <internetGatewayId>{g.id}</internetGatewayId><attachmentSet>{items(g.vpcIds.map(v => <vpcId>{v}</vpcId><state>available</state>))}</attachmentSet> ++ tagSet(r, g.id)
      })}</internetGatewaySet>

    case "DescribeDhcpOptions" =>
      <dhcpOptionsSet>{items(selected(r, r.dhcpOptions, p.list("DhcpOptionsId")).map { d =>
        <dhcpOptionsId>{d.id}</dhcpOptionsId><dhcpConfigurationSet>{items(d.configurations.map { case (k, vs) =>
          <key>{k}</key><valueSet>{items(vs.map(v => <value>{v}</value>))}</valueSet> })}</dhcpConfigurationSet> ++ tagSet(r, d.id)
      })}</dhcpOptionsSet>

    // Security groups

    case "DescribeSecurityGroups" =>
      <securityGroupInfo>{items(selected(r, r.securityGroups, p.list("GroupId")).filter(g => matches(p.filters, {
        case "group-id" => Seq(g.id) case "group-name" => Seq(g.name) case "vpc-id" => Seq(g.vpcId) case _ => Seq() }, r, g.id)).map { g =>
        <ownerId>{r.accountId}</ownerId><groupId>{g.id}</groupId><groupName>{g.name}</groupName><groupDescription>{g.description}</groupDescription><vpcId>{g.vpcId}</vpcId> ++
          permissions("ipPermissions", g.ingress, r) ++ permissions("ipPermissionsEgress", g.egress, r) ++ tagSet(r, g.id)
      })}</securityGroupInfo>

    case "CreateSecurityGroup" =>
      val group = r.addSecurityGroup(p("GroupName"), p("GroupDescription"), p.get("VpcId").getOrElse(
        throw AwsError(400, "VPCIdNotSpecified", "No default VPC for this user")))
      <return>true</return><groupId>{group.id}</groupId>

    case "AuthorizeSecurityGroupIngress" =>
      val group = r.find(r.securityGroups, p("GroupId"))
      val added = p.members("IpPermissions").map { m =>
        Permission(p(m + ".IpProtocol"), p.get(m + ".FromPort").map(_.toInt), p.get(m + ".ToPort").map(_.toInt),
          p.members(m + ".IpRanges").map(range => p(range + ".CidrIp")))
      }
      added.foreach { permission =>
        if (group.ingress.exists(g => g.protocol == permission.protocol && g.from == permission.from && g.to == permission.to && g.ranges.intersect(permission.ranges).nonEmpty))
          throw AwsError(400, "InvalidPermission.Duplicate", s"the specified rule 'peer: ${permission.ranges.mkString(",")}, ${permission.protocol.toUpperCase}, from port: ${permission.from.getOrElse(-1)}, to port: ${permission.to.getOrElse(-1)}, ALLOW' already exists")
      }
      group.ingress ++= added
      <return>true</return>

    // Tags

    case "CreateTags" =>
      val ids = p.list("ResourceId")
      ids.foreach(id => if (!r.exists(id)) throw r.notFound(id))
      val tags = p.members("Tag").map(m => p(m + ".Key") -> p.map.getOrElse(m + ".Value", ""))
      ids.foreach(id => r.tagsOf(id) ++= tags)
      <return>true</return>

    // VPN gateways

    case "DescribeVpnGateways" =>
      <vpnGatewaySet>{items(selected(r, r.vpnGateways, p.list("VpnGatewayId")).map { g =>
        <vpnGatewayId>{g.id}</vpnGatewayId><state>{g.state}</state><type>ipsec.1</type> ++
          <attachments>{items(g.attachments.toSeq.map { case (v, s) => <vpcId>{v}</vpcId><state>{s}</state> })}</attachments> ++
          <amazonSideAsn>64512</amazonSideAsn> ++ tagSet(r, g.id)
      })}</vpnGatewaySet>

    case "CreateVpnGateway" =>
      if (p("Type") != "ipsec.1") throw AwsError(400, "InvalidParameterValue", s"Invalid value '${p("Type")}' for type")
      val gateway = VpnGateway(newId("vgw"), "pending", scala.collection.mutable.LinkedHashMap())
      r.vpnGateways(gateway.id) = gateway
      later() { if (gateway.state == "pending") gateway.state = "available" }
      <vpnGateway><vpnGatewayId>{gateway.id}</vpnGatewayId><state>{gateway.state}</state><type>ipsec.1</type><attachments/><amazonSideAsn>64512</amazonSideAsn></vpnGateway>

    case "DeleteVpnGateway" =>
      val gateway = r.find(r.vpnGateways, p("VpnGatewayId"))
      if (gateway.attachments.values.exists(_ != "detached"))
        throw AwsError(400, "IncorrectState", s"The VPN gateway '${gateway.id}' is in use.")
      gateway.state = "deleting"
      later() { gateway.state = "deleted" }
      <return>true</return>

    case "AttachVpnGateway" =>
      val gateway = r.find(r.vpnGateways, p("VpnGatewayId"))
      val vpc = r.find(r.vpcs, p("VpcId"))
      // A gateway just created (still pending) may be attached at once, as AWS allows
      if (gateway.state != "available" && gateway.state != "pending") throw AwsError(400, "IncorrectState", s"The VPN gateway '${gateway.id}' is not available.")
      if (gateway.attachments.exists(a => a._2 != "detached"))
        throw AwsError(400, "InvalidVpnGatewayAttachment.LimitExceeded", s"The VPN gateway '${gateway.id}' is already attached to a VPC.")
      if (r.vpnGateways.values.exists(_.attachments.get(vpc.id).exists(s => s == "attached" || s == "attaching")))
        throw AwsError(400, "VpnGatewayAttachmentLimitExceeded", s"The VPC '${vpc.id}' already has a VPN gateway attached.")
      gateway.attachments(vpc.id) = "attaching"
      later() { if (gateway.attachments.get(vpc.id).contains("attaching")) gateway.attachments(vpc.id) = "attached" }
      <attachment><vpcId>{vpc.id}</vpcId><state>attaching</state></attachment>

    case "DetachVpnGateway" =>
      val gateway = r.find(r.vpnGateways, p("VpnGatewayId"))
      val vpcId = p("VpcId")
      if (!gateway.attachments.get(vpcId).exists(s => s == "attached" || s == "attaching"))
        throw AwsError(400, "InvalidVpnGatewayAttachment.NotFound", s"The attachment with vpn gateway ID '${gateway.id}' and vpc ID '$vpcId' does not exist")
      gateway.attachments(vpcId) = "detaching"
      later() {
        gateway.attachments(vpcId) = "detached"
        r.routeTables.values.filter(_.vpcId == vpcId).foreach(_.propagating -= gateway.id)
      }
      <return>true</return>

    // Network interfaces

    case "DescribeNetworkInterfaces" =>
      <networkInterfaceSet>{items(selected(r, r.networkInterfaces, p.list("NetworkInterfaceId")).filter(n => matches(p.filters, {
        case "network-interface-id" => Seq(n.id) case "subnet-id" => Seq(n.subnetId) case "vpc-id" => Seq(n.vpcId)
        case "attachment.instance-id" => n.attachment.map(_._1).toSeq case "description" => Seq(n.description)
        case "private-ip-address" | "addresses.private-ip-address" => n.addresses.map(_._1)
        case "status" => Seq(if (n.attachment.isDefined) "in-use" else "available") case _ => Seq() }, r, n.id))
        .map(n => eniXml(r, n)))}</networkInterfaceSet>

    // Instances

    case "DescribeInstances" =>
      val found = selected(r, r.instances, p.list("InstanceId")).filter(i => matches(p.filters, {
        case "instance-id" => Seq(i.id) case "vpc-id" => Seq(i.vpcId) case "subnet-id" => Seq(i.subnetId) case "image-id" => Seq(i.imageId)
        case "instance-state-name" => Seq(i.state) case "private-ip-address" => Seq(r.primaryAddress(i)) case "key-name" => i.keyName.toSeq
        case "instance-type" => Seq(i.instanceType) case "availability-zone" => Seq(i.az) case _ => Seq() }, r, i.id))
      <reservationSet>{items(found.map { i =>
        <reservationId>{"r-" + i.id.stripPrefix("i-")}</reservationId><ownerId>{r.accountId}</ownerId><groupSet/><instancesSet>{items(Seq(instanceXml(r, i)))}</instancesSet>
      })}</reservationSet>

    case "DescribeInstanceStatus" =>
      val all = p.flag("IncludeAllInstances")
      <instanceStatusSet>{items(selected(r, r.instances, p.list("InstanceId")).filter(i => all || i.state == "running").map { i =>
        val status = if (i.state != "running") "not-applicable" else if (i.checksOk) "ok" else "initializing"
        <instanceId>{i.id}</instanceId><availabilityZone>{i.az}</availabilityZone> ++ instanceState("instanceState", i.state) ++
          <systemStatus><status>{status}</status><details>{items(Seq(<name>reachability</name><status>{if (i.checksOk) "passed" else "initializing"}</status>))}</details></systemStatus> ++
          <instanceStatus><status>{status}</status><details>{items(Seq(<name>reachability</name><status>{if (i.checksOk) "passed" else "initializing"}</status>))}</details></instanceStatus>
      })}</instanceStatusSet>

    case "RunInstances" =>
      val spec = p.members("NetworkInterface").headOption
      val subnetId = spec.flatMap(s => p.get(s + ".SubnetId")).orElse(p.get("SubnetId"))
        .getOrElse(throw AwsError(400, "VPCIdNotSpecified", "No default VPC for this user"))
      val subnet = r.find(r.subnets, subnetId)
      val groups = spec.map(s => p.list(s + ".SecurityGroupId")).getOrElse(p.list("SecurityGroupId"))
      if (p.flag("DryRun")) {
        p("ImageId")
        groups.foreach(r.find(r.securityGroups, _))
        if (!acct.subscribed) throw AwsError(401, "OptInRequired",
          s"In order to use this AWS Marketplace product you need to accept terms and subscribe. Image: ${p("ImageId")}")
        throw AwsError(412, "DryRunOperation", "Request would have succeeded, but DryRun flag is set.")
      }
      if (p.get("MinCount").exists(_ != "1") || p.get("MaxCount").exists(_ != "1"))
        throw AwsError(400, "InvalidParameterValue", "This stand-in launches one instance per request")
      val userData = p.get("UserData").map(u => new String(Base64.getDecoder.decode(u), "UTF-8")).getOrElse("")
      val eni = r.addNetworkInterface(subnet.id, "", if (groups.isEmpty) r.securityGroups.values.filter(g => g.vpcId == subnet.vpcId && g.name == "default").map(_.id).toSeq else groups, 0)
      val instance = try r.launch(p("ImageId"), p.get("InstanceType").getOrElse("m1.small"), p.get("KeyName"), Seq(eni), userData,
        AwsCloudFormation.carriesLicence(userData), Seq())
      catch { case e: AwsError => r.networkInterfaces.remove(eni.id); throw e }
      <reservationId>{"r-" + instance.id.stripPrefix("i-")}</reservationId><ownerId>{r.accountId}</ownerId><groupSet/> ++
        <instancesSet>{items(Seq(instanceXml(r, instance)))}</instancesSet>

    case "StopInstances" =>
      <instancesSet>{items(selected(r, r.instances, p.list("InstanceId")).map { i =>
        val previous = i.state
        previous match {
          case "running" | "pending" => r.halt(i)
          case "stopping" | "stopped" =>
          case _ => throw AwsError(400, "IncorrectInstanceState", s"This instance '${i.id}' is not in a state from which it can be stopped.")
        }
        instanceChange(i, previous)
      })}</instancesSet>

    case "StartInstances" =>
      <instancesSet>{items(selected(r, r.instances, p.list("InstanceId")).map { i =>
        val previous = i.state
        previous match {
          case "stopped" => i.console += "Starting"; r.boot(i)
          case "running" | "pending" =>
          case _ => throw AwsError(400, "IncorrectInstanceState", s"The instance '${i.id}' is not in a state from which it can be started.")
        }
        instanceChange(i, previous)
      })}</instancesSet>

    case "TerminateInstances" =>
      val chosen = selected(r, r.instances, p.list("InstanceId"))
      chosen.foreach(i => if (i.disableApiTermination) r.terminate(i))
      <instancesSet>{items(chosen.map { i =>
        val previous = i.state
        if (previous != "terminated" && previous != "shutting-down") r.terminate(i)
        instanceChange(i, previous)
      })}</instancesSet>

    case "GetConsoleOutput" =>
      val instance = r.find(r.instances, p("InstanceId"))
      <instanceId>{instance.id}</instanceId><timestamp>{isoDate(new Date())}</timestamp> ++
        <output>{Base64.getEncoder.encodeToString(instance.console.mkString("", "\n", "\n").getBytes("UTF-8"))}</output>

    case "DescribeInstanceAttribute" =>
      val instance = r.find(r.instances, p("InstanceId"))
      p("Attribute") match {
        case "disableApiTermination" =>
          <instanceId>{instance.id}</instanceId><disableApiTermination><value>{bool(instance.disableApiTermination)}</value></disableApiTermination>
        case "instanceType" => <instanceId>{instance.id}</instanceId><instanceType><value>{instance.instanceType}</value></instanceType>
        case other => throw AwsError(400, "InvalidParameterValue", s"Value ($other) for parameter attribute is invalid.")
      }

    case "ModifyInstanceAttribute" =>
      val instance = r.find(r.instances, p("InstanceId"))
      p.get("DisableApiTermination.Value").foreach(v => instance.disableApiTermination = v.equalsIgnoreCase("true"))
      p.members("BlockDeviceMapping").foreach { m =>
        val device = p(m + ".DeviceName")
        val volume = instance.devices.get(device).flatMap(r.volumes.get).getOrElse(
          throw AwsError(400, "InvalidInstanceAttributeValue", s"No device is currently mapped at $device"))
        p.get(m + ".Ebs.DeleteOnTermination").foreach(v => volume.attachment.foreach(_.deleteOnTermination = v.equalsIgnoreCase("true")))
      }
      <return>true</return>

    // EBS volumes and snapshots

    case "DescribeVolumes" =>
      <volumeSet>{items(selected(r, r.volumes, p.list("VolumeId")).filter(v => matches(p.filters, {
        case "volume-id" => Seq(v.id) case "attachment.instance-id" => v.attachment.map(_.instanceId).toSeq
        case "attachment.device" => v.attachment.map(_.device).toSeq case "availability-zone" => Seq(v.az) case "status" => Seq(v.state)
        case "volume-type" => Seq(v.volumeType) case _ => Seq() }, r, v.id)).map(v => volumeXml(r, v)))}</volumeSet>

    case "CreateVolume" =>
      val volume = r.addVolume(p("Size").toInt, p("AvailabilityZone"), p.get("VolumeType").getOrElse("standard"), p.flag("Encrypted"),
        p.get("SnapshotId").map(s => r.find(r.snapshots, s).id).getOrElse(""))
      volumeXml(r, volume)

    case "DeleteVolume" =>
      val volume = r.find(r.volumes, p("VolumeId"))
      if (volume.state != "available") throw AwsError(400, "VolumeInUse", s"Volume ${volume.id} is currently attached to ${volume.attachment.map(_.instanceId).getOrElse("")}")
      r.volumes.remove(volume.id)
      <return>true</return>

    case "AttachVolume" =>
      val volume = r.find(r.volumes, p("VolumeId"))
      val instance = r.find(r.instances, p("InstanceId"))
      val attachment = r.attachVolume(volume, instance, p("Device"))
      // The disk shows on the cluster answering at the instance's addresses, named by its device without /dev/
      ZapiStandIn.attachDisk(r.interfacesOf(instance).flatMap(_.addresses.map(_._1)), attachment.device.stripPrefix("/dev/"), volume.size * 1024L * 1024 * 1024)
      attachmentXml(volume, attachment)

    case "DetachVolume" =>
      val volume = r.find(r.volumes, p("VolumeId"))
      volume.attachment.foreach { a =>
        p.get("InstanceId").foreach(i => if (i != a.instanceId) throw AwsError(400, "IncorrectState", s"Volume '${volume.id}' is not attached to '$i'."))
        p.get("Device").foreach(d => if (d != a.device) throw AwsError(400, "IncorrectState", s"Volume '${volume.id}' is not attached at '$d'."))
      }
      val attachment = r.detachVolume(volume)
      r.instances.get(attachment.instanceId).foreach(i =>
        ZapiStandIn.detachDisk(r.interfacesOf(i).flatMap(_.addresses.map(_._1)), attachment.device.stripPrefix("/dev/")))
      attachmentXml(volume, attachment)

    case "CreateSnapshot" =>
      val volume = r.find(r.volumes, p("VolumeId"))
      val snapshot = Snapshot(newId("snap"), volume.id, volume.size, volume.encrypted, new Date())
      r.snapshots(snapshot.id) = snapshot
      later() { snapshot.state = "completed" }
      snapshotXml(r, snapshot)

    case "DescribeSnapshots" =>
      <snapshotSet>{items(selected(r, r.snapshots, p.list("SnapshotId")).filter(s => matches(p.filters, {
        case "volume-id" => Seq(s.volumeId) case "snapshot-id" => Seq(s.id) case "status" => Seq(s.state) case _ => Seq() }, r, s.id))
        .map(s => snapshotXml(r, s)))}</snapshotSet>

    case "DeleteSnapshot" =>
      r.snapshots.remove(r.find(r.snapshots, p("SnapshotId")).id)
      <return>true</return>

    case other => throw AwsError(400, "InvalidAction", s"The action $other is not valid for this web service.")
  }
}
