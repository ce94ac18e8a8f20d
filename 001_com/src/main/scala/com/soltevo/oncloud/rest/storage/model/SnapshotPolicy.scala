/*
 * Defines the REST beans for snapshot policies and their schedules, with factories that build them
 * either from plain values or from the zapi Messages types. Scala schedule lists are wrapped as
 * Java lists. Frequencies are rendered with toString, so the JSON carries each frequency as that
 * text.
 */
package com.soltevo.oncloud.rest.storage.model

import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Frequencies._
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

object SnapshotPolicy {
  def apply(name: String, schedules: List[PolicySchedule], description: String): SnapshotPolicy = {
    new SnapshotPolicy(name, schedules.asJava, description)
  }

  def apply(policy: Messages.SnapshotPolicy): SnapshotPolicy = {
    // Each message schedule is converted through PolicySchedule.apply, and the original order is
    // kept.
    new SnapshotPolicy(policy.name, policy.schedules.map(PolicySchedule(_)).asJava, policy.description)
  }
}

object PolicySchedule {
  def apply(frequency: Frequency, retention: Int): PolicySchedule = {
    new PolicySchedule(frequency.toString, retention)
  }

  def apply(schedule: Messages.SnapshotPolicySchedule): PolicySchedule = {
    new PolicySchedule(schedule.frequency.toString, schedule.retention)
  }
}

@ApiModel("Snapshot policy")
class SnapshotPolicy(@BeanProperty @(ApiModelProperty @field)(value = "Name", required = true) val name: String,
                     @BeanProperty @(ApiModelProperty @field)(value = "Schedules", required = true) val schedules: java.util.List[PolicySchedule],
                     @BeanProperty @(ApiModelProperty @field)(value = "Description", required = false) val description: String) {

}

@ApiModel("Policy schedule")
class PolicySchedule(@BeanProperty @(ApiModelProperty @field)(value = "Frequency", required = true) val frequency: String,
                     @BeanProperty @(ApiModelProperty @field)(value = "Retention", required = true) val retention: Int) {
}
