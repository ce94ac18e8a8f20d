/*
 * Builds the JSON view models for audit groups and their records from AuditGroup and
 * AuditGroupRecord. The summary factory copies the group's fields and collapses its sorted records
 * into one entry per distinct combination of action, status, parameters and error message. Each of
 * those entries carries the number of records it replaced. @BeanProperty adds getX accessors to
 * every field, so both classes can be serialised as beans.
 */
package com.soltevo.oncloud.rest.audit.model

import java.util.{List => JavaList, Date}

import com.soltevo.oncloud.audit.{AuditGroupRecord, AuditGroup}
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

/**
 * removeDuplicateRecords keeps the last record of each group in input order and sets count to the
 * group size. For example, A(date 10, key k1), B(15, k2), C(20, k1) give C with count 2 and B with
 * count 1. groupBy leaves the groups in no defined order, so the final sort puts them newest
 * first: C, then B.
 */
object AuditGroupSummary {
  /**
   * Copies the group's fields one to one, apart from records. The List of deduplicated records
   * becomes the JavaList field through the implicit JavaConversions import.
   */
  def apply(group: AuditGroup): AuditGroupSummary = new AuditGroupSummary(
    id = group.publicId,
    requestId = group.requestId,
    startDate = group.startDate,
    endDate = group.endDate,
    actionName = group.actionName,
    status = group.status,
    userName = group.userName,
    consumerName = group.consumerName,
    workingEnvironmentName = group.workingEnvironmentName,
    actionParameters = group.actionParameters,
    records = removeDuplicateRecords(group.sortedRecords),
    errorMessage = group.errorMessage)

  // records are grouped and aggregated on:
  //   actionName, status, actionParameters, errorMessage
  def removeDuplicateRecords(records: Seq[AuditGroupRecord]): List[AuditGroupSummaryRecord] = records
    .groupBy { r => (r.actionName, r.status, r.actionParameters, r.errorMessage) }
    .values
    .map { v => AuditGroupSummaryRecord(v.last, count = v.size) }
    .toList
    .sortWith { (a, b) => a.date.getTime > b.date.getTime }
}

/**
 * Immutable response model. errorMessage defaults to null, and the other fields carry whatever the
 * source group holds, including null.
 */
@ApiModel("Audit Record summarizing the user action audit record group")
class AuditGroupSummary(
  @ApiModelProperty(value = "Audit group public id", required = true)
  @BeanProperty val id: String,
  @ApiModelProperty(value = "Request id of action associated with audit group", required = true)
  @BeanProperty val requestId: String,
  @ApiModelProperty(value = "Start date", required = true)
  @BeanProperty val startDate: Date,
  @ApiModelProperty(value = "End date", required = false)
  @BeanProperty val endDate: Date,
  @ApiModelProperty(value = "Audit group name", required = true)
  @BeanProperty val actionName: String,
  @ApiModelProperty(value = "Audit group status", required = true)
  @BeanProperty val status: String,
  @ApiModelProperty(value = "Name of user who performed the action", required = true)
  @BeanProperty val userName: String,
  @ApiModelProperty(value = "Name of tenant", required = false)
  @BeanProperty val consumerName: String,
  @ApiModelProperty(value = "Name of working environment related to the user action", required = false)
  @BeanProperty val workingEnvironmentName: String,
  @ApiModelProperty(value = "Parameters of the user action", required = false)
  @BeanProperty val actionParameters: String,
  @ApiModelProperty(value = "List of audit records", required = false)
  @BeanProperty val records: JavaList[AuditGroupSummaryRecord],
  @ApiModelProperty(value = "Audit failure information (if relevant)", required = false)
  @BeanProperty val errorMessage: String = null)

/**
 * count defaults to 0 when the caller omits it, but removeDuplicateRecords always passes the group
 * size, which is at least 1 there.
 */
object AuditGroupSummaryRecord {
  /**
   * The record's actionParameters is stored in the field named parameters, so the JSON uses a
   * different name from the source record.
   */
  def apply(record: AuditGroupRecord,
            count: Int = 0): AuditGroupSummaryRecord = new AuditGroupSummaryRecord(
                id = record.publicId,
                date = record.date,
                actionName = record.actionName,
                status = record.status,
                parameters = record.actionParameters,
                count = count,
                errorMessage = record.errorMessage)
}

/**
 * count follows the defaulted errorMessage, so a caller that leaves errorMessage out must pass
 * count by name, as the companion apply does.
 */
@ApiModel("Audit Record Response")
class AuditGroupSummaryRecord(
  @ApiModelProperty(value = "Audit record public id", required = true)
  @BeanProperty val id: String,
  @ApiModelProperty(value = "Date", required = true)
  @BeanProperty val date: Date,
  @ApiModelProperty(value = "Action", required = true)
  @BeanProperty val actionName: String,
  @ApiModelProperty(value = "Status", required = true)
  @BeanProperty val status: String,
  @ApiModelProperty(value = "Action parameters", required = false)
  @BeanProperty val parameters: String,
  @ApiModelProperty(value = "Audit failure information (if relevant)", required = false)
  @BeanProperty val errorMessage: String = null,
  @ApiModelProperty(value = "Aggregated count of similar records", required = false)
  @BeanProperty val count: Int
)
