package com.soltevo.oncloud.stubs

// Stands in for the storage clusters that ConcreteZapiService/ConcreteZapiPost reach over ZAPI (XML posted over
// HTTP with Basic auth): one cluster's state per local address the request came in on, kept in memory.

import java.io.InputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import com.sun.net.httpserver.{HttpExchange, HttpHandler}
import spray.json._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Random
import scala.xml._

object ZapiStandIn {

  val path = "/servlets/netapp.servlets.admin.XMLrequest_filer"

  // Records per page of a *-get-iter reply when the request gives no max-records
  val defaultMaxRecords = 20

  private val GB = 1024L * 1024 * 1024

  // errno values of the failed results
  val EINVALIDINPUT = 13115
  val EAPINOTFOUND = 13005
  val EOBJECTNOTFOUND = 15661
  val EDUPLICATEENTRY = 17
  val EOBJECTINUSE = 13001
  val ELICENSEINVALID = 13902
  val ENOSPACE = 13117

  class ApiFailure(val reason: String, val errno: Int) extends RuntimeException(reason)

  def fail(reason: String, errno: Int = EINVALIDINPUT): Nothing = throw new ApiFailure(reason, errno)

  case class ClusterNode(var name: String, model: String, serial: String, systemId: String, var asupProxy: String = "")
  case class Disk(name: String, device: String, size: Long, var owner: String = "", var aggregate: String = "")
  case class Aggr(name: String, var node: String, var state: String = "online")
  case class Svm(var name: String, svmType: String, ipspace: String = "Default", rootVolume: String = "", rootAggregate: String = "",
                 nsswitch: Seq[String] = Nil, securityStyle: String = "", var state: String = "running",
                 var protocols: Seq[String] = Seq("nfs", "cifs", "fcp", "iscsi", "ndmp"), var nfs: Boolean = false)
  case class Volume(name: String, var svm: String, aggregate: String, size: Long, guarantee: String, var junction: String,
                    var exportPolicy: String, snapshotPolicy: String, securityStyle: String, permissions: String,
                    vserverRoot: Boolean = false, nodeRoot: Boolean = false, cloneParent: String = "",
                    var state: String = "online", var autosize: String = "off",
                    var sis: Boolean = false, var compression: Boolean = false, var schedule: String = "")
  case class ExportPolicy(var svm: String, name: String, id: Long)
  case class ExportRule(var svm: String, policy: String, index: Int, clientMatch: String, ro: String, rw: String, superUser: String)
  case class Lif(var svm: String, var name: String, role: String, var node: String, port: String, address: String, netmask: String,
                 protocols: Seq[String], firewall: String, comment: String)
  case class Port(var node: String, name: String, portType: String, parent: String = "", vlanId: Int = 0)
  case class BroadcastDomain(name: String, ipspace: String, mtu: Int, var ports: Seq[String])
  case class RoutingGroupRoute(svm: String, routingGroup: String, destination: String, gateway: String, metric: String)
  case class Route(svm: String, destination: String, gateway: String, metric: String)
  case class User(var svm: String, name: String, application: String, authMethod: String, role: String, var password: String)
  case class License(description: String, expiration: String)
  case class SnapshotPolicy(name: String, comment: String, schedules: Seq[(String, Int)])
  case class Dns(svm: String, domains: Seq[String], servers: Seq[String])

  class Cluster {
    var name = ""
    var serial = ""
    var uuid = ""
    var version = "9.1.0"
    var accountId = ""
    var backupUrl = ""
    var backupUser = ""
    var backupPassword = ""
    var lastId = 0L
    val nodes = ArrayBuffer[ClusterNode]()
    val disks = ArrayBuffer[Disk]()
    val aggregates = ArrayBuffer[Aggr]()
    val svms = ArrayBuffer[Svm]()
    val volumes = ArrayBuffer[Volume]()
    val exportPolicies = ArrayBuffer[ExportPolicy]()
    val exportRules = ArrayBuffer[ExportRule]()
    val lifs = ArrayBuffer[Lif]()
    val ports = ArrayBuffer[Port]()
    val ipspaces = ArrayBuffer("Default", "Cluster")
    val broadcastDomains = ArrayBuffer[BroadcastDomain]()
    val routingGroupRoutes = ArrayBuffer[RoutingGroupRoute]()
    val routes = ArrayBuffer[Route]()
    val users = ArrayBuffer[User]()
    val licenses = ArrayBuffer[License]()
    val dns = ArrayBuffer[Dns]()
    val snapshotPolicies = ArrayBuffer(
      SnapshotPolicy("default", "Default policy with hourly, daily & weekly schedules.", Seq("hourly" -> 6, "daily" -> 2, "weekly" -> 2)),
      SnapshotPolicy("default-1weekly", "Default policy with 6 hourly, 2 daily & 1 weekly schedule.", Seq("hourly" -> 6, "daily" -> 2, "weekly" -> 1)))

    def nextId(): Long = { lastId += 1; lastId }

    def clustered: Boolean = name.nonEmpty

    def node(name: String): ClusterNode =
      if (name == "localhost") nodes.head
      else nodes.find(_.name == name).getOrElse(fail(s"Node $name does not exist", EOBJECTNOTFOUND))

    def svm(name: String): Svm = svms.find(_.name == name).getOrElse(fail(s"Vserver $name not found", EOBJECTNOTFOUND))

    def adminSvm: Svm = svms.find(_.svmType == "admin").get

    def aggregate(name: String): Aggr = aggregates.find(_.name == name).getOrElse(fail(s"Aggregate $name does not exist", EOBJECTNOTFOUND))

    def volume(svm: String, name: String): Volume =
      volumes.find(v => v.svm == svm && v.name == name).getOrElse(fail(s"Volume $name in Vserver $svm does not exist", EOBJECTNOTFOUND))

    def disk(name: String): Disk = disks.find(_.name == name).getOrElse(fail(s"Disk $name does not exist", EOBJECTNOTFOUND))

    def port(node: String, name: String): Port =
      ports.find(p => p.node == node && p.name == name).getOrElse(fail(s"Port $node:$name does not exist", EOBJECTNOTFOUND))

    def aggregateTotal(a: Aggr): Long = disks.filter(_.aggregate == a.name).map(_.size).sum

    def aggregateUsed(a: Aggr): Long = volumes.filter(_.aggregate == a.name).map(v => if (v.guarantee == "none") 0L else v.size).sum

    def addDisk(device: String, size: Long, owner: String = "", aggregate: String = ""): Disk = {
      val disk = Disk(s"d1.${disks.size + 1}", device, size, owner, aggregate)
      disks += disk
      disk
    }

    // Renames a node and everything that refers to it
    def renameNode(from: String, to: String): Unit = {
      nodes.filter(_.name == from).foreach(_.name = to)
      disks.filter(_.owner == from).foreach(_.owner = to)
      aggregates.filter(_.node == from).foreach(_.node = to)
      svms.filter(_.name == from).foreach(_.name = to)
      volumes.filter(_.svm == from).foreach(_.svm = to)
      lifs.filter(_.node == from).foreach(_.node = to)
      ports.filter(_.node == from).foreach(_.node = to)
      broadcastDomains.foreach(d => d.ports = d.ports.map(p => if (p.startsWith(s"$from:")) to + p.substring(from.length) else p))
    }

    def renameSvm(from: String, to: String): Unit = {
      svms.filter(_.name == from).foreach(_.name = to)
      volumes.filter(_.svm == from).foreach(_.svm = to)
      lifs.filter(_.svm == from).foreach(_.svm = to)
      users.filter(_.svm == from).foreach(_.svm = to)
      exportPolicies.filter(_.svm == from).foreach(_.svm = to)
      exportRules.filter(_.svm == from).foreach(_.svm = to)
    }
  }

  // local address -> the cluster answering on it (one cluster has several: its LIFs' addresses)
  private val clusters = mutable.Map[String, Cluster]()

  def start(): Unit = {
    StandIns.http.createContext(path, new HttpHandler {
      def handle(exchange: HttpExchange): Unit = handleZapi(exchange)
    })
    StandIns.http.createContext("/_control/zapi/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = handleControl(exchange)
    })
  }

  /**
   * A node that has just booted: not yet in a cluster, its only user admin with an empty password,
   * its vserver "Default", the root aggregate aggr0 on one disk and its boot address on e0a.
   */
  private def bootedNode(address: String): Cluster = {
    val c = new Cluster
    val node = ClusterNode("localhost", "VSA", serialNumber(), serialNumber())
    c.nodes += node
    c.ports ++= Seq(Port(node.name, "e0a", "physical"), Port(node.name, "e0b", "physical"))
    c.broadcastDomains += BroadcastDomain("Default", "Default", 1500, Seq(s"${node.name}:e0a", s"${node.name}:e0b"))
    c.svms += Svm("Default", "admin")
    c.svms += Svm(node.name, "node")
    c.users ++= Seq("console", "http", "ontapi", "ssh").map(app => User("Default", "admin", app, "password", "admin", ""))
    c.addDisk("xvdb", 140 * GB, node.name, "aggr0")
    c.aggregates += Aggr("aggr0", node.name)
    c.volumes += Volume("vol0", node.name, "aggr0", c.aggregateTotal(c.aggregates.head) * 9 / 10, "volume", "", "", "default", "unix", "0755", nodeRoot = true)
    c.lifs += Lif("Default", "mgmt_auto", "node_mgmt", node.name, "e0a", address, "255.255.255.0", Seq("none"), "mgmt", "")
    clusters(address) = c
    c
  }

  private def serialNumber(): String = (1 to 12).map(_ => Random.nextInt(10)).mkString

  /**
   * A disk attached to the VSA answering on one of the addresses (an EBS volume attached to its
   * instance): it shows as an unowned disk in position "present". Answers the disk's name.
   */
  def attachDisk(addresses: Seq[String], device: String, sizeBytes: Long): String = synchronized {
    val c = addresses.flatMap(clusters.get).headOption.getOrElse(bootedNode(addresses.head))
    c.disks.find(_.device == device).getOrElse(c.addDisk(device, sizeBytes)).name
  }

  // The disk of that device leaves the VSA answering on one of the addresses
  def detachDisk(addresses: Seq[String], device: String): Unit = synchronized {
    addresses.flatMap(clusters.get).headOption.foreach(c => c.disks --= c.disks.filter(_.device == device))
  }

  private def readAll(in: InputStream): String = {
    val bytes = Stream.continually(in.read()).takeWhile(_ != -1).map(_.toByte).toArray
    new String(bytes, UTF_8)
  }

  private def basicCredentials(exchange: HttpExchange): Option[(String, String)] =
    Option(exchange.getRequestHeaders.getFirst("Authorization")).filter(_.startsWith("Basic ")).map { header =>
      val decoded = new String(Base64.getDecoder.decode(header.substring(6).trim), UTF_8)
      val colon = decoded.indexOf(':')
      if (colon < 0) (decoded, "") else (decoded.substring(0, colon), decoded.substring(colon + 1))
    }

  // ZAPI logins are the users with the ontapi or http application
  private def authenticate(address: String, credentials: Option[(String, String)]): Option[Cluster] = credentials.flatMap {
    case (user, password) => clusters.get(address) match {
      case Some(c) =>
        if (c.users.exists(u => u.name == user && u.password == password && (u.application == "ontapi" || u.application == "http"))) Some(c)
        else None
      case None if user == "admin" && password == "" => Some(bootedNode(address))
      case None => None
    }
  }

  private def handleZapi(exchange: HttpExchange): Unit = try {
    val body = readAll(exchange.getRequestBody)
    if (exchange.getRequestMethod != "POST") StandIns.respond(exchange, 405, "text/plain", "")
    else {
      val address = exchange.getLocalAddress.getAddress.getHostAddress
      val reply = synchronized {
        authenticate(address, basicCredentials(exchange)).map(c => answer(c, body))
      }
      reply match {
        case Some(xml) => StandIns.respond(exchange, 200, "text/xml; charset=utf-8", xml)
        case None =>
          exchange.getResponseHeaders.set("WWW-Authenticate", "Basic realm=\"cluster\"")
          StandIns.respond(exchange, 401, "text/html", "<html><body><h1>401 Unauthorized</h1></body></html>")
      }
    }
  } catch {
    case e: Exception => StandIns.respond(exchange, 500, "text/plain", String.valueOf(e))
  }

  // The whole reply document for one posted <netapp> request
  private def answer(c: Cluster, body: String): String = {
    val (namespace, version, results) = try {
      val request = XML.loadString(body)
      val api = request.child.collectFirst { case e: Elem => e }.getOrElse(fail("No API given in the request", EAPINOTFOUND))
      val vfiler = Some((request \ "@vfiler").text).filter(_.nonEmpty)
      val answer = try {
        <results status="passed">{call(c, api, vfiler)}</results>
      } catch {
        case f: ApiFailure => <results status="failed" reason={f.reason} errno={f.errno.toString}/>
      }
      (Option(request.namespace).getOrElse(""), (request \ "@version").text, answer)
    } catch {
      case e: org.xml.sax.SAXException =>
        ("", "1.0", <results status="failed" reason={s"Unable to parse the request: ${e.getMessage}"} errno={EINVALIDINPUT.toString}/>)
      case f: ApiFailure => ("", "1.0", <results status="failed" reason={f.reason} errno={f.errno.toString}/>)
    }
    val scope = if (namespace.isEmpty) TopScope else NamespaceBinding(null, namespace, TopScope)
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      Elem(null, "netapp", new UnprefixedAttribute("version", version, Null), scope, true, results).toString
  }

  private def text(e: Node, label: String): String = (e \ label).text.trim

  private def required(e: Node, label: String): String = {
    val t = text(e, label)
    if (t.isEmpty) fail(s"Missing input: $label")
    t
  }

  private def elements(e: NodeSeq): Seq[Elem] = e.flatMap(_.child).collect { case x: Elem => x }

  // ---------------------------------------------------------------------------------------------
  // *-get-iter: the records that match the query, one page after the tag, pruned to the desired attributes

  private def matches(record: Node, query: Node): Boolean = query.child.forall {
    case q: Elem =>
      val values = record \ q.label
      if (q.child.exists(_.isInstanceOf[Elem])) values.exists(v => matches(v, q))
      else values.exists(_.text.trim == q.text.trim)
    case _ => true
  }

  private def prune(record: Elem, desired: Node): Elem = record.copy(child = record.child.flatMap {
    case e: Elem => (desired \ e.label).headOption.map(d => if (d.child.exists(_.isInstanceOf[Elem])) prune(e, d) else e)
    case _ => None
  })

  private def iter(api: Elem, records: Seq[Elem]): NodeSeq = {
    val matching = elements(api \ "query").headOption.fold(records)(q => records.filter(r => r.label == q.label && matches(r, q)))
    val max = text(api, "max-records") match {
      case "" => defaultMaxRecords
      case m => try m.toInt catch { case _: NumberFormatException => fail(s"Invalid max-records: $m") }
    }
    val start = text(api, "tag") match {
      case "" => 0
      case t => try t.toInt catch { case _: NumberFormatException => fail(s"Invalid tag: $t") }
    }
    if (max < 1 || start < 0 || start > matching.size) fail("Invalid max-records or tag")
    val desired = elements(api \ "desired-attributes").headOption
    val page = matching.slice(start, start + max).map(r => desired.fold(r)(d => prune(r, d)))
    val next = start + page.size
    <attributes-list>{page}</attributes-list> ++ <num-records>{page.size}</num-records> ++
      (if (next < matching.size) <next-tag>{next}</next-tag> else NodeSeq.Empty)
  }

  // ---------------------------------------------------------------------------------------------
  // Records

  private def nodeRecord(c: Cluster, n: ClusterNode): Elem =
    <node-details-info><node>{n.name}</node><node-model>{n.model}</node-model><is-node-healthy>true</is-node-healthy><node-system-id>{n.systemId}</node-system-id><node-serial-number>{n.serial}</node-serial-number><product-version>{versionText(c)}</product-version></node-details-info>

  private def versionText(c: Cluster) = s"Release ${c.version}"

  private def diskRecord(d: Disk): Elem =
    <storage-disk-info><disk-name>{d.name}</disk-name><disk-inventory-info><capacity-sectors>{d.size / 512}</capacity-sectors><bytes-per-sector>512</bytes-per-sector></disk-inventory-info><disk-ownership-info>{if (d.owner.nonEmpty) <owner-node-name>{d.owner}</owner-node-name> <home-node-name>{d.owner}</home-node-name>}<is-failed>false</is-failed></disk-ownership-info><disk-raid-info><position>{diskPosition(d)}</position><container-type>{if (d.aggregate.nonEmpty) "aggregate" else if (d.owner.nonEmpty) "spare" else "unassigned"}</container-type>{if (d.aggregate.nonEmpty) <disk-aggregate-info><aggregate-name>{d.aggregate}</aggregate-name></disk-aggregate-info>}</disk-raid-info><disk-paths><disk-path-info><disk-name>{d.name}</disk-name><vmdisk-hypervisor-file-name>{d.device}</vmdisk-hypervisor-file-name></disk-path-info></disk-paths></storage-disk-info>

  private def diskPosition(d: Disk) = if (d.aggregate.nonEmpty) "data" else if (d.owner.nonEmpty) "spare" else "present"

  private def aggregateRecord(c: Cluster, a: Aggr): Elem = {
    val total = c.aggregateTotal(a)
    val used = math.min(total, c.aggregateUsed(a))
    <aggr-attributes><aggregate-name>{a.name}</aggregate-name><aggr-ownership-attributes><home-name>{a.node}</home-name><owner-name>{a.node}</owner-name></aggr-ownership-attributes><aggr-raid-attributes><state>{a.state}</state><raid-type>raid0</raid-type><disk-count>{c.disks.count(_.aggregate == a.name)}</disk-count></aggr-raid-attributes><aggr-space-attributes><size-total>{total}</size-total><size-used>{used}</size-used><size-available>{total - used}</size-available><percent-used-capacity>{if (total == 0) 0 else used * 100 / total}</percent-used-capacity></aggr-space-attributes><aggr-volume-count-attributes><flexvol-count>{c.volumes.count(_.aggregate == a.name)}</flexvol-count></aggr-volume-count-attributes></aggr-attributes>
  }

  private def svmRecord(s: Svm): Elem =
    <vserver-info><vserver-name>{s.name}</vserver-name><vserver-type>{s.svmType}</vserver-type><state>{s.state}</state><allowed-protocols>{s.protocols.map(p => <protocol>{p}</protocol>)}</allowed-protocols><ipspace>{s.ipspace}</ipspace><root-volume>{s.rootVolume}</root-volume><root-volume-aggregate>{s.rootAggregate}</root-volume-aggregate><root-volume-security-style>{s.securityStyle}</root-volume-security-style><name-server-switch>{s.nsswitch.map(n => <nsswitch>{n}</nsswitch>)}</name-server-switch></vserver-info>

  private def volumeRecord(v: Volume): Elem =
    <volume-attributes><volume-id-attributes><name>{v.name}</name><owning-vserver-name>{v.svm}</owning-vserver-name><containing-aggregate-name>{v.aggregate}</containing-aggregate-name><junction-path>{v.junction}</junction-path><type>rw</type><style>flex</style></volume-id-attributes><volume-space-attributes><size>{v.size}</size><size-used>0</size-used><size-available>{v.size}</size-available><space-guarantee>{v.guarantee}</space-guarantee></volume-space-attributes><volume-state-attributes><state>{v.state}</state><is-node-root>{v.nodeRoot}</is-node-root><is-vserver-root>{v.vserverRoot}</is-vserver-root></volume-state-attributes>{if (v.cloneParent.nonEmpty) <volume-clone-attributes><volume-clone-parent-attributes><name>{v.cloneParent}</name></volume-clone-parent-attributes></volume-clone-attributes>}<volume-sis-attributes><is-sis-volume>{v.sis}</is-sis-volume><compression-space-saved>0</compression-space-saved><deduplication-space-saved>0</deduplication-space-saved></volume-sis-attributes><volume-snapshot-attributes><snapshot-policy>{v.snapshotPolicy}</snapshot-policy></volume-snapshot-attributes><volume-export-attributes><policy>{v.exportPolicy}</policy></volume-export-attributes><volume-autosize-attributes><mode>{v.autosize}</mode><is-enabled>{v.autosize != "off"}</is-enabled></volume-autosize-attributes><volume-security-attributes><style>{v.securityStyle}</style><volume-security-unix-attributes><permissions>{v.permissions}</permissions></volume-security-unix-attributes></volume-security-attributes></volume-attributes>

  private def sisRecord(v: Volume): Elem =
    <sis-status-info><path>/vol/{v.name}</path><vserver>{v.svm}</vserver><state>{if (v.sis) "enabled" else "disabled"}</state><status>idle</status><is-compression-enabled>{v.compression}</is-compression-enabled><schedule>{v.schedule}</schedule><type>regular</type></sis-status-info>

  private def lifRecord(c: Cluster, l: Lif): Elem = {
    val up = c.svms.find(_.name == l.svm).forall(_.state == "running") && c.ports.exists(p => p.node == l.node && p.name == l.port)
    <net-interface-info><interface-name>{l.name}</interface-name><vserver>{l.svm}</vserver><role>{l.role}</role><address>{l.address}</address><netmask>{l.netmask}</netmask><home-node>{l.node}</home-node><home-port>{l.port}</home-port><current-node>{l.node}</current-node><current-port>{l.port}</current-port><operational-status>{if (up) "up" else "down"}</operational-status><administrative-status>up</administrative-status><is-home>true</is-home><data-protocols>{l.protocols.map(p => <data-protocol>{p}</data-protocol>)}</data-protocols><firewall-policy>{l.firewall}</firewall-policy><failover-policy>disabled</failover-policy><comment>{l.comment}</comment></net-interface-info>
  }

  private def portRecord(p: Port): Elem =
    <net-port-info><port>{p.name}</port><node>{p.node}</node><link-status>up</link-status><port-type>{p.portType}</port-type><role>data</role><mtu>1500</mtu><administrative-status>up</administrative-status></net-port-info>

  private def vlanRecord(p: Port): Elem =
    <vlan-info><interface-name>{p.name}</interface-name><node>{p.node}</node><parent-interface>{p.parent}</parent-interface><vlanid>{p.vlanId}</vlanid></vlan-info>

  private def userRecord(u: User): Elem =
    <security-login-account-info><user-name>{u.name}</user-name><application>{u.application}</application><authentication-method>{u.authMethod}</authentication-method><role-name>{u.role}</role-name><vserver>{u.svm}</vserver><is-locked>false</is-locked></security-login-account-info>

  // ---------------------------------------------------------------------------------------------
  // The APIs ConcreteZapiService sends

  private def call(c: Cluster, api: Elem, vfiler: Option[String]): NodeSeq = {
    // The vserver a vfiler-scoped call acts in, else the one named in the request
    def scope(label: String = "vserver"): Svm = c.svm(vfiler.getOrElse(required(api, label)))
    def notClustered(): Unit = if (!c.clustered) fail("The node is not part of a cluster", EOBJECTNOTFOUND)
    def unique(exists: Boolean, what: String): Unit = if (exists) fail(s"$what already exists", EDUPLICATEENTRY)

    api.label match {

      // ---- cluster and system
      case "system-get-version" =>
        <version>{versionText(c)}</version> ++ <is-clustered>{c.clustered}</is-clustered>

      case "system-node-get-iter" =>
        iter(api, c.nodes.map(n => nodeRecord(c, n)))

      case "cluster-identity-get" =>
        notClustered()
        <attributes><cluster-identity-info><cluster-name>{c.name}</cluster-name><cluster-serial-number>{c.serial}</cluster-serial-number><cluster-uuid>{c.uuid}</cluster-uuid></cluster-identity-info></attributes>

      case "cluster-create-join-progress-get" =>
        <attributes><cluster-create-join-progress-info><is-complete>{c.clustered}</is-complete><status>{if (c.clustered) "success" else "idle"}</status></cluster-create-join-progress-info></attributes>

      case "cluster-create" =>
        // The base licence element is neither read nor kept: it adds no licence
        val name = required(api, "cluster-name")
        if (c.clustered) fail(s"The node is already part of cluster ${c.name}", EDUPLICATEENTRY)
        c.name = name
        c.serial = serialNumber()
        c.uuid = java.util.UUID.randomUUID().toString
        val nodeName = s"$name-01"
        c.renameNode(c.nodes.head.name, nodeName)
        c.lifs.filter(_.svm == c.adminSvm.name).foreach(l => l.name = s"${nodeName}_${l.name}")
        c.renameSvm(c.adminSvm.name, name)
        NodeSeq.Empty

      case "license-v2-list-info" =>
        <licenses>{c.licenses.map(l => <license-v2-info><description>{l.description}</description><expiration-time>{l.expiration}</expiration-time></license-v2-info>)}</licenses>

      case "license-v2-add" =>
        val codes = (api \ "codes" \ "license-code-v2").map(_.text.trim)
        if (codes.isEmpty) fail("Missing input: codes")
        fail(s"Invalid license code: ${codes.head}", ELICENSEINVALID)

      case "config-backup-settings-get" =>
        <attributes><config-backup-settings-info><destination-url>{c.backupUrl}</destination-url><username-for-destination-url>{c.backupUser}</username-for-destination-url></config-backup-settings-info></attributes>

      case "config-backup-settings-modify" =>
        c.backupUrl = text(api, "destination-url")
        c.backupUser = text(api, "username-for-destination-url")
        NodeSeq.Empty

      case "config-backup-settings-password-set" =>
        c.backupPassword = text(api, "password-for-destination-url")
        NodeSeq.Empty

      case "autosupport-config-modify" =>
        c.node(required(api, "node-name")).asupProxy = text(api, "proxy-url")
        NodeSeq.Empty

      case "virtual-machine-get-info" =>
        c.node(required(api, "node"))
        if (c.accountId.isEmpty) fail("The node's virtual machine information is not available", EOBJECTNOTFOUND)
        <attributes><vm-instance-info><account-id>{c.accountId}</account-id></vm-instance-info></attributes>

      // ---- disks and aggregates
      case "storage-disk-get-iter" =>
        iter(api, c.disks.map(diskRecord))

      case "disk-sanown-assign" =>
        val disk = c.disk(required(api, "disk"))
        val owner = c.node(required(api, "owner"))
        if (disk.owner.nonEmpty) fail(s"Disk ${disk.name} is already owned by ${disk.owner}", EOBJECTINUSE)
        disk.owner = owner.name
        NodeSeq.Empty

      case "aggr-get-iter" =>
        iter(api, c.aggregates.map(a => aggregateRecord(c, a)))

      case "aggr-create" | "aggr-add" =>
        val name = required(api, "aggregate")
        val names = (api \ "disks" \ "disk-info" \ "name").map(_.text.trim)
        if (names.isEmpty) fail("Missing input: disks")
        val disks = names.map(c.disk)
        disks.foreach { d =>
          if (d.owner.isEmpty) fail(s"Disk ${d.name} is not owned by any node")
          if (d.aggregate.nonEmpty) fail(s"Disk ${d.name} is already in aggregate ${d.aggregate}", EOBJECTINUSE)
        }
        val aggregate = if (api.label == "aggr-create") {
          unique(c.aggregates.exists(_.name == name), s"Aggregate $name")
          val a = Aggr(name, disks.head.owner)
          c.aggregates += a
          a
        } else {
          val a = c.aggregate(name)
          if (a.state != "online") fail(s"Aggregate $name is not online")
          a
        }
        disks.foreach(_.aggregate = aggregate.name)
        NodeSeq.Empty

      case "aggr-offline" =>
        val a = c.aggregate(required(api, "aggregate"))
        if (c.volumes.exists(v => v.aggregate == a.name && v.state == "online"))
          fail(s"Aggregate ${a.name} has online volumes", EOBJECTINUSE)
        a.state = "offline"
        NodeSeq.Empty

      case "aggr-destroy" =>
        val a = c.aggregate(required(api, "aggregate"))
        if (a.state != "offline") fail(s"Aggregate ${a.name} must be offline to be destroyed", EOBJECTINUSE)
        if (c.volumes.exists(_.aggregate == a.name)) fail(s"Aggregate ${a.name} contains volumes", EOBJECTINUSE)
        c.disks.filter(_.aggregate == a.name).foreach(_.aggregate = "")
        c.aggregates -= a
        NodeSeq.Empty

      // ---- vservers
      case "vserver-get-iter" =>
        iter(api, c.svms.map(svmRecord))

      case "vserver-create" =>
        notClustered()
        val name = required(api, "vserver-name")
        unique(c.svms.exists(_.name == name), s"Vserver $name")
        val aggregate = c.aggregate(required(api, "root-volume-aggregate"))
        if (aggregate.state != "online") fail(s"Aggregate ${aggregate.name} is not online")
        val ipspace = Some(text(api, "ipspace")).filter(_.nonEmpty).getOrElse("Default")
        if (!c.ipspaces.contains(ipspace)) fail(s"IPspace $ipspace does not exist", EOBJECTNOTFOUND)
        val rootVolume = required(api, "root-volume")
        val style = Some(text(api, "root-volume-security-style")).filter(_.nonEmpty).getOrElse("unix")
        c.svms += Svm(name, "data", ipspace, rootVolume, aggregate.name, (api \ "name-server-switch" \ "nsswitch").map(_.text.trim), style)
        c.exportPolicies += ExportPolicy(name, "default", c.nextId())
        c.volumes += Volume(rootVolume, name, aggregate.name, GB, "volume", "/", "default", "default", style, "0755", vserverRoot = true)
        NodeSeq.Empty

      case "vserver-destroy" =>
        val svm = c.svm(required(api, "vserver-name"))
        if (svm.svmType != "data") fail(s"Vserver ${svm.name} is not a data Vserver")
        if (c.volumes.exists(_.svm == svm.name)) fail(s"Vserver ${svm.name} still has volumes", EOBJECTINUSE)
        c.lifs.filter(_.svm == svm.name).toList.foreach(l => removeLif(c, l))
        c.exportPolicies --= c.exportPolicies.filter(_.svm == svm.name)
        c.exportRules --= c.exportRules.filter(_.svm == svm.name)
        c.users --= c.users.filter(_.svm == svm.name)
        c.dns --= c.dns.filter(_.svm == svm.name)
        c.svms -= svm
        NodeSeq.Empty

      case "vserver-stop" =>
        c.svm(required(api, "vserver-name")).state = "stopped"
        NodeSeq.Empty

      case "vserver-modify" =>
        val svm = c.svm(required(api, "vserver-name"))
        if ((api \ "allowed-protocols").nonEmpty) svm.protocols = (api \ "allowed-protocols" \ "protocol").map(_.text.trim)
        NodeSeq.Empty

      case "nfs-enable" =>
        val svm = scope()
        if (!svm.protocols.contains("nfs")) fail(s"NFS is not allowed on Vserver ${svm.name}")
        svm.nfs = true
        NodeSeq.Empty

      case "nfs-status" =>
        <is-enabled>{scope().nfs}</is-enabled>

      case "net-dns-create" =>
        val svm = scope()
        unique(c.dns.exists(_.svm == svm.name), s"DNS configuration of Vserver ${svm.name}")
        c.dns += Dns(svm.name, (api \ "domains" \ "string").map(_.text.trim), (api \ "name-servers" \ "ip-address").map(_.text.trim))
        NodeSeq.Empty

      // ---- users
      case "security-login-get-iter" =>
        iter(api, c.users.map(userRecord))

      case "security-login-create" =>
        val svm = c.svm(required(api, "vserver"))
        val user = User(svm.name, required(api, "user-name"), required(api, "application"), required(api, "authentication-method"),
          required(api, "role-name"), text(api, "password"))
        unique(c.users.exists(u => u.svm == user.svm && u.name == user.name && u.application == user.application && u.authMethod == user.authMethod),
          s"Login ${user.name} for ${user.application} in Vserver ${user.svm}")
        c.users += user
        NodeSeq.Empty

      case "security-login-modify-password" =>
        val svm = vfiler.map(c.svm).getOrElse(c.adminSvm)
        val name = required(api, "user-name")
        val logins = c.users.filter(u => u.svm == svm.name && u.name == name)
        if (logins.isEmpty) fail(s"User $name does not exist in Vserver ${svm.name}", EOBJECTNOTFOUND)
        logins.foreach(_.password = text(api, "new-password"))
        NodeSeq.Empty

      // ---- volumes
      case "volume-get-iter" =>
        iter(api, c.volumes.map(volumeRecord))

      case "volume-create" =>
        val svm = scope()
        val name = required(api, "volume")
        unique(c.volumes.exists(v => v.svm == svm.name && v.name == name), s"Volume $name in Vserver ${svm.name}")
        val aggregate = c.aggregate(required(api, "containing-aggr-name"))
        if (aggregate.state != "online") fail(s"Aggregate ${aggregate.name} is not online")
        val size = try required(api, "size").toLong catch { case _: NumberFormatException => fail(s"Invalid size: ${text(api, "size")}") }
        val guarantee = Some(text(api, "space-reserve")).filter(_.nonEmpty).getOrElse("volume")
        if (guarantee != "none" && size > c.aggregateTotal(aggregate) - c.aggregateUsed(aggregate))
          fail(s"Not enough space in aggregate ${aggregate.name} for volume $name", ENOSPACE)
        val exportPolicy = Some(text(api, "export-policy")).filter(_.nonEmpty).getOrElse("default")
        if (!c.exportPolicies.exists(p => p.svm == svm.name && p.name == exportPolicy)) fail(s"Export policy $exportPolicy does not exist", EOBJECTNOTFOUND)
        val snapshotPolicy = Some(text(api, "snapshot-policy")).filter(_.nonEmpty).getOrElse("default")
        if (snapshotPolicy != "none" && !c.snapshotPolicies.exists(_.name == snapshotPolicy)) fail(s"Snapshot policy $snapshotPolicy does not exist", EOBJECTNOTFOUND)
        c.volumes += Volume(name, svm.name, aggregate.name, size, guarantee, text(api, "junction-path"), exportPolicy, snapshotPolicy,
          Some(text(api, "volume-security-style")).filter(_.nonEmpty).getOrElse("unix"), text(api, "unix-permissions"))
        NodeSeq.Empty

      case "volume-clone-create" =>
        val svm = scope()
        val parent = c.volume(svm.name, required(api, "parent-volume"))
        val name = required(api, "volume")
        unique(c.volumes.exists(v => v.svm == svm.name && v.name == name), s"Volume $name in Vserver ${svm.name}")
        val junction = if (text(api, "junction-active") == "false") "" else text(api, "junction-path")
        c.volumes += parent.copy(name = name, guarantee = Some(text(api, "space-reserve")).filter(_.nonEmpty).getOrElse(parent.guarantee),
          junction = junction, vserverRoot = false, nodeRoot = false, cloneParent = parent.name)
        NodeSeq.Empty

      case "volume-autosize-set" =>
        val v = c.volume(scope().name, required(api, "volume"))
        v.autosize = Some(text(api, "mode")).filter(_.nonEmpty).getOrElse(v.autosize)
        NodeSeq.Empty

      case "volume-modify-iter" =>
        val query = elements(api \ "query").headOption.getOrElse(fail("Missing input: query"))
        val matching = c.volumes.filter(v => matches(volumeRecord(v), query))
        if (matching.isEmpty) fail("No volume matches the query", EOBJECTNOTFOUND)
        val policy = Some((api \ "attributes" \ "volume-attributes" \ "volume-export-attributes" \ "policy").text.trim).filter(_.nonEmpty)
        val (succeeded, failed) = matching.partition(v => policy.forall(p => c.exportPolicies.exists(e => e.svm == v.svm && e.name == p)))
        policy.foreach(p => succeeded.foreach(_.exportPolicy = p))
        val successes = succeeded.map(v => <volume-modify-iter-info><volume-key>{volumeRecord(v)}</volume-key></volume-modify-iter-info>)
        val failures = failed.map(v => <volume-modify-iter-info><volume-key>{volumeRecord(v)}</volume-key><error-code>{EOBJECTNOTFOUND}</error-code><error-message>Export policy {policy.get} does not exist</error-message></volume-modify-iter-info>)
        <num-succeeded>{succeeded.size}</num-succeeded> ++ <num-failed>{failed.size}</num-failed> ++
          <success-list>{successes}</success-list> ++ <failure-list>{failures}</failure-list>

      case "volume-unmount" =>
        c.volume(scope().name, required(api, "volume-name")).junction = ""
        NodeSeq.Empty

      case "volume-offline" =>
        c.volume(scope().name, required(api, "name")).state = "offline"
        NodeSeq.Empty

      case "volume-destroy" =>
        val v = c.volume(scope().name, required(api, "name"))
        if (v.state != "offline") fail(s"Volume ${v.name} must be offline to be destroyed", EOBJECTINUSE)
        if (c.volumes.exists(o => o.svm == v.svm && o.cloneParent == v.name)) fail(s"Volume ${v.name} has clones", EOBJECTINUSE)
        c.volumes -= v
        NodeSeq.Empty

      case "sis-enable" | "sis-set-config" =>
        val svm = scope()
        val path = required(api, "path")
        val v = c.volume(svm.name, path.stripPrefix("/vol/"))
        if (api.label == "sis-enable") v.sis = true
        else {
          if (!v.sis) fail(s"Efficiency is not enabled on $path")
          v.compression = text(api, "enable-compression") == "true"
          v.schedule = text(api, "schedule")
        }
        NodeSeq.Empty

      case "sis-get-iter" =>
        iter(api, c.volumes.filter(!_.nodeRoot).map(sisRecord))

      case "snapshot-policy-get-iter" =>
        iter(api, c.snapshotPolicies.map(p =>
          <snapshot-policy-info><policy>{p.name}</policy><comment>{p.comment}</comment><enabled>true</enabled><vserver-name>{c.name}</vserver-name><total-schedules>{p.schedules.size}</total-schedules><snapshot-policy-schedules>{p.schedules.map { case (s, n) => <snapshot-schedule-info><schedule>{s}</schedule><count>{n}</count><prefix>{s}</prefix></snapshot-schedule-info> }}</snapshot-policy-schedules></snapshot-policy-info>))

      // ---- export policies and rules
      case "export-policy-get-iter" =>
        iter(api, c.exportPolicies.filter(p => vfiler.forall(_ == p.svm)).map(p =>
          <export-policy-info><policy-name>{p.name}</policy-name><vserver>{p.svm}</vserver><policy-id>{p.id}</policy-id></export-policy-info>))

      case "export-policy-create" =>
        val svm = scope()
        val name = required(api, "policy-name")
        unique(c.exportPolicies.exists(p => p.svm == svm.name && p.name == name), s"Export policy $name in Vserver ${svm.name}")
        c.exportPolicies += ExportPolicy(svm.name, name, c.nextId())
        NodeSeq.Empty

      case "export-policy-destroy" =>
        val svm = scope()
        val name = required(api, "policy-name")
        val policy = c.exportPolicies.find(p => p.svm == svm.name && p.name == name).getOrElse(fail(s"Export policy $name does not exist", EOBJECTNOTFOUND))
        if (name == "default") fail("The default export policy cannot be destroyed", EOBJECTINUSE)
        if (c.volumes.exists(v => v.svm == svm.name && v.exportPolicy == name)) fail(s"Export policy $name is in use by a volume", EOBJECTINUSE)
        c.exportPolicies -= policy
        c.exportRules --= c.exportRules.filter(r => r.svm == svm.name && r.policy == name)
        NodeSeq.Empty

      case "export-rule-get-iter" =>
        iter(api, c.exportRules.filter(r => vfiler.forall(_ == r.svm)).map(r =>
          <export-rule-info><vserver-name>{r.svm}</vserver-name><policy-name>{r.policy}</policy-name><rule-index>{r.index}</rule-index><client-match>{r.clientMatch}</client-match><ro-rule><security-flavor>{r.ro}</security-flavor></ro-rule><rw-rule><security-flavor>{r.rw}</security-flavor></rw-rule><super-user-security><security-flavor>{r.superUser}</security-flavor></super-user-security></export-rule-info>))

      case "export-rule-create" =>
        val svm = scope()
        val policy = required(api, "policy-name")
        if (!c.exportPolicies.exists(p => p.svm == svm.name && p.name == policy)) fail(s"Export policy $policy does not exist", EOBJECTNOTFOUND)
        val index = (0 +: c.exportRules.filter(r => r.svm == svm.name && r.policy == policy).map(_.index)).max + 1
        def flavor(label: String) = Some((api \ label \ "security-flavor").text.trim).filter(_.nonEmpty).getOrElse("any")
        c.exportRules += ExportRule(svm.name, policy, index, required(api, "client-match"), flavor("ro-rule"), flavor("rw-rule"), flavor("super-user-security"))
        NodeSeq.Empty

      // ---- LIFs, ports, VLANs
      case "net-interface-get-iter" =>
        iter(api, c.lifs.filter(l => vfiler.forall(_ == l.svm)).map(l => lifRecord(c, l)))

      case "net-interface-create" =>
        val svm = c.svm(required(api, "vserver"))
        val name = required(api, "interface-name")
        val role = required(api, "role")
        if (!Set("data", "node_mgmt", "cluster_mgmt", "intercluster", "cluster").contains(role)) fail(s"Invalid role: $role")
        if ((role == "data") != (svm.svmType == "data")) fail(s"A LIF with role $role cannot be created in Vserver ${svm.name}")
        unique(c.lifs.exists(l => l.svm == svm.name && l.name == name), s"LIF $name in Vserver ${svm.name}")
        val node = c.node(required(api, "home-node"))
        val port = c.port(node.name, required(api, "home-port"))
        val address = required(api, "address")
        if (c.lifs.exists(_.address == address) || clusters.get(address).exists(_ ne c)) fail(s"Address $address is already in use", EDUPLICATEENTRY)
        val protocols = (api \ "data-protocols" \ "data-protocol").map(_.text.trim)
        val firewall = Some(text(api, "firewall-policy")).filter(_.nonEmpty).getOrElse(role match {
          case "node_mgmt" | "cluster_mgmt" => "mgmt"
          case other => other
        })
        val lif = Lif(svm.name, name, role, node.name, port.name, address, required(api, "netmask"),
          if (protocols.isEmpty) Seq("none") else protocols, firewall, text(api, "comment"))
        c.lifs += lif
        clusters(address) = c
        if (text(api, "return-record") == "true") <result>{lifRecord(c, lif)}</result> else NodeSeq.Empty

      case "net-interface-delete" =>
        val svm = c.svm(required(api, "vserver"))
        val name = required(api, "interface-name")
        removeLif(c, c.lifs.find(l => l.svm == svm.name && l.name == name).getOrElse(fail(s"LIF $name in Vserver ${svm.name} does not exist", EOBJECTNOTFOUND)))
        NodeSeq.Empty

      case "net-port-get-iter" =>
        iter(api, c.ports.map(portRecord))

      case "net-vlan-get-iter" =>
        iter(api, c.ports.filter(_.portType == "vlan").map(vlanRecord))

      case "net-vlan-create" | "net-vlan-delete" =>
        val info = (api \ "vlan-info").headOption.getOrElse(fail("Missing input: vlan-info"))
        val node = c.node(required(info, "node"))
        val parent = c.port(node.name, required(info, "parent-interface"))
        val vlanId = try required(info, "vlanid").toInt catch { case _: NumberFormatException => fail(s"Invalid vlanid: ${text(info, "vlanid")}") }
        if (vlanId < 1 || vlanId > 4094) fail(s"Invalid vlanid: $vlanId")
        val existing = c.ports.find(p => p.node == node.name && p.parent == parent.name && p.vlanId == vlanId)
        if (api.label == "net-vlan-create") {
          if (parent.portType != "physical") fail(s"Port ${parent.name} is not a physical port")
          unique(existing.nonEmpty, s"VLAN ${parent.name}-$vlanId on node ${node.name}")
          c.ports += Port(node.name, s"${parent.name}-$vlanId", "vlan", parent.name, vlanId)
        } else {
          val vlan = existing.getOrElse(fail(s"VLAN ${parent.name}-$vlanId does not exist on node ${node.name}", EOBJECTNOTFOUND))
          if (c.lifs.exists(l => l.node == node.name && l.port == vlan.name)) fail(s"VLAN ${vlan.name} hosts LIFs", EOBJECTINUSE)
          c.ports -= vlan
          c.broadcastDomains.foreach(d => d.ports = d.ports.filterNot(_ == s"${node.name}:${vlan.name}"))
        }
        NodeSeq.Empty

      // ---- routes
      case "net-routing-group-route-get-iter" =>
        iter(api, c.routingGroupRoutes.map(r =>
          <routing-group-route-info><vserver>{r.svm}</vserver><routing-group>{r.routingGroup}</routing-group><destination-address>{r.destination}</destination-address><gateway-address>{r.gateway}</gateway-address><metric>{r.metric}</metric></routing-group-route-info>))

      case "net-routing-group-route-create" =>
        val svm = c.svm(required(api, "vserver"))
        val route = RoutingGroupRoute(svm.name, required(api, "routing-group"), required(api, "destination-address"),
          required(api, "gateway-address"), Some(text(api, "metric")).filter(_.nonEmpty).getOrElse("20"))
        unique(c.routingGroupRoutes.exists(r => r.copy(metric = "") == route.copy(metric = "")), s"Route ${route.destination} via ${route.gateway}")
        c.routingGroupRoutes += route
        NodeSeq.Empty

      case "net-routes-create" =>
        val svm = scope()
        val route = Route(svm.name, required(api, "destination"), required(api, "gateway"), Some(text(api, "metric")).filter(_.nonEmpty).getOrElse("20"))
        unique(c.routes.exists(r => r.svm == route.svm && r.destination == route.destination && r.gateway == route.gateway), s"Route ${route.destination} via ${route.gateway}")
        c.routes += route
        NodeSeq.Empty

      // ---- IP spaces and broadcast domains
      case "net-ipspaces-get-iter" =>
        iter(api, c.ipspaces.map(i => <net-ipspaces-info><ipspace>{i}</ipspace><vservers>{c.svms.filter(_.ipspace == i).map(s => <vserver-name>{s.name}</vserver-name>)}</vservers></net-ipspaces-info>))

      case "net-ipspaces-create" =>
        val name = required(api, "ipspace")
        unique(c.ipspaces.contains(name), s"IPspace $name")
        c.ipspaces += name
        NodeSeq.Empty

      case "net-ipspaces-destroy" =>
        val name = required(api, "ipspace")
        if (!c.ipspaces.contains(name)) fail(s"IPspace $name does not exist", EOBJECTNOTFOUND)
        if (name == "Default" || name == "Cluster") fail(s"IPspace $name cannot be destroyed", EOBJECTINUSE)
        if (c.svms.exists(_.ipspace == name) || c.broadcastDomains.exists(_.ipspace == name)) fail(s"IPspace $name is in use", EOBJECTINUSE)
        c.ipspaces -= name
        NodeSeq.Empty

      case "net-port-broadcast-domain-get-iter" =>
        iter(api, c.broadcastDomains.map(d =>
          <net-port-broadcast-domain-info><broadcast-domain>{d.name}</broadcast-domain><ipspace>{d.ipspace}</ipspace><mtu>{d.mtu}</mtu><ports>{d.ports.map(p => <port-info><port>{p}</port></port-info>)}</ports></net-port-broadcast-domain-info>))

      case "net-port-broadcast-domain-create" =>
        val name = required(api, "broadcast-domain")
        val ipspace = required(api, "ipspace")
        if (!c.ipspaces.contains(ipspace)) fail(s"IPspace $ipspace does not exist", EOBJECTNOTFOUND)
        unique(c.broadcastDomains.exists(_.name == name), s"Broadcast domain $name")
        val mtu = try required(api, "mtu").toInt catch { case _: NumberFormatException => fail(s"Invalid mtu: ${text(api, "mtu")}") }
        val ports = (api \ "ports" \ "net-qualified-port-name").map(_.text.trim).map { qualified =>
          qualified.split(":", 2) match {
            case Array(n, p) =>
              val port = c.port(c.node(n).name, p)
              val name = s"${port.node}:${port.name}"
              c.broadcastDomains.find(_.ports.contains(name)).foreach(d => fail(s"Port $name is already in broadcast domain ${d.name}", EOBJECTINUSE))
              name
            case _ => fail(s"Invalid port name: $qualified")
          }
        }
        c.broadcastDomains += BroadcastDomain(name, ipspace, mtu, ports)
        NodeSeq.Empty

      case "net-port-broadcast-domain-destroy" =>
        val name = required(api, "broadcast-domain")
        val ipspace = required(api, "ipspace")
        c.broadcastDomains -= c.broadcastDomains.find(d => d.name == name && d.ipspace == ipspace)
          .getOrElse(fail(s"Broadcast domain $name in IPspace $ipspace does not exist", EOBJECTNOTFOUND))
        NodeSeq.Empty

      case other => fail(s"Unable to find API: $other", EAPINOTFOUND)
    }
  }

  // A LIF goes; its address stops answering unless another LIF holds it
  private def removeLif(c: Cluster, lif: Lif): Unit = {
    c.lifs -= lif
    if (!c.lifs.exists(_.address == lif.address) && clusters.get(lif.address).exists(_ eq c)) clusters -= lif.address
  }

  // ---------------------------------------------------------------------------------------------
  // Control calls

  private def handleControl(exchange: HttpExchange): Unit = try {
    val body = readAll(exchange.getRequestBody)
    val route = exchange.getRequestURI.getPath.stripPrefix("/_control/zapi/")
    def fields = if (body.trim.isEmpty) Map.empty[String, JsValue] else body.parseJson.asJsObject.fields
    (exchange.getRequestMethod, route) match {
      case ("POST", "cluster") => StandIns.respond(exchange, 200, "application/json", synchronized(seed(fields)).compactPrint)
      case _ => StandIns.respond(exchange, 404, "application/json", JsObject("error" -> JsString(s"no control call ${exchange.getRequestMethod} $route")).compactPrint)
    }
  } catch {
    case e: Exception => StandIns.respond(exchange, 400, "application/json", JsObject("error" -> JsString(String.valueOf(e.getMessage))).compactPrint)
  }

  private def string(f: Map[String, JsValue], key: String, default: String = null): String = f.get(key) match {
    case Some(JsString(s)) => s
    case _ if default != null => default
    case _ => throw new IllegalArgumentException(s"$key is required")
  }

  private def number(f: Map[String, JsValue], key: String, default: Double): Double = f.get(key) match {
    case Some(JsNumber(n)) => n.toDouble
    case _ => default
  }

  private def objects(f: Map[String, JsValue], key: String): Seq[Map[String, JsValue]] = f.get(key) match {
    case Some(JsArray(items)) => items.map(_.asJsObject.fields)
    case _ => Nil
  }

  /**
   * A cluster already set up on a deployed VSA, answering on `address` (its cluster management
   * LIF), and on nodeAddress / interclusterAddress / the SVMs' mgmtAddress and dataAddress when given;
   * an SVM has the export policy "default" and those named in its exportPolicies.
   */
  private def seed(f: Map[String, JsValue]): JsValue = {
    val address = string(f, "address")
    val c = new Cluster
    c.name = string(f, "clusterName")
    c.serial = string(f, "serialNumber", serialNumber())
    c.uuid = java.util.UUID.randomUUID().toString
    c.version = string(f, "version", c.version)
    c.accountId = string(f, "accountId", "")
    val netmask = string(f, "netmask", "255.255.255.0")
    val node = ClusterNode(string(f, "nodeName", s"${c.name}-01"), string(f, "model", "VSA"), serialNumber(), serialNumber())
    c.nodes += node
    val portNames = f.get("ports") match {
      case Some(JsArray(items)) => items.collect { case JsString(p) => p }
      case _ => Seq("e0a", "e0b")
    }
    c.ports ++= portNames.map(p => Port(node.name, p, "physical"))
    c.broadcastDomains += BroadcastDomain("Default", "Default", 1500, portNames.map(p => s"${node.name}:$p"))
    c.svms += Svm(c.name, "admin")
    c.svms += Svm(node.name, "node")
    c.users ++= Seq("console", "http", "ontapi", "ssh").map(app => User(c.name, string(f, "userName", "admin"), app, "password", "admin", string(f, "password")))
    val disks = f.get("disks") match {
      case Some(_) => objects(f, "disks")
      case None => Seq(Map[String, JsValue]("device" -> JsString("xvdb"), "sizeGb" -> JsNumber(140), "aggregate" -> JsString("aggr0")))
    }
    disks.foreach { d =>
      val aggregate = string(d, "aggregate", "")
      val owned = aggregate.nonEmpty || d.get("owned").forall(_ == JsTrue)
      c.addDisk(string(d, "device"), (number(d, "sizeGb", 0) * GB).toLong, if (owned) node.name else "", aggregate)
    }
    c.disks.map(_.aggregate).filter(_.nonEmpty).distinct.foreach(a => c.aggregates += Aggr(a, node.name))
    c.aggregates.find(_.name == "aggr0").foreach(a =>
      c.volumes += Volume("vol0", node.name, a.name, c.aggregateTotal(a) * 9 / 10, "volume", "", "", "default", "unix", "0755", nodeRoot = true))
    def lif(svm: String, name: String, role: String, lifAddress: String, protocols: Seq[String], firewall: String): Unit = {
      if (clusters.get(lifAddress).exists(_ ne clusters.getOrElse(address, null))) throw new IllegalArgumentException(s"$lifAddress is already in use")
      c.lifs += Lif(svm, name, role, node.name, portNames.head, lifAddress, netmask, protocols, firewall, "")
    }
    lif(c.name, "cluster_mgmt", "cluster_mgmt", address, Seq("none"), "mgmt")
    f.get("nodeAddress").collect { case JsString(a) => lif(c.name, s"${node.name}_mgmt1", "node_mgmt", a, Seq("none"), "mgmt") }
    f.get("interclusterAddress").collect { case JsString(a) => lif(c.name, s"${node.name}_icl1", "intercluster", a, Seq("none"), "intercluster") }
    objects(f, "svms").foreach { s =>
      val name = string(s, "name")
      val aggregate = c.aggregates.find(_.name == string(s, "aggregate")).getOrElse(throw new IllegalArgumentException(s"no aggregate ${string(s, "aggregate")}"))
      c.svms += Svm(name, "data", "Default", s"${name}_root", aggregate.name, Seq("file"), "unix", protocols = Seq("nfs"), nfs = true)
      c.exportPolicies += ExportPolicy(name, "default", c.nextId())
      s.get("exportPolicies").collect { case JsArray(names) => names.collect { case JsString(p) => c.exportPolicies += ExportPolicy(name, p, c.nextId()) } }
      c.volumes += Volume(s"${name}_root", name, aggregate.name, GB, "volume", "/", "default", "default", "unix", "0755", vserverRoot = true)
      s.get("mgmtAddress").collect { case JsString(a) => lif(name, s"${name}_mgmt", "data", a, Seq("none"), "mgmt") }
      s.get("dataAddress").collect { case JsString(a) => lif(name, s"${name}_data", "data", a, Seq("nfs"), "data") }
    }
    // The addresses the former cluster at this address answered on are dropped with it
    clusters.get(address).foreach(old => clusters.retain { case (_, x) => x ne old })
    c.lifs.foreach(l => clusters(l.address) = c)

    JsObject(
      "address" -> JsString(address),
      "clusterName" -> JsString(c.name),
      "addresses" -> JsArray(c.lifs.map(l => JsString(l.address)).toVector),
      "nodes" -> JsArray(c.nodes.map(n => JsString(n.name)).toVector),
      "disks" -> JsArray(c.disks.map(d => JsObject("name" -> JsString(d.name), "device" -> JsString(d.device),
        "owner" -> JsString(d.owner), "aggregate" -> JsString(d.aggregate))).toVector),
      "aggregates" -> JsArray(c.aggregates.map(a => JsString(a.name)).toVector),
      "svms" -> JsArray(c.svms.map(s => JsString(s.name)).toVector))
  }
}
