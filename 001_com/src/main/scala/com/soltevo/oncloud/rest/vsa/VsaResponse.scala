/*
 * Builds the JSON description of one Cloud ONTAP system. Fields shared with other clusters go to
 * the ClusterResponse superclass, while account, image, license, capacity and address fields
 * become bean properties here. The companion offers a full factory plus two placeholder factories,
 * which carry only an id, or an id and a state, and fill every other field with empty values.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.{ClusterResponse, Capacity, LifResponse}
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits._
import com.wordnik.swagger.annotations._

import java.util.{List => JavaList}
import java.util.ArrayList

import org.hibernate.validator.constraints.NotEmpty

import scala.beans.BeanProperty

object VsaResponse {
  /**
   * Callers that omit encryptVolume get false, and callers that omit activeActions get null rather
   * than an empty sequence.
   */
  def apply(id: String, state: String, lifs: JavaList[LifResponse], serialNumber: String, systemId: String,
            clusterName: String, ontapVersion: String, accountId: String, productCode: String, amiId: String,
            systemManagerUrl: String, creationTime: String, instanceId: String, platformLicense: String,
            licenseExpiryDate: String, capacityLimit: Capacity, instanceType: String, publicIp: Option[String],
            publicDns: Option[String], encryptVolume: Boolean = false, activeActions: Seq[String] = null) = {
    new VsaResponse(id, state, lifs, serialNumber, systemId, clusterName, ontapVersion, accountId, productCode, amiId, systemManagerUrl,
      creationTime, instanceId, platformLicense, licenseExpiryDate, capacityLimit, instanceType, publicIp, publicDns, encryptVolume,
      activeActions)
  }

  /**
   * Placeholder with only an id: the strings are empty, lifs is a new empty ArrayList, the
   * capacity is zero GB, the public IP and DNS are None and activeActions is null.
   */
  def apply(id: String): VsaResponse = {
    new VsaResponse(id, "", new ArrayList[LifResponse](), "", "",
      "", "", "", "", "", "", "", "", "", "", Capacity(0, GB),
      "", None, None, encryptVolume = false, null)
  }

  /**
   * Same placeholder as apply(id) but keeping the given state; for example, VsaResponse(id,
   * "running") gives state "running" with a 0 GB capacity limit.
   */
  def apply(id: String, state: String): VsaResponse = {
    new VsaResponse(id, state, new ArrayList[LifResponse](), "", "",
      "", "", "", "", "", "", "", "", "", "", Capacity(0, GB),
      "", None, None, encryptVolume = false, null)
  }
}

@ApiModel(value = "VSA response")
class VsaResponse(id: String, state: String, lifs: JavaList[LifResponse], serialNumber: String, systemId: String,
                  clusterName: String, ontapVersion: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Cloud ONTAP cluster region", required = true)
                  var accountId: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Cloud ONTAP Product code", required = true)
                  var productCode: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Cloud ONTAP ami", required = true)
                  @NotEmpty
                  var amiId: String,
                  systemManagerUrl: String, creationTime: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Instance id", required = true)
                  var instanceId: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Platform license", required = false)
                  var platformLicense: String,
                  @BeanProperty
                  @ApiModelProperty(value = "License expiry date", required = false)
                  var licenseExpiryDate: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Capacity limit", required = false)
                  var capacityLimit: Capacity,
                  @BeanProperty
                  @ApiModelProperty(value = "Instance type", required = false)
                  var instanceType: String,
                  @BeanProperty
                  @ApiModelProperty(value = "Public IP of the Cloud ONTAP", required = false)
                  var publicIp: Option[String],
                  @BeanProperty
                  @ApiModelProperty(value = "Public DNS of the Cloud ONTAP", required = false)
                  var publicDnsName: Option[String],
                  @BeanProperty
                  @ApiModelProperty(value = "Volume Encryption", required = false)
                  var encryptVolume: Boolean,
                  @BeanProperty
                  @ApiModelProperty(value = "Active Actions")
                  @NotEmpty
                  val activeActions: Seq[String]
                  )

  extends ClusterResponse(id, state, lifs, serialNumber, systemId, clusterName, ontapVersion, systemManagerUrl, creationTime) {
  /**
   * No-argument constructor: every reference is null and encryptVolume is false. Unlike the
   * companion placeholders, it leaves lifs and capacityLimit null too.
   */
  def this() = this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, null)
}
