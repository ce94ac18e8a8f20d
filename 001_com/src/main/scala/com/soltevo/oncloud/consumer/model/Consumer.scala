/*
 * Defines a JPA entity for a consumer, stored in the oncloud catalog, with a name, description,
 * cost centre and two cascaded one-to-many lists of working environments. The companion's apply
 * overloads take Scala Seqs, which JavaConversions implicitly turns into the java.util.List values
 * that the auxiliary constructor expects. Overloads that take a publicId assign it after
 * construction, since the constructor does not set it.
 */
package com.soltevo.oncloud.consumer.model

import javax.persistence.{CascadeType, Entity, OneToMany, Table}

import scala.beans.BeanProperty

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import scala.collection.JavaConversions._

@Entity
@Table(catalog = "oncloud")
class Consumer extends BaseEntity {

  /**
   * Sets every field declared here; it calls the no-argument constructor first, which JPA needs to
   * load entities.
   */
  def this(name: String, description: String, costCenter: String,
           workingEnvironments: java.util.List[WorkingEnvironment],
           newFasWorkingEnvironments: java.util.List[NewFasWorkingEnvironment]) = {
    this()
    this.name = name
    this.description = description
    this.costCenter = costCenter
    this.workingEnvironments = workingEnvironments
    this.newFasWorkingEnvironments = newFasWorkingEnvironments
  }

  @BeanProperty
  var name: String = _
  @BeanProperty
  var description: String = _
  @BeanProperty
  var costCenter: String = _
  /**
   * Because of mappedBy, the consumer field on each child owns the link, so adding to this list
   * alone does not set the foreign key. Cascade ALL persists and removes the children together
   * with this consumer.
   */
  @OneToMany(cascade = Array(CascadeType.ALL), mappedBy = "consumer")
  @BeanProperty
  var workingEnvironments: java.util.List[WorkingEnvironment] = _
  @OneToMany(cascade = Array(CascadeType.ALL), mappedBy = "consumer")
  @BeanProperty
  var newFasWorkingEnvironments: java.util.List[NewFasWorkingEnvironment] = _

}

object Consumer {
  /**
   * Thanks to the default, Consumer("n", "d", "cc") gets empty lists for both kinds of environment
   * rather than nulls.
   */
  def apply(name: String, description: String, costCenter: String,
            workingEnvironments: Seq[WorkingEnvironment] = Seq[WorkingEnvironment]()) = {
    new Consumer( name, description, costCenter, workingEnvironments, Seq[NewFasWorkingEnvironment]())
  }
  def apply(name: String, description: String, costCenter: String,
            workingEnvironments: Seq[WorkingEnvironment],
            newFasWorkingEnvironments: Seq[NewFasWorkingEnvironment]) =
    new Consumer( name, description, costCenter, workingEnvironments, newFasWorkingEnvironments)

  /**
   * Both lists start empty, and the inherited publicId is then overwritten with the value the
   * caller passes.
   */
  def apply(name: String, publicId: String, description: String, costCenter: String) = {
    val consumer = new Consumer( name, description, costCenter,
      Seq[WorkingEnvironment](), Seq[NewFasWorkingEnvironment]())
    consumer.publicId = publicId
    consumer
  }
  def apply(name: String, publicId: String, description: String, costCenter: String,
            workingEnvironments: Seq[WorkingEnvironment],
            newFasWorkingEnvironments: Seq[NewFasWorkingEnvironment]) = {
    val consumer = new Consumer(name, description, costCenter, workingEnvironments, newFasWorkingEnvironments)
    consumer.publicId = publicId
    consumer
  }
}
