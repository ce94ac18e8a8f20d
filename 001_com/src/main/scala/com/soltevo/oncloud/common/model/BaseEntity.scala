/*
 * Persistent entity base: a generated integer key and a public id made of the concrete class name,
 * a dash and a random id.
 */
package com.soltevo.oncloud.common.model

import com.soltevo.oncloud.simplicator.common.utils.RandomUtils

import javax.persistence.{GeneratedValue, Id, MappedSuperclass}
import scala.beans.BeanProperty

@MappedSuperclass
class BaseEntity {
  @Id @GeneratedValue var id: Int = _
  @BeanProperty var publicId: String = generatePublicId
  
  def generatePublicId = {
    this.getClass.getSimpleName + "-" + RandomUtils.nextId()
  }
}
