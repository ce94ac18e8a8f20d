package com.soltevo.oncloud.audit

import javax.ejb.EJB
import javax.ws.rs.container.{ContainerRequestContext, ContainerResponseContext, ContainerResponseFilter}
import javax.ws.rs.core.Response

import scala.collection.JavaConversions._

import com.soltevo.oncloud.audit.AuditActionStatus._
import com.soltevo.oncloud.audit.AuditGroupCreation._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.rest.workingenvironment.fas.model.FasWorkingEnvironmentResponse
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.WorkingEnvironmentResponse
import com.soltevo.oncloud.rs.common.exception.ErrorResponse

/**
  * A request is recorded in one audit group:
  * 1. In RestRequestFilter, a group will be created and its id will be injected into the request's http header with key ONCLOUD_REQUEST_ID.
  * 2. In RestResponseFilter, the audit group will be updated with response status and working env ID set.
  */
class RestResponseFilter extends ContainerResponseFilter with AuditRestWriter {

  @EJB var auditGroupFacade: AuditGroupFacade = _

  override def filter(req: ContainerRequestContext, res: ContainerResponseContext): Unit = {
    val requestId = req.getHeaders.getFirst(ONCLOUD_REQUEST_ID)
    // Echoes the id that RestRequestFilter put on the request, so the caller can match the
    // response to its audit group.
    res.getHeaders.add(ONCLOUD_REQUEST_ID, requestId)
    //Not all requests need auditing, if not, just escape.
    auditGroupFacade.auditGroupDao.getByRequestId(requestId)
      .map(audit(_, req, res))
      .foreach(auditGroupFacade.updateAuditGroup(_))
  }

}

/**
 * Mixed into RestResponseFilter, whose injected auditGroupFacade fills the abstract var below.
 */
trait AuditRestWriter {

  var auditGroupFacade: AuditGroupFacade

  def audit(auditGroup: AuditGroup, req: ContainerRequestContext, res: ContainerResponseContext): AuditGroup = {
    val actionStatus = auditStatus(res.getStatusInfo)
    // A Success or Failed status already stored on the group wins over the HTTP-derived one; any
    // other stored status is replaced.
    if (auditGroup.status != Success.toString && auditGroup.status != Failed.toString) // set it by internal implementation, here we keep it.
      auditGroup.status = actionStatus.toString //override the status with http staus.
    //Set working env info if it is working env creation audit.
    setWorkingEnvironmentInfo(auditGroup, req, res)

    auditGroup.errorMessage = getError(actionStatus, res)
    auditGroup
  }

  def setWorkingEnvironmentInfo(auditGroup: AuditGroup, req: ContainerRequestContext, res: ContainerResponseContext) = {
    // Runs only while no working environment id is set and the status is Received (for example
    // after a 202), for a POST under working_environments.
    if (auditGroup.workingEnvironmentId == null && auditGroup.status == Received.toString && isCreateWorkEnvRequest(req)) {
      val workingEnvPublicId = res.getEntity match {
        case vsaWorkingEnv: WorkingEnvironmentResponse => vsaWorkingEnv.publicId
        case fasWorkingEnv: FasWorkingEnvironmentResponse => fasWorkingEnv.publicId
        case _ => null
      }
      if (workingEnvPublicId != null) {
        auditGroup.workingEnvironmentId = workingEnvPublicId
        auditGroup.workingEnvironmentName = auditGroupFacade.workingEnvironmentName(workingEnvPublicId).orNull
      }
    }
  }

  def isCreateWorkEnvRequest(req:ContainerRequestContext): Boolean = {
    // Matches any path segment containing the text, so nested resources under working_environments
    // also count.
    req.getUriInfo.getPathSegments().filter(_.getPath.contains("working_environments")).nonEmpty && req.getMethod == javax.ws.rs.HttpMethod.POST
  }

  def getError(actionStatus: AuditActionStatus, res: ContainerResponseContext): String = {
    // A 409 counts as Success, but its body is still kept as the error message.
    if (actionStatus == Failed || (actionStatus == Success && res.getStatusInfo == Response.Status.CONFLICT))
      //for failed request, err message will set as work env's status message. So get it and show it in audit list.
      res.getEntity match {
        // Falls back to the cause message when the main message is null.
        case response: ErrorResponse => if(Option(response.getMessage).isDefined) response.getMessage else response.getCauseMessage
        case _ => if(res.getEntity == null) null else res.getEntity.toString
      }
    else null
  }

  /**
   * CONFLICT must stay above the CLIENT_ERROR case, because 409 is in that family and would
   * otherwise map to Failed. All other codes, including 3xx, map to Success.
   */
  def auditStatus(status: Response.StatusType): Product with Serializable with AuditActionStatus = status match {
    case Response.Status.ACCEPTED => Received
    case Response.Status.CONFLICT => Success
    case s if s.getFamily == Response.Status.Family.CLIENT_ERROR => Failed
    case s if s.getFamily == Response.Status.Family.SERVER_ERROR => Failed
    case _ => Success
  }
}
