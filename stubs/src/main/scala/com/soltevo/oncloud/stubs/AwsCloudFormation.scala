package com.soltevo.oncloud.stubs

// Part of the AWS stand-in (see AwsStandIn): the CloudFormation Query API. Stacks are made from the
// JSON template sent: its EC2 resources are created in the EC2 state, its Outputs evaluated.

import java.util.{Base64, Date, UUID}

import com.sun.net.httpserver.HttpExchange
import spray.json._

import scala.collection.mutable
import scala.xml.NodeSeq

object AwsCloudFormation {
  import AwsRegion._
  import AwsStandIn._

  private val namespace = "http://cloudformation.amazonaws.com/doc/2010-05-15/"

  case class Event(id: String, logicalId: String, physicalId: String, resourceType: String, status: String, reason: String, time: Date)

  /** A created resource: its type, physical id and the attributes Fn::GetAtt reads */
  case class Resource(logicalId: String, resourceType: String, physicalId: String, attributes: Map[String, JsValue])

  class Stack(val id: String, val name: String, val description: String, val parameters: Seq[(String, String, Boolean)],
              val disableRollback: Boolean, val tags: Seq[(String, String)], val template: JsObject) {
    val creationTime = new Date()
    var status = "CREATE_IN_PROGRESS"
    var reason = "User Initiated"
    var outputs: Seq[(String, String, String)] = Seq()
    val events = mutable.Buffer[Event]()
    val resources = mutable.LinkedHashMap[String, Resource]()

    def event(logicalId: String, physicalId: String, resourceType: String, status: String, reason: String = ""): Unit =
      events += Event(UUID.randomUUID().toString, logicalId, physicalId, resourceType, status, reason, new Date())
    def stackEvent(status: String, reason: String = ""): Unit = event(name, id, "AWS::CloudFormation::Stack", status, reason)
  }

  /** A licence key in user data (PlatformLicense=..., "PlatformLicense":"...", or a licence line) */
  def carriesLicence(userData: String): Boolean =
    """(?i)(platform_?licen[cs]e|licen[cs]e_?key)["']?\s*[:=]\s*["']?[^"'\s,}]+""".r.findFirstIn(userData).isDefined

  def serve(exchange: HttpExchange, params: AwsParams, body: Array[Byte]): Unit = {
    try {
      val acct = account(exchange, body, AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid."), signatureMismatch)
      val regionName = credentials(exchange)._2.getOrElse(throw AwsError(403, "IncompleteSignature", "Credential scope missing"))
      val action = params("Action")
      val result = AwsStandIn.synchronized(operation(region(acct, regionName), action, params))
      queryReply(exchange, namespace, action, result)
    } catch {
      case e: AwsError => queryError(exchange, namespace, e)
    }
  }

  private def validation(message: String) = AwsError(400, "ValidationError", message)

  private def parseTemplate(body: String): JsObject = {
    val template = try body.parseJson.asJsObject catch {
      case e: Exception => throw validation(s"Template format error: JSON not well-formed. (${e.getMessage.takeWhile(_ != '\n')})")
    }
    if (!template.fields.get("Resources").exists(_.isInstanceOf[JsObject]))
      throw validation("Template format error: At least one Resources member must be defined.")
    template
  }

  private def templateParameters(template: JsObject): Seq[(String, JsObject)] =
    template.fields.get("Parameters").map(_.asJsObject.fields.toSeq.map { case (k, v) => k -> v.asJsObject }).getOrElse(Seq())

  private def text(value: Option[JsValue]): String = value match {
    case Some(JsString(s)) => s
    case Some(JsNumber(n)) => n.toString
    case Some(JsBoolean(b)) => b.toString
    case _ => ""
  }

  /** Stacks by name (not deleted) or by id (deleted ones too) */
  private def stackNamed(r: AwsRegion, nameOrId: String): Option[Stack] =
    if (nameOrId.startsWith("arn:")) r.stacks.get(nameOrId)
    else r.stacks.values.find(s => s.name == nameOrId && s.status != "DELETE_COMPLETE")

  private def operation(r: AwsRegion, action: String, p: AwsParams): NodeSeq = action match {

    case "ValidateTemplate" =>
      val template = parseTemplate(p("TemplateBody"))
      <Parameters>{templateParameters(template).map { case (key, spec) =>
        <member><ParameterKey>{key}</ParameterKey>{spec.fields.get("Default").map(d => <DefaultValue>{text(Some(d))}</DefaultValue>).getOrElse(NodeSeq.Empty)}<NoEcho>{text(spec.fields.get("NoEcho")).equalsIgnoreCase("true")}</NoEcho><Description>{text(spec.fields.get("Description"))}</Description></member>
      }}</Parameters><Description>{text(template.fields.get("Description"))}</Description><Capabilities/>

    case "CreateStack" =>
      val name = p("StackName")
      if (!name.matches("[a-zA-Z][-a-zA-Z0-9]*") || name.length > 128)
        throw validation(s"1 validation error detected: Value '$name' at 'stackName' failed to satisfy constraint: Member must satisfy regular expression pattern: [a-zA-Z][-a-zA-Z0-9]*")
      if (stackNamed(r, name).isDefined) throw AwsError(400, "AlreadyExistsException", s"Stack [$name] already exists")
      val template = parseTemplate(p("TemplateBody"))
      val given = p.members("Parameters.member").map(m => p(m + ".ParameterKey") -> p.map.getOrElse(m + ".ParameterValue", ""))
      val declared = templateParameters(template)
      val unknown = given.map(_._1).filterNot(k => declared.exists(_._1 == k))
      if (unknown.nonEmpty) throw validation(s"Parameters: [${unknown.mkString(", ")}] do not exist in the template")
      val missing = declared.filter { case (k, spec) => !given.exists(_._1 == k) && !spec.fields.contains("Default") }.map(_._1)
      if (missing.nonEmpty) throw validation(s"Parameters: [${missing.mkString(", ")}] must have values")
      val parameters = declared.map { case (k, spec) =>
        val value = given.find(_._1 == k).map(_._2).getOrElse(text(spec.fields.get("Default")))
        val allowed = spec.fields.get("AllowedValues").collect { case JsArray(values) => values.map(v => text(Some(v))) }
        if (allowed.exists(!_.contains(value)))
          throw validation(s"Parameter '$k' must be one of AllowedValues")
        (k, value, text(spec.fields.get("NoEcho")).equalsIgnoreCase("true"))
      }
      val stack = new Stack(s"arn:aws:cloudformation:${r.name}:${r.accountId}:stack/$name/${UUID.randomUUID()}", name,
        text(template.fields.get("Description")), parameters, p.flag("DisableRollback"),
        p.members("Tags.member").map(m => p(m + ".Key") -> p.map.getOrElse(m + ".Value", "")), template)
      r.stacks(stack.id) = stack
      stack.stackEvent("CREATE_IN_PROGRESS", "User Initiated")
      build(r, stack)
      <StackId>{stack.id}</StackId>

    case "DescribeStacks" =>
      val found = p.get("StackName") match {
        case Some(n) => Seq(stackNamed(r, n).getOrElse(throw validation(s"Stack with id $n does not exist")))
        case None => r.stacks.values.filter(_.status != "DELETE_COMPLETE").toSeq
      }
      <Stacks>{found.map { s =>
        <member><StackId>{s.id}</StackId><StackName>{s.name}</StackName><Description>{s.description}</Description>
          <Parameters>{s.parameters.map { case (k, v, noEcho) => <member><ParameterKey>{k}</ParameterKey><ParameterValue>{if (noEcho) "****" else v}</ParameterValue></member> }}</Parameters>
          <CreationTime>{isoDate(s.creationTime)}</CreationTime><StackStatus>{s.status}</StackStatus><StackStatusReason>{s.reason}</StackStatusReason><DisableRollback>{s.disableRollback}</DisableRollback>
          <Outputs>{s.outputs.map { case (k, v, d) => <member><OutputKey>{k}</OutputKey><OutputValue>{v}</OutputValue><Description>{d}</Description></member> }}</Outputs>
          <Tags>{s.tags.map { case (k, v) => <member><Key>{k}</Key><Value>{v}</Value></member> }}</Tags></member>
      }}</Stacks>

    case "DescribeStackEvents" =>
      val n = p("StackName")
      val stack = stackNamed(r, n).getOrElse(throw validation(s"Stack [$n] does not exist"))
      <StackEvents>{stack.events.reverse.map { e =>
        <member><EventId>{e.id}</EventId><StackId>{stack.id}</StackId><StackName>{stack.name}</StackName><LogicalResourceId>{e.logicalId}</LogicalResourceId><PhysicalResourceId>{e.physicalId}</PhysicalResourceId><ResourceType>{e.resourceType}</ResourceType><Timestamp>{isoDate(e.time)}</Timestamp><ResourceStatus>{e.status}</ResourceStatus>{if (e.reason.nonEmpty) <ResourceStatusReason>{e.reason}</ResourceStatusReason> else NodeSeq.Empty}</member>
      }}</StackEvents>

    case "DeleteStack" =>
      stackNamed(r, p("StackName")).filter(_.status != "DELETE_IN_PROGRESS").foreach { stack =>
        stack.status = "DELETE_IN_PROGRESS"
        stack.reason = "User Initiated"
        stack.stackEvent("DELETE_IN_PROGRESS", "User Initiated")
        later() {
          removeResources(r, stack, "DELETE")
          stack.status = "DELETE_COMPLETE"
          stack.reason = ""
          stack.stackEvent("DELETE_COMPLETE")
        }
      }
      NodeSeq.Empty

    case other => throw AwsError(400, "InvalidAction", s"Could not find operation $other for version 2010-05-15")
  }

  // ---------------------------------------------------------------------------------------------
  // Template interpretation

  private class Evaluation(r: AwsRegion, stack: Stack) {
    val template = stack.template
    def section(name: String): Map[String, JsValue] = template.fields.get(name).map(_.asJsObject.fields).getOrElse(Map())
    val parameters = stack.parameters.map(p => p._1 -> p._2).toMap
    val conditions = mutable.Map[String, Boolean]()

    def condition(name: String): Boolean = conditions.getOrElseUpdate(name,
      truth(eval(section("Conditions").getOrElse(name, throw validation(s"Template error: unresolved condition dependency $name in Fn::If")))))

    def truth(value: JsValue): Boolean = value match {
      case JsBoolean(b) => b
      case JsString(s) => s.equalsIgnoreCase("true")
      case _ => false
    }

    def string(value: JsValue): String = value match {
      case JsString(s) => s
      case JsNumber(n) => n.toString
      case JsBoolean(b) => b.toString
      case JsNull => ""
      case other => other.compactPrint
    }

    def ref(name: String): JsValue = name match {
      case "AWS::Region" => JsString(r.name)
      case "AWS::NoValue" => JsNull
      case _ =>
        parameters.get(name).map(v => JsString(v))
          .orElse(stack.resources.get(name).map(res => JsString(res.physicalId)))
          .getOrElse(throw Pending(name))
    }

    def attribute(resource: String, name: String): JsValue = stack.resources.get(resource) match {
      case Some(res) => res.attributes.getOrElse(name, throw validation(s"Template error: resource $resource does not support attribute type $name in Fn::GetAtt"))
      case None => throw Pending(resource)
    }

    /** Evaluates the intrinsic functions of a template value; Ref AWS::NoValue gives JsNull, dropped from objects and arrays */
    def eval(value: JsValue): JsValue = value match {
      case JsObject(fields) if fields.size == 1 =>
        val (key, arg) = fields.head
        key match {
          case "Ref" => ref(string(arg))
          case "Fn::GetAtt" =>
            val (res, att) = arg match {
              case JsArray(Vector(a, b)) => (string(a), string(eval(b)))
              case JsString(s) => (s.takeWhile(_ != '.'), s.dropWhile(_ != '.').drop(1))
              case other => throw validation(s"Template error: bad Fn::GetAtt $other")
            }
            attribute(res, att)
          case "Fn::Join" =>
            val JsArray(Vector(delimiter, list)) = arg
            JsString(list_(eval(list)).map(string).mkString(string(delimiter)))
          case "Fn::FindInMap" =>
            val JsArray(Vector(map, first, second)) = arg
            val mapping = section("Mappings").get(string(eval(map))).map(_.asJsObject.fields)
              .getOrElse(throw validation(s"Template error: Unable to get mapping for ${string(eval(map))}"))
            mapping.get(string(eval(first))).flatMap(_.asJsObject.fields.get(string(eval(second))))
              .getOrElse(throw validation(s"Template error: Unable to get mapping for ${string(eval(map))}::${string(eval(first))}::${string(eval(second))}"))
          case "Fn::If" =>
            val JsArray(Vector(name, yes, no)) = arg
            if (condition(string(name))) eval(yes) else eval(no)
          case "Fn::Equals" =>
            val JsArray(Vector(a, b)) = arg
            JsBoolean(string(eval(a)) == string(eval(b)))
          case "Fn::Not" => JsBoolean(!truth(eval(list_(arg).head)))
          case "Condition" => JsBoolean(condition(string(arg)))
          case "Fn::Base64" => JsString(Base64.getEncoder.encodeToString(string(eval(arg)).getBytes("UTF-8")))
          case _ => JsObject(fields.map { case (k, v) => k -> eval(v) }.filter(_._2 != JsNull))
        }
      case JsObject(fields) => JsObject(fields.map { case (k, v) => k -> eval(v) }.filter(_._2 != JsNull))
      case JsArray(elements) => JsArray(elements.map(eval).filter(_ != JsNull))
      case other => other
    }

    def list_(value: JsValue): Vector[JsValue] = value match {
      case JsArray(v) => v
      case JsString(s) => s.split(',').map(x => JsString(x.trim)).toVector
      case other => Vector(other)
    }
  }

  /** A resource whose properties refer to one not made yet */
  private case class Pending(name: String) extends Exception(name)

  /** Makes the template's resources (in dependency order), then completes the stack a step later */
  private def build(r: AwsRegion, stack: Stack): Unit = {
    val evaluation = new Evaluation(r, stack)
    val declared = evaluation.section("Resources").toSeq.map { case (k, v) => k -> v.asJsObject }
      .filter { case (_, spec) => spec.fields.get("Condition").forall(c => evaluation.condition(evaluation.string(c))) }
    var failure: Option[(String, String, String)] = None
    try {
      var waiting = declared
      while (waiting.nonEmpty && failure.isEmpty) {
        val ready = waiting.filter { case (_, spec) =>
          spec.fields.get("DependsOn").toSeq.flatMap(evaluation.list_).map(evaluation.string).forall(stack.resources.contains)
        }.flatMap { case (logicalId, spec) =>
          try Some((logicalId, spec, spec.fields.get("Properties").map(p => evaluation.eval(p).asJsObject).getOrElse(JsObject())))
          catch { case Pending(_) => None }
        }
        if (ready.isEmpty) throw validation(s"Template format error: Unresolved resource dependencies [${waiting.map(_._1).mkString(", ")}] in the Resources block of the template")
        val (logicalId, spec, properties) = ready.head
        val resourceType = evaluation.string(spec.fields.getOrElse("Type", JsString("")))
        stack.event(logicalId, "", resourceType, "CREATE_IN_PROGRESS")
        try {
          val resource = create(r, stack, logicalId, resourceType, properties)
          stack.resources(logicalId) = resource
          stack.event(logicalId, resource.physicalId, resourceType, "CREATE_IN_PROGRESS", "Resource creation Initiated")
          stack.event(logicalId, resource.physicalId, resourceType, "CREATE_COMPLETE")
        } catch {
          case e: AwsError => failure = Some((logicalId, resourceType, s"${e.message} (Service: AmazonEC2; Status Code: ${e.status}; Error Code: ${e.code})"))
        }
        waiting = waiting.filterNot(_._1 == logicalId)
      }
    } catch {
      case e: AwsError =>
        r.stacks.remove(stack.id)
        removeResources(r, stack, "DELETE", events = false)
        throw e
    }
    later() {
      failure match {
        case None if stack.status == "CREATE_IN_PROGRESS" =>
          stack.outputs = evaluation.section("Outputs").toSeq
            .filter { case (_, spec) => spec.asJsObject.fields.get("Condition").forall(c => evaluation.condition(evaluation.string(c))) }
            .map { case (key, spec) =>
              val fields = spec.asJsObject.fields
              (key, evaluation.string(evaluation.eval(fields.getOrElse("Value", JsString("")))), text(fields.get("Description")))
            }
          stack.status = "CREATE_COMPLETE"
          stack.reason = ""
          stack.stackEvent("CREATE_COMPLETE")
        case Some((logicalId, resourceType, reason)) =>
          stack.event(logicalId, "", resourceType, "CREATE_FAILED", reason)
          stack.reason = s"The following resource(s) failed to create: [$logicalId]. " + (if (stack.disableRollback) "" else "Rollback requested by user.")
          if (stack.disableRollback) {
            stack.status = "CREATE_FAILED"
            stack.stackEvent("CREATE_FAILED", stack.reason)
          } else {
            stack.status = "ROLLBACK_IN_PROGRESS"
            stack.stackEvent("ROLLBACK_IN_PROGRESS", stack.reason)
            removeResources(r, stack, "DELETE")
            stack.status = "ROLLBACK_COMPLETE"
            stack.stackEvent("ROLLBACK_COMPLETE")
          }
        case _ =>
      }
    }
  }

  /** Removes the stack's resources, newest first; instances are terminated */
  private def removeResources(r: AwsRegion, stack: Stack, verb: String, events: Boolean = true): Unit = {
    stack.resources.values.toSeq.reverse.foreach { res =>
      if (events) stack.event(res.logicalId, res.physicalId, res.resourceType, s"${verb}_IN_PROGRESS")
      res.resourceType match {
        case "AWS::EC2::Instance" => r.instances.get(res.physicalId).filter(_.state != "terminated").foreach { i =>
          i.disableApiTermination = false
          r.terminate(i, now = true)
        }
        case "AWS::EC2::VolumeAttachment" => r.volumes.values.filter(_.attachment.exists(a => res.physicalId == s"${a.instanceId}:${a.device}"))
          .toList.foreach(v => r.detachVolume(v, now = true))
        case "AWS::EC2::Volume" => r.volumes.get(res.physicalId).foreach { v => if (v.attachment.isDefined) r.detachVolume(v, now = true); r.volumes.remove(v.id) }
        case "AWS::EC2::NetworkInterface" => r.networkInterfaces.remove(res.physicalId)
        case "AWS::EC2::SecurityGroup" => r.securityGroups.remove(res.physicalId)
        case _ =>
      }
      r.tags.remove(res.physicalId)
      if (events) stack.event(res.logicalId, res.physicalId, res.resourceType, s"${verb}_COMPLETE")
    }
    stack.resources.clear()
  }

  private def str(properties: JsObject, name: String): Option[String] = properties.fields.get(name).collect {
    case JsString(s) => s
    case JsNumber(n) => n.toString
    case JsBoolean(b) => b.toString
  }.filter(_.nonEmpty)

  private def required(properties: JsObject, name: String, logicalId: String): String =
    str(properties, name).getOrElse(throw AwsError(400, "InvalidParameterValue", s"Property $name of $logicalId is required"))

  private def strings(properties: JsObject, name: String): Seq[String] = properties.fields.get(name).toSeq.flatMap {
    case JsArray(v) => v.collect { case JsString(s) => s }
    case JsString(s) => Seq(s)
    case _ => Seq()
  }

  private def objects(properties: JsObject, name: String): Seq[JsObject] = properties.fields.get(name).toSeq.flatMap {
    case JsArray(v) => v.collect { case o: JsObject => o }
    case _ => Seq()
  }

  private def resourceTags(properties: JsObject): Seq[(String, String)] =
    objects(properties, "Tags").map(t => str(t, "Key").getOrElse("") -> str(t, "Value").getOrElse(""))

  /** The tags CloudFormation puts on what it creates */
  private def stackTags(stack: Stack, logicalId: String): Seq[(String, String)] =
    Seq("aws:cloudformation:stack-name" -> stack.name, "aws:cloudformation:stack-id" -> stack.id, "aws:cloudformation:logical-id" -> logicalId) ++ stack.tags

  private def eniAttributes(eni: NetworkInterface): Map[String, JsValue] = Map(
    "PrimaryPrivateIpAddress" -> JsString(eni.addresses.find(_._2).map(_._1).getOrElse("")),
    "SecondaryPrivateIpAddresses" -> JsArray(eni.addresses.filterNot(_._2).map(a => JsString(a._1)).toVector))

  private def create(r: AwsRegion, stack: Stack, logicalId: String, resourceType: String, properties: JsObject): Resource = {
    def tag(id: String) = r.tagsOf(id) ++= stackTags(stack, logicalId) ++ resourceTags(properties)
    def plain(physicalId: String, attributes: Map[String, JsValue] = Map()) = Resource(logicalId, resourceType, physicalId, attributes)
    resourceType match {
      case "AWS::EC2::SecurityGroup" =>
        val group = r.addSecurityGroup(str(properties, "GroupName").getOrElse(s"${stack.name}-$logicalId"),
          required(properties, "GroupDescription", logicalId), required(properties, "VpcId", logicalId))
        group.ingress ++= objects(properties, "SecurityGroupIngress").map(permission)
        tag(group.id)
        plain(group.id, Map("GroupId" -> JsString(group.id), "VpcId" -> JsString(group.vpcId)))
      case "AWS::EC2::NetworkInterface" =>
        val eni = r.addNetworkInterface(required(properties, "SubnetId", logicalId), str(properties, "Description").getOrElse(""),
          strings(properties, "GroupSet"), str(properties, "SecondaryPrivateIpAddressCount").map(_.toInt).getOrElse(0))
        tag(eni.id)
        plain(eni.id, eniAttributes(eni))
      case "AWS::EC2::Volume" =>
        val volume = r.addVolume(required(properties, "Size", logicalId).toInt, required(properties, "AvailabilityZone", logicalId),
          str(properties, "VolumeType").getOrElse("standard"), str(properties, "Encrypted").contains("true"))
        volume.state = "available"
        tag(volume.id)
        plain(volume.id)
      case "AWS::EC2::VolumeAttachment" =>
        val volume = r.find(r.volumes, required(properties, "VolumeId", logicalId))
        val instance = r.find(r.instances, required(properties, "InstanceId", logicalId))
        val device = required(properties, "Device", logicalId)
        r.attachVolume(volume, instance, device, now = true)
        plain(s"${instance.id}:$device")
      case "AWS::EC2::Instance" => instance(r, stack, logicalId, properties)
      case other => throw AwsError(400, "ValidationError", s"Template format error: Unrecognized resource types: [$other]")
    }
  }

  private def permission(spec: JsObject) = Permission(str(spec, "IpProtocol").getOrElse("-1"),
    str(spec, "FromPort").map(_.toInt), str(spec, "ToPort").map(_.toInt), str(spec, "CidrIp").toSeq)

  private def instance(r: AwsRegion, stack: Stack, logicalId: String, properties: JsObject): Resource = {
    val made = mutable.Buffer[NetworkInterface]()
    val interfaces = try {
      val specs = objects(properties, "NetworkInterfaces").sortBy(s => str(s, "DeviceIndex").getOrElse("0").toInt)
      if (specs.isEmpty) {
        val subnetId = str(properties, "SubnetId").getOrElse(throw AwsError(400, "VPCIdNotSpecified", "No default VPC for this user"))
        val eni = r.addNetworkInterface(subnetId, "", strings(properties, "SecurityGroupIds"), 0)
        made += eni
        Seq(eni)
      } else specs.map { spec =>
        str(spec, "NetworkInterfaceId") match {
          case Some(id) =>
            val eni = r.find(r.networkInterfaces, id)
            if (eni.attachment.isDefined) throw AwsError(400, "InvalidNetworkInterface.InUse", s"Interface: [$id] in use.")
            eni
          case None =>
            val eni = r.addNetworkInterface(str(spec, "SubnetId").getOrElse(throw AwsError(400, "InvalidParameterValue", "SubnetId is required")),
              str(spec, "Description").getOrElse(""), strings(spec, "GroupSet"),
              str(spec, "SecondaryPrivateIpAddressCount").map(_.toInt).getOrElse(0))
            made += eni
            eni
        }
      }
    } catch { case e: AwsError => made.foreach(eni => r.networkInterfaces.remove(eni.id)); throw e }
    val userData = str(properties, "UserData").map(u => try new String(Base64.getDecoder.decode(u), "UTF-8") catch { case _: IllegalArgumentException => u }).getOrElse("")
    val licensed = stack.parameters.exists { case (k, v, _) => k.equalsIgnoreCase("PlatformLicense") && v.trim.nonEmpty } || carriesLicence(userData)
    val blockDevices = objects(properties, "BlockDeviceMappings").flatMap { mapping =>
      mapping.fields.get("Ebs").map(_.asJsObject).map { ebs =>
        (required(mapping, "DeviceName", logicalId), str(ebs, "VolumeSize").map(_.toInt).getOrElse(10), str(ebs, "VolumeType").getOrElse("standard"),
          str(ebs, "Encrypted").contains("true"), str(ebs, "DeleteOnTermination").forall(_ == "true"))
      }
    }
    val instance = try r.launch(required(properties, "ImageId", logicalId), str(properties, "InstanceType").getOrElse("m1.small"),
      str(properties, "KeyName"), interfaces, userData, licensed, stackTags(stack, logicalId) ++ resourceTags(properties), blockDevices)
    catch { case e: AwsError => made.foreach(eni => r.networkInterfaces.remove(eni.id)); throw e }
    made.foreach(eni => eni.attachment = eni.attachment.map(_.copy(_4 = true)))
    instance.disableApiTermination = str(properties, "DisableApiTermination").contains("true")
    interfaces.foreach(eni => r.tagsOf(eni.id) ++= stackTags(stack, logicalId))
    instance.devices.values.foreach(v => r.tagsOf(v) ++= stackTags(stack, logicalId))
    val address = r.primaryAddress(instance)
    Resource(logicalId, "AWS::EC2::Instance", instance.id, Map(
      "PrivateIp" -> JsString(address), "PrivateIpAddress" -> JsString(address), "AvailabilityZone" -> JsString(instance.az),
      "PrivateDnsName" -> JsString(s"ip-${address.replace('.', '-')}.${r.internalDomain}"), "PublicIp" -> JsString(""), "PublicDnsName" -> JsString("")))
  }

  // ---------------------------------------------------------------------------------------------
  // Control call: a VSA deployed earlier, as a CREATE_COMPLETE stack with its instance

  def seedVsa(r: AwsRegion, workingEnvironment: String, workingEnvironmentId: String, capacityLimit: String): JsObject = {
    val instanceType = "m4.xlarge"
    val vpc = r.addVpc("10.0.0.0/16")
    val gateway = InternetGateway(newId("igw"), mutable.Buffer(vpc.id))
    r.internetGateways(gateway.id) = gateway
    val subnet = r.addSubnet(vpc.id, "10.0.0.0/24", None)
    val group = r.addSecurityGroup(s"$workingEnvironment-sg", s"Security group of $workingEnvironment", vpc.id)
    val name = workingEnvironment.replaceAll("_", "-")
    if (stackNamed(r, name).isDefined) throw new IllegalArgumentException(s"Stack [$name] already exists")
    val parameters = Seq("WorkingEnvironment" -> workingEnvironment, "WorkingEnvironmentId" -> workingEnvironmentId,
      "InstanceType" -> instanceType, "CapacityLimit" -> capacityLimit, "PlatformLicense" -> "",
      "EncryptRoot" -> "false", "VPC" -> vpc.id, "SubnetId" -> subnet.id, "SecurityGroupId" -> group.id)
    val stack = new Stack(s"arn:aws:cloudformation:${r.name}:${r.accountId}:stack/$name/${UUID.randomUUID()}", name,
      s"VSA of working environment $workingEnvironment", parameters.map { case (k, v) => (k, v, false) }, false, Seq(), JsObject())
    r.stacks(stack.id) = stack
    val tags = Seq("WorkingEnvironment" -> workingEnvironment, "WorkingEnvironmentId" -> workingEnvironmentId)
    val nodeManagement = r.addNetworkInterface(subnet.id, "Node management", Seq(group.id), 1)
    val clusterManagement = r.addNetworkInterface(subnet.id, "Cluster management and data", Seq(group.id), 3)
    r.tagsOf(nodeManagement.id) ++= stackTags(stack, "NodeMgmtInterface") ++ tags :+ ("Network" -> "NodeMgmt")
    r.tagsOf(clusterManagement.id) ++= stackTags(stack, "ClusterMgmtInterface") ++ tags :+ ("Network" -> "ClusterMgmtAndData")
    val instance = r.launch("ami-vsa", instanceType, None, Seq(nodeManagement, clusterManagement), "", licensed = false,
      stackTags(stack, "VsaInstance") ++ tags :+ ("Name" -> workingEnvironment), Seq(("/dev/xvdb", 100, "gp2", false, false)))
    instance.state = "running"
    instance.checksOk = true
    instance.devices.values.foreach(v => r.tagsOf(v) ++= stackTags(stack, "VsaInstance") ++ tags)
    val clusterAddress = clusterManagement.addresses.find(_._2).get._1
    Seq(("VsaInstance", "AWS::EC2::Instance", instance.id), ("NodeMgmtInterface", "AWS::EC2::NetworkInterface", nodeManagement.id),
      ("ClusterMgmtInterface", "AWS::EC2::NetworkInterface", clusterManagement.id)).foreach { case (logicalId, kind, id) =>
      stack.resources(logicalId) = Resource(logicalId, kind, id, Map())
      stack.event(logicalId, id, kind, "CREATE_COMPLETE")
    }
    stack.outputs = Seq(("InstanceId", instance.id, "VSA instance"), ("ClusterMgmtIpAddress", clusterAddress, "Cluster management address"))
    stack.status = "CREATE_COMPLETE"
    stack.reason = ""
    stack.stackEvent("CREATE_COMPLETE")
    JsObject(
      "vpcId" -> JsString(vpc.id), "subnetId" -> JsString(subnet.id), "securityGroupId" -> JsString(group.id),
      "stackId" -> JsString(stack.id), "stackName" -> JsString(stack.name), "instanceId" -> JsString(instance.id),
      "volumeIds" -> JsArray(instance.devices.values.map(JsString(_)).toVector),
      "nodeManagementAddresses" -> JsArray(nodeManagement.addresses.map(a => JsString(a._1)).toVector),
      "clusterManagementAddresses" -> JsArray(clusterManagement.addresses.map(a => JsString(a._1)).toVector),
      "clusterManagementAddress" -> JsString(clusterAddress))
  }
}
