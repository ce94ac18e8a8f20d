/*
 * JPA entity that links to a working environment by its public id and type name, with factories
 * that build it from raw strings, a WorkingEnvironment or a NewFasWorkingEnvironment.
 */
package com.soltevo.oncloud.userworkingenvironment.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

import scala.beans.BeanProperty

object UserWorkingEnvironment {
  final val FAS_WE_BY_CONSUMER_ID = "FAS_WE_BY_CONSUMER_ID"

  def apply(workingEnvironmentId: String, workingEnvironmentType: String): UserWorkingEnvironment = {

    new UserWorkingEnvironment(workingEnvironmentId, workingEnvironmentType)
  }

  def apply(workingEnvironment: WorkingEnvironment): UserWorkingEnvironment =
    // The type is stored as the enum's toString, so later checks compare strings, as the VSA
    // filter in workingEnvironmentsOfCurrentUser does.
    new UserWorkingEnvironment(workingEnvironment.publicId, workingEnvironment.workingEnvironmentType.toString)

  def apply(fasWorkingEnvironment: NewFasWorkingEnvironment): UserWorkingEnvironment =
    // Every FAS environment gets the FAS type string here.
    new UserWorkingEnvironment(fasWorkingEnvironment.publicId, WorkingEnvironmentType.FAS.toString)
}

@Entity
@Table(catalog = "oncloud")
class UserWorkingEnvironment(@BeanProperty var workingEnvironmentPublicId: String,
                             @BeanProperty var workingEnvironmentType: String) extends BaseEntity {

  /**
   * No-arg constructor for JPA instantiation; both fields stay null until the provider fills them.
   */
  def this() = this(null, null)

}
