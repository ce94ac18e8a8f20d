package com.soltevo.oncloud.stubs

// Stands in for the AWS endpoints the program reaches through the AWS SDK v1 (EC2, CloudFormation,
// Direct Connect, IAM, S3): HTTPS on 127.0.0.1:443, found through stubs/aws-hosts; state in memory.

import java.io.{File, FileInputStream}
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.file.Files
import java.security.{KeyStore, MessageDigest}
import java.text.SimpleDateFormat
import java.util.concurrent.{Executors, ThreadFactory, TimeUnit}
import java.util.{Date, TimeZone, UUID}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpsConfigurator, HttpsServer}
import spray.json._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.io.Source
import scala.xml.{Elem, NodeSeq}

/** An error answered in the service's own error format. */
case class AwsError(status: Int, code: String, message: String) extends Exception(message)

/** Query parameters (EC2, CloudFormation, IAM) with the SDK's list conventions. */
class AwsParams(val map: Map[String, String]) {
  def apply(key: String): String =
    map.getOrElse(key, throw AwsError(400, "MissingParameter", s"The request must contain the parameter $key"))
  def get(key: String): Option[String] = map.get(key).filter(_.nonEmpty)
  def flag(key: String): Boolean = map.get(key).exists(_.equalsIgnoreCase("true"))
  /** Values of Prefix.1, Prefix.2, ... */
  def list(prefix: String): Seq[String] = Iterator.from(1).map(i => map.get(s"$prefix.$i")).takeWhile(_.isDefined).map(_.get).toSeq
  /** The member prefixes Prefix.1, Prefix.2, ... that have sub-keys */
  def members(prefix: String): Seq[String] =
    Iterator.from(1).map(i => s"$prefix.$i").takeWhile(p => map.keys.exists(_.startsWith(p + "."))).toSeq
  /** Filter.N.Name / Filter.N.Value.M */
  def filters: Seq[(String, Seq[String])] = members("Filter").map(p => map(p + ".Name") -> list(p + ".Value"))
}

object AwsStandIn {

  case class Account(accessKey: String, secretKey: String, accountId: String, userName: String, var subscribed: Boolean = false)

  /** Time a resource takes to move on from a transitional state (pending, creating, stopping...) */
  val Delay = 500L

  private[stubs] val accounts = mutable.Map[String, Account]()
  private val regions = mutable.Map[(String, String), AwsRegion]()

  private val scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
    def newThread(r: Runnable) = { val t = new Thread(r, "aws-stand-in-timer"); t.setDaemon(true); t }
  })

  /** Runs a state change after the given number of Delays, under the stand-in's lock. */
  def later(steps: Int = 1)(change: => Unit): Unit =
    scheduler.schedule(new Runnable { def run() = AwsStandIn.synchronized(change) }, Delay * steps, TimeUnit.MILLISECONDS)

  def region(account: Account, name: String): AwsRegion =
    regions.getOrElseUpdate((account.accountId, name), new AwsRegion(account.accountId, name))

  private var counter = 0L
  /** Fresh resource id such as vpc-0000000000000001 */
  def newId(prefix: String): String = synchronized { counter += 1; f"$prefix-$counter%017x" }

  private var addresses = 0
  /** Fresh private address in 127.1.0.0/16, so that calls to it reach the other stand-ins */
  def newAddress(): String = synchronized {
    val n = addresses; addresses += 1
    s"127.1.${n / 250}.${n % 250 + 1}"
  }

  def requestId(): String = UUID.randomUUID().toString

  def isoDate(date: Date): String = {
    val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    format.setTimeZone(TimeZone.getTimeZone("UTC"))
    format.format(date)
  }

  def s3Dir: File = new File(System.getProperty("stubs.s3.dir", "target/run/s3"))

  def start(): Unit = {
    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50)
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()))
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange) = serve(exchange)
    })
    server.start()
    StandIns.http.createContext("/_control/aws/", new HttpHandler {
      def handle(exchange: HttpExchange) = control(exchange)
    })
  }

  /** A self-signed certificate made now with the JDK's keytool; the SDK runs with certificate checking off */
  private def sslContext(): SSLContext = {
    val dir = Files.createTempDirectory("aws-stand-in")
    val keystore = new File(dir.toFile, "keystore.p12")
    val password = "stand-in"
    val keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath
    val process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "aws", "-keyalg", "RSA", "-keysize", "2048",
      "-dname", "CN=*.amazonaws.com", "-ext", "SAN=dns:*.amazonaws.com,dns:*.s3.amazonaws.com,dns:localhost",
      "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath,
      "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
    val output = Source.fromInputStream(process.getInputStream).mkString
    if (process.waitFor() != 0) throw new IllegalStateException(s"keytool failed: $output")
    val store = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try store.load(in, password.toCharArray) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(store, password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    context
  }

  // ---------------------------------------------------------------------------------------------
  // Dispatch

  private def serve(exchange: HttpExchange): Unit = {
    try {
      val host = Option(exchange.getRequestHeaders.getFirst("Host")).getOrElse("").split(':')(0).toLowerCase
      val body = readBody(exchange)
      if (host == "s3.amazonaws.com" || host.startsWith("s3.") || host.contains(".s3.") || host.startsWith("s3-"))
        AwsS3.serve(exchange, host, body)
      else if (host.startsWith("directconnect."))
        AwsDirectConnect.serve(exchange, body)
      else {
        val params = new AwsParams(formParams(exchange.getRequestURI.getRawQuery) ++ formParams(new String(body, "UTF-8")))
        if (host.startsWith("ec2.")) AwsEc2.serve(exchange, params, body)
        else if (host.startsWith("cloudformation.")) AwsCloudFormation.serve(exchange, params, body)
        else if (host.startsWith("iam.")) serveIam(exchange, params, body)
        else reply(exchange, 404, "text/plain", s"No AWS service at $host")
      }
    } catch {
      case e: Throwable =>
        e.printStackTrace()
        reply(exchange, 500, "text/plain", String.valueOf(e))
    }
  }

  /** The access key and the credential scope's region from an AWS4 or AWS2 Authorization header */
  def credentials(exchange: HttpExchange): (String, Option[String]) = {
    val header = Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("")
    val v4 = """.*Credential=([^/,\s]+)/[^/]+/([^/]+)/.*""".r
    val v2 = """AWS ([^:\s]+):.*""".r
    header match {
      case v4(key, region) => (key, Some(region))
      case v2(key) => (key, None)
      case _ => ("", None)
    }
  }

  /** The error S3, CloudFormation and IAM answer for a signature the secret key does not give */
  val signatureMismatch = AwsError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.")

  /** The registered account of the request's access key, or unknown; mismatch when the request is not signed with its secret key */
  def account(exchange: HttpExchange, body: Array[Byte], unknown: => AwsError, mismatch: => AwsError): Account = {
    val acct = synchronized(accounts.getOrElse(credentials(exchange)._1, throw unknown))
    if (!signedWith(exchange, body, acct.secretKey)) throw mismatch
    acct
  }

  def hex(bytes: Array[Byte]): String = bytes.map("%02x".format(_)).mkString

  private def sha256(bytes: Array[Byte]): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

  private def hmac(key: Array[Byte], data: String): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key, "HmacSHA256"))
    mac.doFinal(data.getBytes("UTF-8"))
  }

  /** URI encoding of Signature Version 4: all but unreserved characters (and '/' when kept) */
  private def uriEncode(s: String, keepSlash: Boolean): String = {
    val encoded = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
    if (keepSlash) encoded.replace("%2F", "/") else encoded
  }

  /** Whether the AWS4-HMAC-SHA256 signature of the Authorization header is the one the secret key gives for this request */
  private def signedWith(exchange: HttpExchange, body: Array[Byte], secretKey: String): Boolean = {
    val authorization = """AWS4-HMAC-SHA256 Credential=[^/]+/(([^/]+)/([^/]+)/([^/]+)/aws4_request),\s*SignedHeaders=([^,\s]+),\s*Signature=([0-9a-f]+)""".r
    Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("") match {
      case authorization(scope, date, region, service, signedHeaders, signature) =>
        val headers = exchange.getRequestHeaders
        val uri = exchange.getRequestURI
        val path = Option(uri.getRawPath).filter(_.nonEmpty).getOrElse("/")
        val canonicalHeaders = signedHeaders.split(';').map(name => name + ":" +
          Option(headers.get(name)).map(_.asScala).getOrElse(Nil).map(_.trim.replaceAll("\\s+", " ")).mkString(",") + "\n").mkString
        val canonicalQuery = Option(uri.getRawQuery).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { pair =>
          val (k, v) = pair.span(_ != '=')
          uriEncode(URLDecoder.decode(k, "UTF-8"), keepSlash = false) -> uriEncode(URLDecoder.decode(v.drop(1), "UTF-8"), keepSlash = false)
        }.sorted.map { case (k, v) => s"$k=$v" }.mkString("&")
        val payloadHash = Option(headers.getFirst("x-amz-content-sha256")).getOrElse(sha256(body))
        val canonicalRequest = Seq(exchange.getRequestMethod, if (service == "s3") path else uriEncode(path, keepSlash = true),
          canonicalQuery, canonicalHeaders, signedHeaders, payloadHash).mkString("\n")
        val stringToSign = Seq("AWS4-HMAC-SHA256", headers.getFirst("X-Amz-Date"), scope, sha256(canonicalRequest.getBytes("UTF-8"))).mkString("\n")
        val signingKey = Seq(date, region, service, "aws4_request").foldLeft(("AWS4" + secretKey).getBytes("UTF-8"))(hmac)
        MessageDigest.isEqual(hex(hmac(signingKey, stringToSign)).getBytes("UTF-8"), signature.getBytes("UTF-8"))
      case _ => false
    }
  }

  def readBody(exchange: HttpExchange): Array[Byte] = {
    val in = exchange.getRequestBody
    try Stream.continually(in.read()).takeWhile(_ != -1).map(_.toByte).toArray finally in.close()
  }

  def formParams(encoded: String): Map[String, String] =
    Option(encoded).filter(_.nonEmpty).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { pair =>
      val i = pair.indexOf('=')
      if (i < 0) URLDecoder.decode(pair, "UTF-8") -> ""
      else URLDecoder.decode(pair.substring(0, i), "UTF-8") -> URLDecoder.decode(pair.substring(i + 1), "UTF-8")
    }.toMap

  def reply(exchange: HttpExchange, status: Int, contentType: String, body: String,
            headers: Seq[(String, String)] = Seq()): Unit = replyBytes(exchange, status, contentType, body.getBytes("UTF-8"), headers)

  def replyBytes(exchange: HttpExchange, status: Int, contentType: String, bytes: Array[Byte],
                 headers: Seq[(String, String)] = Seq()): Unit = {
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.getResponseHeaders.set("x-amzn-RequestId", requestId())
    headers.foreach { case (k, v) => exchange.getResponseHeaders.set(k, v) }
    if (exchange.getRequestMethod == "HEAD") {
      exchange.sendResponseHeaders(status, -1)
    } else {
      exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
      if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    }
    exchange.close()
  }

  def xml(exchange: HttpExchange, status: Int, elem: Elem): Unit =
    reply(exchange, status, "text/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + elem.toString)

  /** The Query protocol's answer and error shapes of CloudFormation and IAM */
  def queryReply(exchange: HttpExchange, namespace: String, action: String, result: NodeSeq): Unit = {
    val scope = scala.xml.NamespaceBinding(null, namespace, scala.xml.TopScope)
    xml(exchange, 200, Elem(null, action + "Response", scala.xml.Null, scope, true,
      Elem(null, action + "Result", scala.xml.Null, scala.xml.TopScope, true, result: _*),
      <ResponseMetadata><RequestId>{requestId()}</RequestId></ResponseMetadata>))
  }

  def queryError(exchange: HttpExchange, namespace: String, error: AwsError): Unit = {
    val kind = if (error.status >= 500) "Receiver" else "Sender"
    xml(exchange, error.status, <ErrorResponse xmlns={namespace}><Error><Type>{kind}</Type><Code>{error.code}</Code><Message>{error.message}</Message></Error><RequestId>{requestId()}</RequestId></ErrorResponse>)
  }

  // ---------------------------------------------------------------------------------------------
  // IAM: GetUser of the calling account

  private val iamNamespace = "https://iam.amazonaws.com/doc/2010-05-08/"

  private def serveIam(exchange: HttpExchange, params: AwsParams, body: Array[Byte]): Unit = {
    try {
      val acct = account(exchange, body, AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid."), signatureMismatch)
      params("Action") match {
        case "GetUser" =>
          val name = params.get("UserName").getOrElse(acct.userName)
          if (name != acct.userName) throw AwsError(404, "NoSuchEntity", s"The user with name $name cannot be found.")
          queryReply(exchange, iamNamespace, "GetUser",
            <User><Path>/</Path><UserName>{name}</UserName><UserId>{"AIDA" + acct.accessKey.drop(4)}</UserId><Arn>{s"arn:aws:iam::${acct.accountId}:user/$name"}</Arn><CreateDate>{isoDate(new Date(0))}</CreateDate></User>)
        case other => throw AwsError(400, "InvalidAction", s"Could not find operation $other for version 2010-05-08")
      }
    } catch {
      case e: AwsError => queryError(exchange, iamNamespace, e)
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Control calls for the tests, on StandIns.http

  private def control(exchange: HttpExchange): Unit = {
    try {
      val body = new String(readBody(exchange), "UTF-8")
      val json = if (body.trim.isEmpty) JsObject() else body.parseJson.asJsObject
      def field(name: String): String = json.fields.get(name) match {
        case Some(JsString(s)) => s
        case Some(JsNumber(n)) => n.toString
        case _ => throw new IllegalArgumentException(s"missing $name")
      }
      def optional(name: String): Option[String] = json.fields.get(name).collect { case JsString(s) => s; case JsNumber(n) => n.toString }
      def known(): Account = accounts.getOrElse(field("accessKey"), throw new IllegalArgumentException("unknown accessKey"))
      val path = exchange.getRequestURI.getPath.stripPrefix("/_control/aws/")
      val answer: JsValue = synchronized {
        (exchange.getRequestMethod, path) match {
          case ("POST", "accounts") =>
            val acct = Account(field("accessKey"), field("secretKey"), field("accountId"), optional("userName").getOrElse("admin"))
            accounts(acct.accessKey) = acct
            JsObject("accessKey" -> JsString(acct.accessKey), "accountId" -> JsString(acct.accountId))
          case ("POST", "subscribe") =>
            known().subscribed = true
            JsObject("accessKey" -> JsString(field("accessKey")), "subscribed" -> JsBoolean(true))
          case ("POST", "connections") =>
            val r = region(known(), field("region"))
            val connection = r.addConnection(optional("connectionName").getOrElse("connection"),
              optional("location").getOrElse("EqDC2"), optional("bandwidth").getOrElse("1Gbps"))
            JsObject("connectionId" -> JsString(connection.id))
          case ("POST", "vpcs") =>
            val vpc = region(known(), field("region")).addVpc(field("cidrBlock"))
            JsObject("vpcId" -> JsString(vpc.id))
          case ("POST", "subnets") =>
            val r = region(known(), field("region"))
            val subnet = r.addSubnet(field("vpcId"), field("cidrBlock"), optional("availabilityZone"))
            JsObject("subnetId" -> JsString(subnet.id), "availabilityZone" -> JsString(subnet.az))
          case ("POST", "keypairs") =>
            val r = region(known(), field("region"))
            r.keyPairs(field("keyName")) = AwsEc2.fingerprint(field("keyName"))
            JsObject("keyName" -> JsString(field("keyName")))
          case ("POST", "vsa") =>
            AwsCloudFormation.seedVsa(region(known(), field("region")), field("workingEnvironmentName"),
              field("workingEnvironmentId"), optional("capacityLimit").getOrElse("10"))
          case (method, other) => throw new NoSuchElementException(s"$method /_control/aws/$other")
        }
      }
      reply(exchange, 200, "application/json", answer.compactPrint)
    } catch {
      case e: NoSuchElementException => reply(exchange, 404, "text/plain", e.getMessage)
      case e: Exception => reply(exchange, 400, "text/plain", String.valueOf(e.getMessage))
    }
  }
}

// -----------------------------------------------------------------------------------------------
// Direct Connect (JSON 1.1, X-Amz-Target: OvertureService.<Operation>)

object AwsDirectConnect {
  import AwsStandIn._

  def serve(exchange: HttpExchange, body: Array[Byte]): Unit = {
    def error(e: AwsError) = reply(exchange, e.status, "application/x-amz-json-1.1",
      JsObject("__type" -> JsString(e.code), "message" -> JsString(e.message)).compactPrint, Seq("x-amzn-ErrorType" -> e.code))
    try {
      val acct = account(exchange, body, AwsError(400, "UnrecognizedClientException", "The security token included in the request is invalid."),
        AwsError(400, "InvalidSignatureException", "The request signature we calculated does not match the signature you provided."))
      val regionName = credentials(exchange)._2.getOrElse(throw AwsError(400, "IncompleteSignatureException", "Credential scope missing"))
      val target = Option(exchange.getRequestHeaders.getFirst("X-Amz-Target")).getOrElse("").split('.').last
      val request = if (body.isEmpty) JsObject() else new String(body, "UTF-8").parseJson.asJsObject
      def str(obj: JsObject, name: String): String = obj.fields.get(name) match {
        case Some(JsString(s)) => s
        case Some(JsNumber(n)) => n.toString
        case _ => throw AwsError(400, "DirectConnectClientException", s"$name is required")
      }
      val answer = AwsStandIn.synchronized {
        val r = region(acct, regionName)
        target match {
          case "DescribeConnections" =>
            JsObject("connections" -> JsArray(r.connections.values.map(_.toJson(acct.accountId, regionName)).toVector))
          case "DescribeVirtualInterfaces" =>
            JsObject("virtualInterfaces" -> JsArray(AwsRegion.virtualInterfaces.values
              .filter(v => v.region == regionName && (v.ownerAccount == acct.accountId || v.allocatedBy == acct.accountId))
              .map(_.toJson).toVector))
          case "AllocatePrivateVirtualInterface" =>
            val connectionId = str(request, "connectionId")
            val connection = r.connections.getOrElse(connectionId,
              throw AwsError(400, "DirectConnectClientException", s"Connection $connectionId not found"))
            val allocation = request.fields.get("newPrivateVirtualInterfaceAllocation").map(_.asJsObject)
              .getOrElse(throw AwsError(400, "DirectConnectClientException", "newPrivateVirtualInterfaceAllocation is required"))
            val vlan = str(allocation, "vlan").toInt
            if (AwsRegion.virtualInterfaces.values.exists(v => v.connectionId == connection.id && v.vlan == vlan && v.state != "deleted"))
              throw AwsError(400, "DirectConnectClientException", s"VLAN $vlan is already in use on connection ${connection.id}")
            val vif = AwsRegion.VirtualInterface(newId("dxvif"), regionName, connection.id, connection.location, str(request, "ownerAccount"),
              acct.accountId, allocation.fields.get("virtualInterfaceName").collect { case JsString(s) => s }.getOrElse(""),
              vlan, str(allocation, "asn").toInt, allocation.fields.get("authKey").collect { case JsString(s) => s }.getOrElse(""),
              allocation.fields.get("amazonAddress").collect { case JsString(s) => s }.getOrElse(""),
              allocation.fields.get("customerAddress").collect { case JsString(s) => s }.getOrElse(""))
            AwsRegion.virtualInterfaces(vif.id) = vif
            vif.toJson
          case "ConfirmPrivateVirtualInterface" =>
            val vif = AwsRegion.virtualInterfaces.get(str(request, "virtualInterfaceId")).filter(_.ownerAccount == acct.accountId)
              .getOrElse(throw AwsError(400, "DirectConnectClientException", s"Virtual interface ${str(request, "virtualInterfaceId")} not found"))
            if (vif.state != "confirming")
              throw AwsError(400, "DirectConnectClientException", s"Virtual interface ${vif.id} is in state ${vif.state} and cannot be confirmed")
            val gateway = str(request, "virtualGatewayId")
            if (!r.vpnGateways.contains(gateway)) throw AwsError(400, "DirectConnectClientException", s"Virtual gateway $gateway not found")
            vif.virtualGatewayId = Some(gateway)
            vif.state = "pending"
            later() { if (vif.state == "pending") vif.state = "available" }
            JsObject("virtualInterfaceState" -> JsString(vif.state))
          case "DeleteVirtualInterface" =>
            val vif = AwsRegion.virtualInterfaces.get(str(request, "virtualInterfaceId"))
              .filter(v => v.ownerAccount == acct.accountId || v.allocatedBy == acct.accountId)
              .getOrElse(throw AwsError(400, "DirectConnectClientException", s"Virtual interface ${str(request, "virtualInterfaceId")} not found"))
            vif.state = "deleting"
            later() { vif.state = "deleted" }
            JsObject("virtualInterfaceState" -> JsString(vif.state))
          case other => throw AwsError(400, "UnknownOperationException", s"Unknown operation $other")
        }
      }
      reply(exchange, 200, "application/x-amz-json-1.1", answer.compactPrint)
    } catch {
      case e: AwsError => error(e)
    }
  }
}

// -----------------------------------------------------------------------------------------------
// S3: ListObjects, GetObject, HeadBucket and ListBuckets, served from the folder stubs.s3.dir (<bucket>/<key>)

object AwsS3 {
  import AwsStandIn._

  def serve(exchange: HttpExchange, host: String, body: Array[Byte]): Unit = {
    val path = exchange.getRequestURI.getRawPath
    // virtual-hosted style (bucket.s3.amazonaws.com/key) or path style (s3.amazonaws.com/bucket/key)
    val (bucket, key) =
      if (host.contains(".s3.") || host.contains(".s3-")) (host.substring(0, host.indexOf(".s3")), path.stripPrefix("/"))
      else path.stripPrefix("/").split("/", 2) match {
        case Array("") => ("", "")
        case Array(b) => (b, "")
        case Array(b, k) => (b, k)
      }
    val objectKey = URLDecoder.decode(key.replace("+", "%2B"), "UTF-8")
    val query = formParams(exchange.getRequestURI.getRawQuery)
    val regionHeader = Seq("x-amz-bucket-region" -> "us-east-1")
    def error(e: AwsError) = {
      val elem = <Error><Code>{e.code}</Code><Message>{e.message}</Message><RequestId>{requestId()}</RequestId><HostId>{requestId()}</HostId></Error>
      if (exchange.getRequestMethod == "HEAD") replyBytes(exchange, e.status, "application/xml", Array(), regionHeader)
      else reply(exchange, e.status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + elem, regionHeader)
    }
    try {
      val acct = account(exchange, body, AwsError(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records."), signatureMismatch)
      val namespace = "http://s3.amazonaws.com/doc/2006-03-01/"
      if (bucket.isEmpty) {
        val buckets = Option(s3Dir.listFiles()).toSeq.flatten.filter(_.isDirectory).sortBy(_.getName)
        xml(exchange, 200, <ListAllMyBucketsResult xmlns={namespace}><Owner><ID>{acct.accountId}</ID><DisplayName>{acct.userName}</DisplayName></Owner><Buckets>{
          buckets.map(b => <Bucket><Name>{b.getName}</Name><CreationDate>{isoDate(new Date(b.lastModified))}</CreationDate></Bucket>)}</Buckets></ListAllMyBucketsResult>)
      } else {
        val bucketDir = new File(s3Dir, bucket)
        if (!bucketDir.isDirectory) throw AwsError(404, "NoSuchBucket", "The specified bucket does not exist")
        if (objectKey.isEmpty && exchange.getRequestMethod == "HEAD") {
          replyBytes(exchange, 200, "application/xml", Array(), regionHeader)
        } else if (objectKey.isEmpty) {
          val prefix = query.getOrElse("prefix", "")
          val urlEncoded = query.get("encoding-type").contains("url")
          def files(dir: File): Seq[File] = Option(dir.listFiles()).toSeq.flatten.sortBy(_.getName).flatMap(f => if (f.isDirectory) files(f) else Seq(f))
          val objects = files(bucketDir).map(f => bucketDir.toPath.relativize(f.toPath).toString.replace(File.separatorChar, '/') -> f)
            .filter(_._1.startsWith(prefix)).sortBy(_._1)
          def encode(s: String) = if (urlEncoded) URLEncoder.encode(s, "UTF-8").replace("%2F", "/") else s
          xml(exchange, 200, <ListBucketResult xmlns={namespace}><Name>{bucket}</Name><Prefix>{encode(prefix)}</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys>{
            if (urlEncoded) <EncodingType>url</EncodingType> else NodeSeq.Empty}<IsTruncated>false</IsTruncated>{
            objects.map { case (k, f) =>
              <Contents><Key>{encode(k)}</Key><LastModified>{isoDate(new Date(f.lastModified))}</LastModified><ETag>{"\"" + md5(f) + "\""}</ETag><Size>{f.length}</Size><Owner><ID>{acct.accountId}</ID><DisplayName>{acct.userName}</DisplayName></Owner><StorageClass>STANDARD</StorageClass></Contents>
            }}</ListBucketResult>)
        } else {
          val file = new File(bucketDir, objectKey)
          if (!file.isFile) throw AwsError(404, "NoSuchKey", "The specified key does not exist.")
          val format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
          format.setTimeZone(TimeZone.getTimeZone("GMT"))
          replyBytes(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath),
            regionHeader ++ Seq("ETag" -> ("\"" + md5(file) + "\""), "Last-Modified" -> format.format(new Date(file.lastModified))))
        }
      }
    } catch {
      case e: AwsError => error(e)
    }
  }

  def md5(file: File): String = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath)))
}
