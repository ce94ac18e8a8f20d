/*
 * Maps a FAS working environment to a JPA entity in the oncloud catalog, linked to its consumer,
 * FAS connection and creator user through foreign-key columns. The companion object names the
 * named queries declared on the entity, and the DAO passes the same names as string literals, so
 * the two must stay in step. Its factories build either a full environment in INITIALIZING status
 * or a bare one that carries only a name.
 */
package com.soltevo.oncloud.newfasworkingenvironment.model

import javax.persistence.{Entity, JoinColumn, ManyToOne, Table, NamedQueries, NamedQuery}
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment.INITIALIZING
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.security.model.User

import scala.annotation.meta.field
import scala.beans.BeanProperty

/**
 * Each constant names one of the named queries declared on the entity below.
 */
object NewFasWorkingEnvironment {
  final val FAS_WE_BY_CONSUMER_ID = "FAS_WE_BY_CONSUMER_ID"
  final val FAS_WE_BY_VPC_ID = "FAS_WE_BY_VPC_ID"
  final val FAS_WE_BY_CREATOR_USER_ID = "FAS_WE_BY_CREATOR_USER_ID"
  final val FAS_WE_NAME_EXISTS = "FAS_WE_NAME_EXISTS"
  final val FAS_WE_BY_NAME = "FAS_WE_BY_NAME"

  /**
   * Sets vlanNumber to 0, cidrBlock to null and status from INITIALIZING.getName, and stores user
   * as creatorUser.
   */
  def apply(
             name: String,
             region: String,
             vpcId: String,
             subnetId: String,
             description: String,
             consumer: Consumer,
             fasConnection: FasConnection,
             user: User
  ) = new NewFasWorkingEnvironment(name, region, vpcId, subnetId, description, 0, null, consumer, fasConnection, user, INITIALIZING.getName)

  /**
   * Uses the no-argument constructor, so every field except name keeps its defaults: nulls, VLAN 0
   * and INITIALIZING status.
   */
  def apply(name: String) = {
    val environment = new NewFasWorkingEnvironment
    environment.setName(name)
    environment
  }
}

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(
    name = NewFasWorkingEnvironment.FAS_WE_BY_CONSUMER_ID,
    query = "SELECT we FROM NewFasWorkingEnvironment we WHERE we.consumer.publicId=:consumerId"
  ),
  new NamedQuery(
    name = NewFasWorkingEnvironment.FAS_WE_BY_CREATOR_USER_ID,
    query = "SELECT we FROM NewFasWorkingEnvironment we WHERE we.creatorUser.publicId=:userId"
  ),
  new NamedQuery(
    name = NewFasWorkingEnvironment.FAS_WE_BY_VPC_ID,
    query = "SELECT we FROM NewFasWorkingEnvironment we WHERE we.vpcId=:vpcId"
  ),
  new NamedQuery(
    name = NewFasWorkingEnvironment.FAS_WE_NAME_EXISTS,
    query = "SELECT we.name FROM NewFasWorkingEnvironment we WHERE we.name=:name"
  ),
  new NamedQuery(
    name = NewFasWorkingEnvironment.FAS_WE_BY_NAME,
    query = "SELECT we FROM NewFasWorkingEnvironment we WHERE we.name=:name"
  )
))
class NewFasWorkingEnvironment(
    @BeanProperty var name: String,
    @BeanProperty var region: String,
    @BeanProperty var vpcId: String,
    @BeanProperty var subnetId: String,
    @BeanProperty var description: String,
    @BeanProperty var vlanNumber: Int,
    @BeanProperty var cidrBlock: String,
    @(ManyToOne @field)
    @(JoinColumn @field)(name = "consumer_id")
    @BeanProperty
    var consumer: Consumer,
    @(ManyToOne @field)
    @(JoinColumn @field)(name = "fas_connection_id")
    @BeanProperty
    var fasConnection: FasConnection,
    @(ManyToOne @field)
    @(JoinColumn @field)(name = "creator_user")
    @BeanProperty
    var creatorUser: User,
    @BeanProperty var status: String = "INITIALIZING"
  ) extends BaseEntity {

  /**
   * JPA needs a no-argument constructor to create instances when it loads rows.
   */
  def this() = this(null, null, null, null, null,
    0, null, null,
    null, null, INITIALIZING.getName)

  /**
   * Adds a prefix to the name: "we1" gives "svm_we1", and a null name gives "svm_null".
   */
  def svmName: String = s"svm_$name"
}
