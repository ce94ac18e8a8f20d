package com.soltevo.oncloud.stubs

// Stands in for Nexus switches: the NETCONF 1.0 XML agent (SSH subsystem "xmlagent" on port 22) that
// NetconfSshClient talks to, one switch per loopback address, seeded by POST /_control/nexus/switch.

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpHandler}
import org.apache.sshd.common.NamedFactory
import org.apache.sshd.common.cipher.{BuiltinCiphers, Cipher}
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.common.mac.{BuiltinMacs, Mac}
import org.apache.sshd.common.signature.{BuiltinSignatures, Signature}
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.subsystem.SubsystemFactory
import org.apache.sshd.server.{Environment, ExitCallback, ServerBuilder, SshServer}
import spray.json._

import scala.collection.JavaConverters._
import scala.xml._

object NexusStandIn {

  case class VlanInterface(vrf: String = "default", addresses: Vector[String] = Vector(), up: Boolean = false)

  case class Neighbor(remoteAs: Long, password: Option[String] = None)

  case class BgpVrf(networks: Vector[String] = Vector(), neighbors: Map[String, Neighbor] = Map())

  case class Bgp(asn: Long, vrfs: Map[String, BgpVrf] = Map())

  /**
   * The configuration of one switch. Ports are the physical interfaces, each with the VLANs it
   * carries; show vlan brief lists a port under every existing VLAN it carries.
   */
  case class Config(vlans: Map[Int, String] = Map(1 -> "default"),
                    ports: Vector[(String, Set[Int])] = (1 to 4).map(n => s"Ethernet1/$n" -> Set(1)).toVector,
                    vlanInterfaces: Map[Int, VlanInterface] = Map(),
                    vrfs: Vector[String] = Vector("default", "management"),
                    bgp: Option[Bgp] = None,
                    saved: Boolean = true)

  class Switch(val address: String) {
    var users = Map[String, String]()
    var hostName = s"switch-$address"
    var model = "Nexus9000 C93180YC-EX chassis"
    var version = "7.0(3)I7(8)"
    var config = Config()
  }

  private val switches = new ConcurrentHashMap[String, Switch]()

  private val sessionIds = new AtomicInteger()

  private val endOfMessage = "]]>]]>"

  def start(): Unit = {
    val hostKeyDir = Files.createTempDirectory("nexus-standin")
    val hostKey = new SimpleGeneratorHostKeyProvider(hostKeyDir.resolve("hostkey.ser"))
    hostKey.setAlgorithm("RSA")

    val server = SshServer.setUpDefaultServer()
    server.setHost("0.0.0.0")
    server.setPort(22)
    server.setKeyPairProvider(hostKey)
    // The client's SSH library knows only SHA-1 key exchanges, ssh-rsa host keys, AES CTR/CBC and
    // HMAC-SHA1, of which the server's defaults keep only some
    server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
      Seq(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg1).asJava, ServerBuilder.DH2KEX))
    server.setSignatureFactories(Seq[NamedFactory[Signature]](BuiltinSignatures.rsa).asJava)
    server.setCipherFactories(Seq[NamedFactory[Cipher]](BuiltinCiphers.aes128ctr, BuiltinCiphers.aes256ctr,
      BuiltinCiphers.aes128cbc, BuiltinCiphers.aes256cbc).asJava)
    server.setMacFactories(Seq[NamedFactory[Mac]](BuiltinMacs.hmacsha1, BuiltinMacs.hmacsha196).asJava)
    server.setPasswordAuthenticator(new PasswordAuthenticator {
      override def authenticate(userName: String, password: String, session: ServerSession): Boolean =
        Option(switches.get(localAddress(session))).exists(_.users.get(userName).contains(password))
    })
    server.setSubsystemFactories(Seq(new SubsystemFactory {
      override def getName: String = "xmlagent"
      override def createSubsystem(channel: ChannelSession): Command = new XmlAgent(switches.get(localAddress(channel.getSession)))
    }).asJava)
    server.start()

    StandIns.http.createContext("/_control/nexus/switch", new HttpHandler {
      override def handle(exchange: HttpExchange): Unit = {
        val (status, body) =
          if (exchange.getRequestMethod != "POST") (405, JsObject("error" -> JsString("POST only")))
          else seed(new String(readAll(exchange.getRequestBody), UTF_8))
        val bytes = body.compactPrint.getBytes(UTF_8)
        exchange.getResponseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
      }
    })
  }

  // {address, userName, password, hostName?, model?, version?, bgpAsn?}: adds the user to the switch at address
  private def seed(body: String): (Int, JsValue) = {
    val fields = body.parseJson.asJsObject.fields
    def field(name: String) = fields.get(name).collect { case JsString(value) => value }
    (field("address"), field("userName"), field("password")) match {
      case (Some(address), Some(userName), Some(password)) =>
        val switch = switches.computeIfAbsent(address, new java.util.function.Function[String, Switch] {
          override def apply(address: String) = new Switch(address)
        })
        switch.synchronized {
          switch.users += userName -> password
          field("hostName").foreach(switch.hostName = _)
          field("model").foreach(switch.model = _)
          field("version").foreach(switch.version = _)
          // A switch already running BGP under its own AS number
          fields.get("bgpAsn").collect { case JsNumber(asn) => switch.config = switch.config.copy(bgp = Some(Bgp(asn.toLong))) }
          (200, JsObject("address" -> JsString(address), "hostName" -> JsString(switch.hostName),
            "model" -> JsString(switch.model), "version" -> JsString(switch.version),
            "users" -> JsArray(switch.users.keys.toVector.sorted.map(JsString(_)))))
        }
      case _ => (400, JsObject("error" -> JsString("address, userName and password are required")))
    }
  }

  private def localAddress(session: org.apache.sshd.common.session.Session): String =
    session.getIoSession.getLocalAddress.asInstanceOf[InetSocketAddress].getAddress.getHostAddress

  private def readAll(in: InputStream): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val buffer = new Array[Byte](4096)
    Iterator.continually(in.read(buffer)).takeWhile(_ >= 0).foreach(out.write(buffer, 0, _))
    out.toByteArray
  }

  /**
   * One NETCONF session: sends the hello, then answers each rpc until close-session or the end of
   * input.
   */
  class XmlAgent(switch: Switch) extends Command with Runnable {
    private var in: InputStream = _
    private var out: OutputStream = _
    private var exit: ExitCallback = _

    override def setInputStream(in: InputStream): Unit = this.in = in
    override def setOutputStream(out: OutputStream): Unit = this.out = out
    override def setErrorStream(err: OutputStream): Unit = ()
    override def setExitCallback(exit: ExitCallback): Unit = this.exit = exit
    override def start(channel: ChannelSession, env: Environment): Unit = new Thread(this, "nexus-xmlagent").start()
    override def destroy(channel: ChannelSession): Unit = ()

    override def run(): Unit = {
      try {
        send(<hello xmlns="urn:ietf:params:xml:ns:netconf:base:1.0">
               <capabilities><capability>urn:ietf:params:xml:ns:netconf:base:1.0</capability></capabilities>
               <session-id>{sessionIds.incrementAndGet()}</session-id>
             </hello>)
        var open = true
        while (open) readMessage() match {
          case None => open = false
          case Some(text) =>
            val message = XML.loadString(text.trim)
            if (message.label == "rpc") {
              val operation = message.child.collectFirst { case e: Elem => e }
              send(reply(message \@ "message-id", operation))
              open = !operation.exists(_.label == "close-session")
            }
        }
      } finally exit.onExit(0)
    }

    private def reply(messageId: String, operation: Option[Elem]): Elem = {
      // Built without namespace declarations: they are printed inside the reply, which binds nf
      val content = operation match {
        case Some(get) if get.label == "get" =>
          (get \ "filter" \ "show" \ "_").headOption.flatMap(show) match {
            case Some(data) => Right(<nf:data><show>{data}</show></nf:data>)
            case None => Left(s"Syntax error while parsing show ${(get \ "filter" \ "show").text}")
          }
        case Some(exec) if exec.label == "exec-command" => execute((exec \ "cmd").text).right.map(_ => <nf:ok/>)
        case Some(close) if close.label == "close-session" => Right(<nf:ok/>)
        case other => Left(s"Unsupported operation ${other.map(_.label).getOrElse("")}")
      }
      <nf:rpc-reply xmlns:nf="urn:ietf:params:xml:ns:netconf:base:1.0" xmlns="http://www.cisco.com/nxos:1.0" message-id={messageId}>{
        content match {
          case Right(node) => node
          case Left(message) =>
            <nf:rpc-error>
              <nf:error-type>application</nf:error-type>
              <nf:error-tag>invalid-value</nf:error-tag>
              <nf:error-severity>error</nf:error-severity>
              <nf:error-message>{message}</nf:error-message>
            </nf:rpc-error>
        }
      }</nf:rpc-reply>
    }

    // The rows of the show command that command (the element inside show) names
    private def show(command: Node): Option[Node] = {
      val config = switch.synchronized(switch.config)
      (command.label, (command \ "_").map(_.label)) match {
        case ("vlan", Seq("brief")) =>
          Some(el("vlan", el("brief", el("__readonly__", el("TABLE_vlanbriefxbrief", config.vlans.toSeq.sortBy(_._1).map { case (id, name) =>
            el("ROW_vlanbriefxbrief", leaf("vlanshowbr-vlanid", id), leaf("vlanshowbr-vlanid-utf", id),
              leaf("vlanshowbr-vlanname", name), leaf("vlanshowbr-vlanstate", "active"),
              leaf("vlanshowbr-shutstate", "noshutdown"),
              leaf("vlanshowplist-ifidx", config.ports.filter(_._2.contains(id)).map(_._1).mkString(",")))
          }: _*)))))
        case ("ip", Seq("interface")) if (command \ "interface" \ "vrf" \ "all").nonEmpty =>
          val management = el("ROW_intf", leaf("vrf-name-out", "management"), leaf("intf-name", "mgmt0"),
            leaf("proto-state", "up"), leaf("link-state", "up"), leaf("admin-state", "up"),
            leaf("prefix", switch.address), leaf("masklen", 8))
          val vlanInterfaces = config.vlanInterfaces.toSeq.sortBy(_._1).filter(_._2.addresses.nonEmpty).map { case (id, vlanInterface) =>
            val state = if (vlanInterface.up) "up" else "down"
            val Array(prefix, masklen) = vlanInterface.addresses.head.split("/")
            el("ROW_intf", Seq(leaf("vrf-name-out", vlanInterface.vrf), leaf("intf-name", s"Vlan$id"),
              leaf("proto-state", state), leaf("link-state", state), leaf("admin-state", state),
              leaf("prefix", prefix), leaf("masklen", masklen)) ++
              (if (vlanInterface.addresses.size > 1) Seq(el("TABLE_secondary_address", vlanInterface.addresses.tail.map { address =>
                val Array(prefix1, masklen1) = address.split("/")
                el("ROW_secondary_address", leaf("prefix1", prefix1), leaf("masklen1", masklen1))
              }: _*)) else Seq()): _*)
          }
          Some(el("ip", el("interface", el("vrf", el("all", el("__readonly__", el("TABLE_intf", management +: vlanInterfaces: _*)))))))
        case ("vrf", Seq()) =>
          Some(el("vrf", el("__readonly__", el("TABLE_vrf", config.vrfs.zipWithIndex.map { case (name, index) =>
            el("ROW_vrf", leaf("vrf_name", name), leaf("vrf_id", index + 1), leaf("vrf_state", "Up"))
          }: _*))))
        case ("version", Seq()) =>
          Some(el("version", el("__readonly__", leaf("host_name", switch.hostName), leaf("sys_ver_str", switch.version),
            leaf("chassis_id", switch.model))))
        case _ => None
      }
    }

    private def execute(cmd: String): Either[String, Unit] = switch.synchronized {
      Cli.run(switch.config, cmd.split(";").map(_.trim).filter(_.nonEmpty)).right.map(switch.config = _)
    }

    // The next message without its end-of-message marker; None at the end of input
    private def readMessage(): Option[String] = {
      val message = new ByteArrayOutputStream()
      var byte = in.read()
      while (byte >= 0) {
        message.write(byte)
        if (message.size >= endOfMessage.length && message.toString("UTF-8").endsWith(endOfMessage))
          return Some(message.toString("UTF-8").dropRight(endOfMessage.length))
        byte = in.read()
      }
      None
    }

    private def send(message: Elem): Unit = {
      out.write(("<?xml version=\"1.0\"?>\n" + message.toString + "\n" + endOfMessage).getBytes(UTF_8))
      out.flush()
    }
  }

  private def el(label: String, children: Node*): Elem = Elem(null, label, Null, TopScope, true, children: _*)

  private def leaf(label: String, value: Any): Elem = el(label, Text(value.toString))

  /**
   * The CLI lines of one exec-command, applied in order to a copy of the configuration through a
   * stack of modes; the first line that fails fails them all and the switch keeps its configuration.
   */
  object Cli {

    sealed trait Mode
    case object Exec extends Mode
    case object Configure extends Mode
    case class VlanMode(id: Int) extends Mode
    case class VrfContextMode(name: String) extends Mode
    case class BgpMode(asn: Long) extends Mode
    case class BgpVrfMode(vrf: String) extends Mode
    case class BgpAddressFamilyMode(vrf: String) extends Mode
    case class NeighborMode(vrf: String, address: String) extends Mode
    case class NeighborAddressFamilyMode(vrf: String, address: String) extends Mode
    case class VlanInterfaceMode(id: Int) extends Mode
    case class PortsMode(ports: Seq[String]) extends Mode

    private val Ip = """(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})"""
    private val Address = Ip.r
    private val Cidr = s"$Ip/(\\d{1,2})".r
    private val Number = """(\d{1,10})""".r
    private val VlanName = """(?i)Vlan\s*(\d{1,4})""".r
    private val Port = """(?i)eth(?:ernet)?\s*(\d+/\d+)""".r

    def run(start: Config, lines: Seq[String]): Either[String, Config] = {
      val result = lines.foldLeft[Either[String, (Config, List[Mode])]](Right((start, List(Exec)))) {
        case (Right((config, modes)), line) =>
          line match {
            case "exit" => Right((config, if (modes.tail.isEmpty) modes else modes.tail))
            case _ => command(config, modes.head, line.split("\\s+").toList).right.map { case (next, entered) =>
              (if (next == config || line == "copy running-config startup-config") next else next.copy(saved = false), entered.toList ++ modes)
            }.left.map(why => s"% $why: $line")
          }
        case (error, _) => error
      }
      result.right.map(_._1)
    }

    private def vlanId(text: String): Either[String, Int] = text match {
      case Number(n) if n.toInt >= 1 && n.toInt <= 4094 => Right(n.toInt)
      case _ => Left("Invalid VLAN id")
    }

    private def asn(text: String): Either[String, Long] = text match {
      case Number(n) if n.toLong >= 1 && n.toLong <= 4294967295L => Right(n.toLong)
      case _ => Left("Invalid AS number")
    }

    private def isAddress(text: String) = text match {
      case Address(a, b, c, d) => Seq(a, b, c, d).forall(_.toInt <= 255)
      case _ => false
    }

    private def isCidr(text: String) = text match {
      case Cidr(a, b, c, d, bits) => Seq(a, b, c, d).forall(_.toInt <= 255) && bits.toInt <= 32
      case _ => false
    }

    private def ok(config: Config, entered: Mode*): Either[String, (Config, Seq[Mode])] = Right((config, entered))

    private def fail(why: String): Either[String, (Config, Seq[Mode])] = Left(why)

    // The configuration after one line in mode, and the mode the line entered, if any
    private def command(config: Config, mode: Mode, words: List[String]): Either[String, (Config, Seq[Mode])] = (mode, words) match {
      case (Exec, List("configure", "terminal")) => ok(config, Configure)
      case (Exec, List("copy", "running-config", "startup-config")) => ok(config.copy(saved = true))

      case (Configure, List("vlan", id)) => vlanId(id).right.flatMap { id =>
        ok(if (config.vlans.contains(id)) config else config.copy(vlans = config.vlans + (id -> f"VLAN$id%04d")), VlanMode(id))
      }
      case (Configure, List("no", "vlan", id)) => vlanId(id).right.flatMap {
        case 1 => fail("Default VLAN 1 cannot be deleted")
        case id if !config.vlans.contains(id) => fail(s"VLAN $id does not exist")
        case id => ok(config.copy(vlans = config.vlans - id))
      }
      case (Configure, List("vrf", "context", name)) =>
        ok(if (config.vrfs.contains(name)) config else config.copy(vrfs = config.vrfs :+ name), VrfContextMode(name))
      case (Configure, List("no", "vrf", "context", name)) =>
        if (name == "default" || name == "management") fail(s"VRF $name cannot be deleted")
        else if (!config.vrfs.contains(name)) fail(s"VRF $name does not exist")
        else ok(config.copy(vrfs = config.vrfs.filterNot(_ == name),
          // Interfaces of a deleted VRF lose their membership and addresses
          vlanInterfaces = config.vlanInterfaces.mapValues(i => if (i.vrf == name) i.copy(vrf = "default", addresses = Vector()) else i).toMap,
          bgp = config.bgp.map(bgp => bgp.copy(vrfs = bgp.vrfs - name))))
      case (Configure, List("router", "bgp", number)) => asn(number).right.flatMap { asn =>
        config.bgp match {
          case Some(bgp) if bgp.asn != asn => fail(s"BGP is already running with AS ${bgp.asn}")
          case Some(_) => ok(config, BgpMode(asn))
          case None => ok(config.copy(bgp = Some(Bgp(asn))), BgpMode(asn))
        }
      }
      case (Configure, "interface" :: rest) => rest.mkString(" ") match {
        case VlanName(id) => vlanId(id).right.flatMap { id =>
          ok(if (config.vlanInterfaces.contains(id)) config else config.copy(vlanInterfaces = config.vlanInterfaces + (id -> VlanInterface())),
            VlanInterfaceMode(id))
        }
        case list =>
          val names = list.split(",").map(_.trim).toSeq.map {
            case Port(number) => s"Ethernet$number"
            case other => other
          }
          names.find(name => !config.ports.exists(_._1 == name)) match {
            case Some(unknown) => fail(s"Invalid interface $unknown")
            case None => ok(config, PortsMode(names))
          }
      }
      case (Configure, "no" :: "interface" :: rest) => rest.mkString(" ") match {
        case VlanName(id) if config.vlanInterfaces.contains(id.toInt) => ok(config.copy(vlanInterfaces = config.vlanInterfaces - id.toInt))
        case other => fail(s"Invalid interface $other")
      }

      case (VlanMode(id), List("name", name)) =>
        if (name.length > 32) fail("VLAN name longer than 32 characters")
        else ok(config.copy(vlans = config.vlans + (id -> name)))

      case (BgpMode(_), List("vrf", name)) =>
        if (!config.vrfs.contains(name)) fail(s"VRF $name does not exist")
        else {
          val bgp = config.bgp.get
          ok(if (bgp.vrfs.contains(name)) config else config.copy(bgp = Some(bgp.copy(vrfs = bgp.vrfs + (name -> BgpVrf())))), BgpVrfMode(name))
        }
      case (BgpMode(_), List("no", "vrf", name)) =>
        val bgp = config.bgp.get
        if (!bgp.vrfs.contains(name)) fail(s"VRF $name is not configured under BGP")
        else ok(config.copy(bgp = Some(bgp.copy(vrfs = bgp.vrfs - name))))

      case (BgpVrfMode(vrf), List("address-family", "ipv4", "unicast")) => ok(config, BgpAddressFamilyMode(vrf))
      case (BgpVrfMode(vrf), List("neighbor", address, "remote-as", number)) =>
        if (!isAddress(address)) fail("Invalid neighbor address")
        else asn(number).right.flatMap { remoteAs =>
          ok(updateBgpVrf(config, vrf)(v => v.copy(neighbors = v.neighbors + (address -> Neighbor(remoteAs, v.neighbors.get(address).flatMap(_.password))))),
            NeighborMode(vrf, address))
        }
      case (BgpAddressFamilyMode(vrf), List("network", cidr)) =>
        if (!isCidr(cidr)) fail("Invalid network")
        else ok(updateBgpVrf(config, vrf)(v => if (v.networks.contains(cidr)) v else v.copy(networks = v.networks :+ cidr)))
      case (NeighborMode(vrf, address), List("password", "0", key)) =>
        ok(updateBgpVrf(config, vrf)(v => v.copy(neighbors = v.neighbors + (address -> v.neighbors(address).copy(password = Some(key))))))
      case (NeighborMode(vrf, address), List("address-family", "ipv4", "unicast")) => ok(config, NeighborAddressFamilyMode(vrf, address))

      case (VlanInterfaceMode(id), List("vrf", "member", name)) =>
        if (!config.vrfs.contains(name)) fail(s"VRF $name does not exist")
        // Joining a VRF removes the interface's addresses
        else ok(updateVlanInterface(config, id)(_.copy(vrf = name, addresses = Vector())))
      case (VlanInterfaceMode(id), List("ip", "address", cidr)) =>
        if (!isCidr(cidr)) fail("Invalid IP address")
        else ok(updateVlanInterface(config, id)(i => i.copy(addresses = cidr +: i.addresses.drop(1).filterNot(_ == cidr))))
      case (VlanInterfaceMode(id), List("ip", "address", cidr, "secondary")) =>
        val addresses = config.vlanInterfaces(id).addresses
        if (!isCidr(cidr)) fail("Invalid IP address")
        else if (addresses.isEmpty) fail("Configure the primary address first")
        else if (addresses.contains(cidr)) fail(s"Address $cidr is already configured")
        else ok(updateVlanInterface(config, id)(i => i.copy(addresses = i.addresses :+ cidr)))
      case (VlanInterfaceMode(id), List("no", "shutdown")) => ok(updateVlanInterface(config, id)(_.copy(up = true)))
      case (VlanInterfaceMode(id), List("shutdown")) => ok(updateVlanInterface(config, id)(_.copy(up = false)))

      case (PortsMode(ports), List("switchport", "trunk", "allowed", "vlan", "add", id)) => vlanId(id).right.flatMap { id =>
        ok(config.copy(ports = config.ports.map { case (port, vlans) => (port, if (ports.contains(port)) vlans + id else vlans) }))
      }

      case _ => fail("Invalid command")
    }

    private def updateBgpVrf(config: Config, vrf: String)(f: BgpVrf => BgpVrf): Config = {
      val bgp = config.bgp.get
      config.copy(bgp = Some(bgp.copy(vrfs = bgp.vrfs + (vrf -> f(bgp.vrfs(vrf))))))
    }

    private def updateVlanInterface(config: Config, id: Int)(f: VlanInterface => VlanInterface): Config =
      config.copy(vlanInterfaces = config.vlanInterfaces + (id -> f(config.vlanInterfaces(id))))
  }
}
