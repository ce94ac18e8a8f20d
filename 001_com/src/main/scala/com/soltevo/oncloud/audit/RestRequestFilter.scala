package com.soltevo.oncloud.audit

import javax.annotation.Priority
import javax.ejb.EJB
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, ResourceInfo}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.audit.AuditGroupCreation._
import com.soltevo.oncloud.facade.AuditGroupFacade

/**
  * Intercepts the REST requests and starts an audit group for each of them.
  *
  * The audit group's request id is passed on in the ONCLOUD_REQUEST_ID request header.
  *
  */
@Priority(3000)
class RestRequestFilter extends ContainerRequestFilter with AuditGroupCreation {
  @Context var resourceInfo: ResourceInfo = _

  @EJB var auditGroupFacade: AuditGroupFacade = _

  def filter(ctx: ContainerRequestContext): Unit = {
    // Compares only type and subtype, so parameters such as charset are ignored. With no
    // Content-Type the media type is null, and the body is not captured.
    def jsonEntity(mediaType: MediaType): Boolean = mediaType match {
      case null => false
      case mt: MediaType if mt.getType == MediaType.APPLICATION_JSON_TYPE.getType && mt.getSubtype == MediaType.APPLICATION_JSON_TYPE.getSubtype => true
      case _ => false
    }

    val entity = if(jsonEntity(ctx.getMediaType)) extractRequestEntity(ctx) else ""
    if( ! entity.isEmpty ) ctx.setProperty(REQUEST_ENTITY_PARAM, entity)

    val auditGroup = buildAuditGroup(ctx)
    auditGroupFacade.startAuditGroup(auditGroup)

    // putSingle replaces any client-sent ONCLOUD_REQUEST_ID, so RestResponseFilter looks up the
    // group just started.
    ctx.getHeaders.putSingle(ONCLOUD_REQUEST_ID, auditGroup.requestId)
  }
}
