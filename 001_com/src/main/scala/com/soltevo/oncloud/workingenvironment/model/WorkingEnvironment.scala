/*
 * Defines the persistent base model of a working environment and, in its companion, the
 * named-query names, factory methods and status values. Every subclass shares one table, and the
 * we_type column picks the subclass. With force set to true, Hibernate adds that discriminator to
 * every query on the hierarchy. Status is kept as a plain string, written from a status object's
 * getName. Each subclass must supply credentials, storage and its environment type.
 */
package com.soltevo.oncloud.workingenvironment.model

import javax.persistence._

import scala.annotation.meta.field
import scala.beans.BeanProperty

import org.hibernate.annotations.DiscriminatorOptions

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.nps.model.Storage
import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment.INITIALIZING

object WorkingEnvironment {

  /**
   * These names key the named queries declared on the class below.
   */
  final val WE_BY_CONSUMER_ID = "WE_BY_CONSUMER_ID"
  final val WE_BY_VPC_ID = "WE_BY_VPC_ID"
  final val WE_BY_CREATOR_USER_ID = "WE_BY_CREATOR_USER_ID"
  final val WE_NAME_EXISTS = "WE_NAME_EXISTS"
  final val WE_BY_VSA_PUBLIC_ID = "WE_BY_VSA_PUBLIC_ID"
  final val WE_BY_NAME = "WE_BY_NAME"

  /**
   * Builds a VsaWorkingEnvironment with only name and publicId set. The other fields stay null and
   * status is INITIALIZING.
   */
  def apply(name: String, publicId: String) = {
    val env = new VsaWorkingEnvironment()
    env.setName(name)
    env.setPublicId(publicId)
    env
  }

  /**
   * A newly built environment always starts with status INITIALIZING.
   */
  def apply(name: String, svmName: String, vpcId: String, description: String, consumer: Consumer, vsa: Vsa, user: User) = {
    new VsaWorkingEnvironment(name, svmName, vpcId, description, consumer, vsa, user, INITIALIZING.getName)
  }

  /**
   * Same as the factory above, but the caller picks the initial status, which is stored as its
   * name string.
   */
  def apply(name: String, svmName: String, vpcId: String, description: String, status: WorkingEnvironmentStatus, consumer: Consumer, vsa: Vsa, user: User) = {
    new VsaWorkingEnvironment(name, svmName, vpcId, description, consumer, vsa, user, status.getName)
  }

  /**
   * getName returns the case object's own name, so AVAILABLE is stored as "AVAILABLE" in the
   * status column.
   */
  sealed trait WorkingEnvironmentStatus {
    def getName: String = this.toString
  }

  case object INITIALIZING extends WorkingEnvironmentStatus

  case object AVAILABLE extends WorkingEnvironmentStatus

  case object FAILED extends WorkingEnvironmentStatus

  case object DELETING extends WorkingEnvironmentStatus

  case object ROLLING_BACK extends WorkingEnvironmentStatus

  case object ROLL_BACK_FAILED extends WorkingEnvironmentStatus

  /**
   * Implicit conversion that lets a status object be passed wherever a String is expected, such as
   * the status field.
   */
  implicit def toString(status: WorkingEnvironmentStatus) = status.getName

}

// WE_NAME_EXISTS selects only names, so a non-empty result means the name is already taken.
// WE_BY_VSA_PUBLIC_ID limits rows to VsaWorkingEnvironment, because only that subclass has a vsa.
@Entity
@Table(catalog = "oncloud")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "we_type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorOptions(force = true)
@NamedQueries(Array(
  new NamedQuery(name = WorkingEnvironment.WE_BY_CONSUMER_ID, query = "SELECT we FROM WorkingEnvironment we WHERE we.consumer.publicId=:consumerId"),
  new NamedQuery(name = WorkingEnvironment.WE_BY_CREATOR_USER_ID, query = "SELECT we FROM WorkingEnvironment we WHERE we.creatorUser.publicId=:userId"),
  new NamedQuery(name = WorkingEnvironment.WE_BY_VPC_ID, query = "SELECT we FROM WorkingEnvironment we WHERE we.vpcId=:vpcId"),
  new NamedQuery(name = WorkingEnvironment.WE_NAME_EXISTS, query = "SELECT we.name FROM WorkingEnvironment we WHERE we.name=:name"),
  new NamedQuery(name = WorkingEnvironment.WE_BY_VSA_PUBLIC_ID, query = "SELECT we FROM WorkingEnvironment we WHERE we.vsa.publicId=:publicId And we.class = VsaWorkingEnvironment"),
  new NamedQuery(name = WorkingEnvironment.WE_BY_NAME, query = "SELECT we FROM WorkingEnvironment we WHERE we.name=:name")
))
/**
 * The status default "INITIALIZING" is the same text as INITIALIZING.getName.
 */
abstract class WorkingEnvironment(@BeanProperty var name: String,
                                  @BeanProperty var svmName: String,
                                  @BeanProperty var vpcId: String,
                                  @BeanProperty var description: String,
                                  @BeanProperty @(ManyToOne @field) @(JoinColumn @field)(name = "consumer_id") var consumer: Consumer,
                                  @BeanProperty @(ManyToOne @field) @(JoinColumn @field)(name = "creator_user") var creatorUser: User,
                                  @BeanProperty var status: String = "INITIALIZING") extends BaseEntity {

  /**
   * This constructor leaves every relation and text field null and starts status at INITIALIZING.
   */
  def this() = this(null, null, null, null, null, null, INITIALIZING.getName)

  def credentials(): Credentials

  def storage(): Storage

  def workingEnvironmentType: WorkingEnvironmentType

}
