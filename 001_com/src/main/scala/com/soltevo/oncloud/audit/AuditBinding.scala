package com.soltevo.oncloud.audit

import javax.ws.rs.GET
import javax.ws.rs.container._
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.Provider

import org.slf4j.LoggerFactory

@Provider
class AuditBinding extends DynamicFeature {
  val logger = LoggerFactory.getLogger("CloudManagerAuditBinding")

  override def configure(resourceInfo: ResourceInfo, context: FeatureContext): Unit = {
    // Non-GET methods are audited unless they carry AuditOptedOut. GET methods are audited only
    // with AuditOptedIn, and AuditOptedIn wins even over AuditOptedOut.
    if ((!isGetRequest(resourceInfo) && !optedOut(resourceInfo)) || optedIn(resourceInfo)) {
      //registering the same request filter for all methods to be audited
      context.register(classOf[RestRequestFilter])
      // Registered per method, so only audited methods pass through both filters.
      context.register(classOf[RestResponseFilter])

      logger.info(s"registering method ${resourceInfo.getResourceMethod.getName} to be audited")
    }
  }

  def optedOut(resourceInfo: ResourceInfo) = {
    //opt out every request if  it is explicitly declared with AuditOptedOut annotation
    resourceInfo.getResourceMethod.isAnnotationPresent(classOf[AuditOptedOut])
  }
  def optedIn(resourceInfo: ResourceInfo) = {
    resourceInfo.getResourceMethod.isAnnotationPresent(classOf[AuditOptedIn])
  }
  def isGetRequest(resourceInfo: ResourceInfo) = {
    resourceInfo.getResourceMethod().isAnnotationPresent(classOf[GET])
  }
}
