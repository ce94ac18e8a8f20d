package com.soltevo.oncloud.audit

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, StringWriter}

import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.audit.SecretKeeper
import javax.ws.rs.container.{ContainerRequestContext, ResourceInfo}
import javax.ws.rs.core.UriInfo
import org.apache.commons.io.IOUtils
import org.apache.shiro.SecurityUtils

import scala.collection.JavaConverters._
import scala.collection.JavaConversions._
import spray.json._
import spray.json.lenses.JsonLenses._

object AuditGroupCreation {
  val REQUEST_ENTITY_PARAM = "OnCloud-Request-Entity"
  val ONCLOUD_REQUEST_ID = "OnCloud-Request-Id"
  val WORKING_ENVIRONMENT_PARAM = "working_environment_id"
  val FAS_CONNECTION_PARAM = "fas_connection_id"
  val CONSUMER_PARAM = "consumer_id"
  val USER_PARAM = "user_id"
  val VOLUME_NAME_PARAM = "volume_name"
  val VSA_ID_PARAM = "vsa_id"
  val AGGR_NAME_PARAM = "aggregate_name"
}

/**
  * Provides support for creation of audit groups.
  */
trait AuditGroupCreation {

  import AuditGroupCreation._
  import com.soltevo.oncloud.simplicator.client.zapi.Messages.JsonProtocol._

  /**
    * The ResourceInfo of the current request.
    */
  var resourceInfo: ResourceInfo

  /**
    * AuditGroupFacade instance to be used.
    */
  var auditGroupFacade: AuditGroupFacade

  /**
    * Build an audit group with the given properties.
    * @param ctx the request context
    * @return an audit group
    */
  def buildAuditGroup(ctx: ContainerRequestContext): AuditGroup = {
    val auditGroup = new AuditGroup
    auditGroup.status = AuditActionStatus.Received.toString
    auditGroup.requestId = audit.AuditService.RequestId.generateId
    // A missing entity becomes an empty string, which the extract helpers turn into None.
    val requestEntity = Option(ctx.getProperty(REQUEST_ENTITY_PARAM)).fold("")(_.toString)
    auditGroup.actionName = actionName
    // Parameters are scrubbed before they are stored on the audit group.
    actionParameters(ctx) foreach (actionParams => auditGroup.actionParameters = SecretKeeper.scrub(actionParams))
    this.workingEnvironment(requestEntity, ctx.getUriInfo) foreach (workEnvId => {
      auditGroup.workingEnvironmentId = workEnvId
      // Stored as null when the id has no known name.
      auditGroup.workingEnvironmentName = auditGroupFacade.workingEnvironmentName(workEnvId).orNull
    })
    findUser(requestEntity) foreach (user => {
      auditGroup.userId = user.publicId
      auditGroup.userName = user.fullName
      Option(user.consumer).foreach(c => {
        auditGroup.consumerId = c.publicId
        auditGroup.consumerName = c.name
      })
    })
    this.auditGroupFacade.getConsumer(auditGroup, this.consumer(requestEntity, ctx.getUriInfo)) foreach (c => {
      // The consumer from the user takes priority; the looked-up consumer fills in only when the
      // user had none.
      if (auditGroup.consumerId == null) {
        auditGroup.consumerId = c.publicId
        auditGroup.consumerName = c.name
      }
    })
    auditGroup.requestUri = httpInfo(ctx)
    auditGroup
  }

  def actionParameters(ctx: ContainerRequestContext): Option[String] = {

    // Fields of the second object override the first on duplicate keys, e.g. {"a":1} with
    // {"a":2,"b":3} gives {"a":2,"b":3}.
    val concat = (js1: JsValue, js2: JsValue) => JsObject(js1.toJson.asJsObject.fields ++ js2.toJson.asJsObject.fields)

      def updateEntity(entity: Option[JsObject]): Option[JsObject] = {

        val workingEnvironmentConvert = (workingEnvironmentId: JsValue) => auditGroupFacade.workingEnvironmentName(workingEnvironmentId.convertTo[String]).map(JsString(_))
        val roleConvert = (roleId: JsValue) => auditGroupFacade.role(roleId.convertTo[String]).map(r => JsString(r.name))

        def doUpdate(entity: Option[JsObject], entityField: String, targetField: String, f: JsValue => Option[JsString]) = {
          val fieldValues = entity.flatMap(_.fields.get(entityField))
          val jsObjectToAdd = fieldValues match {
            case Some(jsa: JsArray) =>
              // Ids that fail to resolve are dropped, so three ids with one unknown produce two
              // names.
              val names = jsa.elements.map(f).filter(e => e.isDefined).map(e => e.get)
              Some(JsObject(targetField -> JsArray(names)))

            case Some(js: JsString) =>
              f(js).map(e => JsObject(targetField -> e))

            // A missing field or any value other than a string or array adds nothing.
            case _ => None
          }
          (entity |+| jsObjectToAdd)(concat)
        }

        val added = doUpdate(entity, "addWorkingEnvironments", "addWorkingEnvironmentNames", workingEnvironmentConvert)
        // Each step takes the output of the previous one, so all added names collect in one
        // object.
        val removed = doUpdate(added, "removeWorkingEnvironments", "removeWorkingEnvironmentNames", workingEnvironmentConvert)

        doUpdate(removed, "roleId", "roleName", roleConvert)
      }

      def parse(json: String): Option[JsObject] = {
        try {
          // The cast rejects arrays and primitives; with parse errors they end up as None, so the
          // entity contributes nothing.
          Some(JsonParser(json).asInstanceOf[JsObject])
        } catch {
          case t: Throwable =>
            None
        }
      }

    val parameter = Option(ctx.getProperty(REQUEST_ENTITY_PARAM).asInstanceOf[String])
    val entity: Option[JsValue] = parameter.map(s => updateEntity(parse(s.toString))).flatten
    // Each path parameter becomes a friendly JSON object and the objects are merged.
    // working_environment_id and vsa_id both yield workingEnvironmentName, so if both are present
    // the key iteration order decides which name survives.
    val pathParams = ctx.getUriInfo.getPathParameters.keySet().map(key => FriendlyText.mapping(key)(ctx.getUriInfo.getPathParameters.getFirst(key))).filter(_.isDefined).map(_.get).reduceOption(concat)

    (entity |+| pathParams)(concat).map(_.toString)
  }

  // an attempt to replace ids with names in the parameters
  object FriendlyText {
    type FriendlyText = (String) => Option[JsValue]

    val userText: FriendlyText = (id) => userName(id)
    def userName(id: String) = auditGroupFacade.user(id).map(u => JsObject(("userName", JsString(u.fullName)), ("roleName", JsString(u.role.name))))

    val fasConnectionText: FriendlyText = (id) => fasConnectionName(id)
    def fasConnectionName(id: String) = auditGroupFacade.fasConnection(id).map(fc => JsObject(("fasConnectionName", JsString(fc.name))))

    val consumerText: FriendlyText = (id) => consumerName(id)
    def consumerName(id: String) = auditGroupFacade.consumerName(id).map(c => JsObject(("consumerName", JsString(c))))

    val workingEnvText: FriendlyText = (id) => workingEnvName(id)
    def workingEnvName(id: String) = auditGroupFacade.workingEnvironmentName(id).map(w => JsObject(("workingEnvironmentName", JsString(w))))

    val volumeText: FriendlyText = (volName) => Some(JsObject(("volumeName", JsString(volName))))

    val vsaText: FriendlyText = (id) => vsaInfo(id)
    def vsaInfo(id: String) = auditGroupFacade.workingEnvironmentByVsaId(id).map(w => JsObject(("workingEnvironmentName", JsString(w.name))))

    val aggrName: FriendlyText = (name) => aggregateName(name)
    def aggregateName(name: String) = Some(JsObject(("aggregateName", JsString(name))))

    val mapping = Map[String, FriendlyText](
      USER_PARAM -> userText,
      CONSUMER_PARAM -> consumerText,
      WORKING_ENVIRONMENT_PARAM -> workingEnvText,
      FAS_CONNECTION_PARAM -> fasConnectionText,
      VOLUME_NAME_PARAM -> volumeText,
      VSA_ID_PARAM -> vsaText,
      AGGR_NAME_PARAM -> aggrName
    ).withDefault(s => (id: String) => None)
  }

  /**
    * Could be specified in the path, query or entity. If specified in the path, then use that, else the query, and last the entity.
    * @param requestEntity the request entity
    * @param info the uri info to check
    * @return the working environment if found
    */
  def workingEnvironment(requestEntity: String, info: UriInfo): Option[String] = {
    def workingEnvFromVsa(vsaId: Option[String]): Option[String] = {
      if (vsaId.isDefined) {
        this.auditGroupFacade.workingEnvironmentByVsaId(vsaId.get).map(_.publicId)
      } else {
        None
      }
    }

    // Precedence is the working environment id in the path, then the one owning a path vsa_id,
    // then the query parameter, then the body's workingEnvironmentId.
    Option(info.getPathParameters.getFirst(WORKING_ENVIRONMENT_PARAM)).orElse(
      workingEnvFromVsa(Option(info.getPathParameters.getFirst(VSA_ID_PARAM)))).orElse(
      Option(info.getQueryParameters.getFirst(WORKING_ENVIRONMENT_PARAM))).orElse(
      extractWorkingEnvId(requestEntity))
  }

  /**
    * could be specified in the path, query or entity. If specified in the path, then use that, else the query, and last the entity.
    * @param requestEntity the request entity
    * @param info the uri info to check
    * @return the consumer if found
    */
  def consumer(requestEntity: String, info: UriInfo): Option[String] = {
    Option(info.getPathParameters.getFirst(CONSUMER_PARAM)).orElse(
      Option(info.getQueryParameters.getFirst(CONSUMER_PARAM))).orElse(
      extractConsumerId(requestEntity))
  }

  /**
    * Lookup the request method name, e.g. the java method that was invoked.
    * @return the java method name
    */
  def requestMethodName = resourceInfo.getResourceMethod.getName

  /**
    * @return lookup the action name from the invoked java method, e.g. convert camel case to words
    */
  def actionName = requestMethodName.capitalize.map(c => if (c.isUpper) " " + c else c).mkString.trim()

  def extract(entity: String, s: Symbol) = {
    try {
      // Malformed JSON, a missing field or a non-string value all end as None; Option also turns a
      // null result into None.
      Option(JsonParser(entity).extract[String](s))
    } catch {
      case t: Throwable =>
        None
    }
  }

  def extractConsumerId(entity: String) = extract(entity, 'consumerId)
  def extractWorkingEnvId(entity: String) = extract(entity, 'workingEnvironmentId)
  def extractEmail(entity: String) = extract(entity, 'email)

  /**
    * Find the user based on both the security context user and the user email in the entity.
    * @param requestEntity the request entity
    * @return the user if found.
    */
  def findUser(requestEntity: String): Option[User] = {
    // The authenticated subject always wins; the email in the body is consulted only when no
    // principal resolves to a user.
    getUser orElse extractEmail(requestEntity).flatMap(email => auditGroupFacade.userByEmail(email))
  }

  def getUser: Option[User] = {
    Option(SecurityUtils.getSubject.getPrincipal.asInstanceOf[String]).flatMap(id => auditGroupFacade.user(id))
  }

  /**
    * Extract the request entity from the context.
    * @param ctx the context to operate on
    * @return the request entity
    */
  def extractRequestEntity(ctx: ContainerRequestContext): String = {
    using(new ByteArrayOutputStream) { outputStream =>
      val writer = entityString(ctx.getEntityStream)
      outputStream.write(writer.toString.getBytes)
      // The entity stream can be read only once, so after copying it the context gets a fresh
      // stream over the same bytes, or the resource method would see an empty body. The unscrubbed
      // text goes back into the request; only the returned copy is scrubbed.
      ctx.setEntityStream(new ByteArrayInputStream(outputStream.toByteArray))

      SecretKeeper.scrub(writer.toString)
    }
  }

  /**
    * @return a string representation of the given entity stream
    */
  def entityString(in: InputStream): StringWriter = {
    val writer: StringWriter = new StringWriter
    IOUtils.copy(in, writer)

    writer
  }

  /**
    * @return a string representation of http method and path / path params.
    */
  def httpInfo(ctx: ContainerRequestContext): String = {
    val pathParams = Option(ctx.getUriInfo.getPathParameters).map(_.asScala.toMap.mkString)
    // Produces e.g. "GET vsa/123 [vsa_id -> 123]".
    ctx.getMethod + " " + ctx.getUriInfo.getPath + " [" + pathParams.getOrElse("") + "]"
  }
}
