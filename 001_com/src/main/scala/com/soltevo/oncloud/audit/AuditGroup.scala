/*
 * Defines the JPA entities that persist an audit trail: an AuditGroup row holding who acted, on
 * which working environment, with what parameters and outcome, plus an owned set of timestamped
 * AuditGroupRecord rows. The group's named queries look groups up by request id, by working
 * environment or by start time, always newest first. Groups are usually built through the
 * companion apply, which stamps the start time, and records are attached with add.
 */
package com.soltevo.oncloud.audit

import java.util.Date
import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import org.hibernate.annotations.Type

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

// All three queries sort by startDate descending, and the :after bound is inclusive (>=).
@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = AuditGroup.AUDIT_GROUP_BY_REQUEST_ID,
    query = "SELECT g FROM AuditGroup AS g WHERE g.requestId = :requestId ORDER BY g.startDate DESC"),
  new NamedQuery(name = AuditGroup.AUDIT_GROUP_BY_WORK_ENV_ID,
    query = "SELECT ag FROM AuditGroup AS ag WHERE ag.workingEnvironmentId = :workingEnvironmentId " +
            "AND ag.startDate >= :after ORDER BY ag.startDate DESC"),
  new NamedQuery(name = AuditGroup.AUDIT_GROUPS,
    query = "SELECT ag FROM AuditGroup AS ag WHERE ag.startDate >= :after ORDER BY ag.startDate DESC")
))
class AuditGroup extends BaseEntity {
  @BeanProperty var requestId: String = _
  /**
   * Both dates go through the custom Hibernate type named here instead of the default date
   * mapping.
   */
  @Type(`type` = "com.soltevo.oncloud.common.db.DateAsBigInt")
  @BeanProperty var startDate: Date = _
  @Type(`type` = "com.soltevo.oncloud.common.db.DateAsBigInt")
  @BeanProperty var endDate: Date = _
  @BeanProperty var actionName: String = _
  @BeanProperty var status: String = _
  @BeanProperty var userId: String = _
  @BeanProperty var userName: String = _
  @BeanProperty var consumerId: String = _
  @BeanProperty var consumerName: String = _
  @BeanProperty var workingEnvironmentId: String = _
  @BeanProperty var workingEnvironmentName: String = _
  @BeanProperty var actionParameters: String = _
  // Eager fetch loads every record together with its group, and cascade ALL carries persist, merge
  // and remove from the group to its records.
  @BeanProperty
  @(OneToMany @field)(fetch = FetchType.EAGER, cascade = Array(CascadeType.ALL))
  /**
   * The foreign key audit_group_id sits in the AuditGroupRecord table; the set starts empty so add
   * works on an instance made by the no-arg constructor.
   */
  @JoinColumn(name = "audit_group_id", referencedColumnName = "id")
  var records: java.util.Set[AuditGroupRecord] = new java.util.HashSet[AuditGroupRecord]
  @BeanProperty var errorMessage: String = _
  @BeanProperty var requestUri: String = _

  def this(requestId: String,
           startDate: Date,
           endDate: Date,
           actionName: String,
           status: String,
           userId: String,
           userName: String,
           consumerId: String,
           consumerName: String,
           workingEnvironmentId: String,
           workingEnvironmentName: String,
           actionParameters: String,
           records: java.util.Set[AuditGroupRecord],
           errorMessage: String = null,
           requestUri: String = null) {
    this()
    this.requestId = requestId
    this.startDate = startDate
    this.endDate = endDate
    this.actionName = actionName
    this.status = status
    this.userId = userId
    this.userName = userName
    this.consumerId = consumerId
    this.consumerName = consumerName
    this.workingEnvironmentId = workingEnvironmentId
    this.workingEnvironmentName = workingEnvironmentName
    this.actionParameters = actionParameters
    this.records = records
    this.errorMessage = errorMessage
    this.requestUri = requestUri
  }
  /**
   * Builds an open group: startDate is now, while endDate, userName, consumerName and
   * workingEnvironmentName stay null. The status enum is stored by its toString, and records get a
   * fresh empty set.
   */
  def this(requestId: String
           , actionName: String
           , status: AuditActionStatus.AuditActionStatus
           , userId: String
           , consumerId: String
           , workEnvId: String
           , actionParams: String
           , errorMessage: String
           , uri: String
            ){

    this(requestId
      , new Date()
      , null
      , actionName
      , status.toString
      , userId
      , null
      , consumerId
      , null
      , workEnvId
      , null
      , actionParams
      , new java.util.HashSet[AuditGroupRecord]
      , errorMessage
      , uri)

  }
  /**
   * Adds to the in-memory set and returns this so calls chain, as in
   * AuditGroup(...).add(r1).add(r2).
   */
  def add(record: AuditGroupRecord): AuditGroup = {
    this.records.add(record)
    this
  }

  /**
   * Newest first by epoch millis: records dated 1000 and 2000 come out as 2000, then 1000. A
   * record with a null date throws NullPointerException here.
   */
  def sortedRecords:Seq[AuditGroupRecord] = {
    this.records.asScala.toSeq.sortWith((a,b)=>a.date.getTime>b.date.getTime)
  }

  /**
   * Builds a JSON-shaped string by plain interpolation; records appear through the set's own
   * toString, which calls AuditGroupRecord.toString on each entry.
   */
  override def toString = s"""{"requestId":"$requestId","startDate": "$startDate","endDate": "$endDate","actionName": "$actionName", "status": "$status",    "userId": "$userId",    "userName": "$userName",    "consumerId": "$consumerId",    "consumerName": "$consumerName", "workingEnvironmentId": "$workingEnvironmentId","workingEnvironmentName": "$workingEnvironmentName", "actionParameters": "$actionParameters","records": "$records","errorMessage": "$errorMessage"}"""
}

object AuditGroup {

  /**
   * errorMessage and uri default to null, so most callers pass only the seven leading values.
   */
  def apply(requestId: String
            , actionName: String
            , status: AuditActionStatus.AuditActionStatus
            , userId: String
            , consumerId: String
            , workEnvId: String
            , actionParams: String
            , errorMessage: String = null
            , uri: String = null): AuditGroup = {
    new AuditGroup(requestId
      , actionName
      , status
      , userId
      , consumerId
      , workEnvId
      , actionParams
      , errorMessage
      , uri)
  }

  final val AUDIT_GROUP_BY_REQUEST_ID = "AUDIT_GROUP_BY_REQUEST_ID"
  final val AUDIT_GROUP_BY_WORK_ENV_ID = "AUDIT_GROUP_BY_WORK_ENV_ID"
  final val AUDIT_GROUPS = "AUDIT_GROUPS"
}

object AuditGroupRecord {
  /**
   * Stamps the record with the current time; a null status throws NullPointerException from
   * status.toString.
   */
  def apply(actionName: String, status: String, actionParameters: String, errorMessage: String=null) = {
    new AuditGroupRecord(new Date(), actionName, status.toString, actionParameters, errorMessage)
  }
}

@Entity
@Table(catalog = "oncloud")
class AuditGroupRecord extends BaseEntity {
  @Type(`type` = "com.soltevo.oncloud.common.db.DateAsBigInt")
  @BeanProperty var date: Date = _
  @BeanProperty var actionName: String = _
  @BeanProperty var status: String = _
  @BeanProperty var actionParameters: String = _
  @BeanProperty var errorMessage: String = _

  def this(date: Date, actionName: String, status: String, actionParameters: String, errorMessage: String) {
    this()
    this.date = date
    this.actionName = actionName
    this.status = status
    this.actionParameters = actionParameters
    this.errorMessage = errorMessage
  }

  override def toString =
    s"""{"date":"$date","actionName":"$actionName","status":"$status","actionParameters":"$actionParameters","errorMessage":"$errorMessage"}"""
}
