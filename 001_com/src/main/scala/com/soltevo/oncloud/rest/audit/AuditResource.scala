/*
 * Exposes read-only JSON endpoints under /audit that turn audit groups loaded through the injected
 * AuditGroupDao into AuditGroupSummary views. The list endpoint chooses between two DAO queries
 * depending on whether a working environment id was supplied. The request-id endpoint returns a
 * list of zero or one entries. The implicit JavaConversions import turns the Scala sequences into
 * the JavaList these methods declare.
 */
package com.soltevo.oncloud.rest.audit

import java.util.{List => JavaList}
import javax.ejb.{EJB, Stateless}
import javax.ws.rs._
import com.soltevo.oncloud.audit.AuditGroupDao
import com.soltevo.oncloud.rest.audit.model.AuditGroupSummary
import com.wordnik.swagger.annotations._

import scala.collection.JavaConversions._

@Stateless
@Path("/audit")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/audit", description = "Audit operations")
class AuditResource {
  @EJB
  var auditGroupDao: AuditGroupDao = _

  final val BEFORE_ALL = Long.MinValue.toString

  @GET
  @ApiOperation(
    value = "Returns list of audit group entries optionally filtered by query parameters",
    response = classOf[AuditGroupSummary],
    responseContainer = "List")
  def auditGroups(
    @DefaultValue("1000") @QueryParam("limit")
    @ApiParam(value = "Limit entries to specific amount", required = false)
    limit: Int,

    @DefaultValue("0") @QueryParam("after")
    @ApiParam(value = "Filter entries after specific date", required = false)
    after: Long,

    @QueryParam("working_environment_id")
    @ApiParam(value = "Filter entries by working environment public id", required = false)
    workingEnvironmentId: String
  )
  : JavaList[AuditGroupSummary] = {
    // The working_environment_id parameter has no @DefaultValue, so it arrives as null when
    // omitted, and then the list is not filtered by environment.
    if (workingEnvironmentId == null) {
      auditGroupDao.auditGroups(limit, after)
        .map(g => AuditGroupSummary.apply(g))
    } else {
      // The DAO method takes two parameter lists: the environment id first, then the same limit
      // and after values as the unfiltered branch.
      auditGroupDao.getByWorkingEnvironmentId(workingEnvironmentId)(limit, after)
        .map(g => AuditGroupSummary.apply(g))
    }
  }

  @GET
  @Path("/{request_id}")
  @ApiOperation(
    value = "Returns list of audit group entries for the specific request id",
    response = classOf[AuditGroupSummary],
    responseContainer = "List")
  def auditGroupByRequestId(
    @PathParam("request_id")
    @ApiParam(value = "Retrieve audit group entries for this request id", required = false)
    requestId: String
  )
  : JavaList[AuditGroupSummary] = {
    // The lookup result is folded into an empty Seq or a one-element Seq, so a missing request id
    // yields an empty JSON list.
    auditGroupDao.getByRequestId(requestId).fold(Seq[AuditGroupSummary]()){
      g => Seq[AuditGroupSummary]( AuditGroupSummary(g))
    }
  }
}
