/*
 * Holds a persisted connection record with cluster, switch and AWS credential fields, and turns it
 * into client credential messages. The companion factory encrypts each non-empty credential string
 * before storing it; ontapCredentials and nexusCredentials decrypt the cluster and switch ones
 * back out. An incoming update record is checked against the stored one with
 * isFasConnectionUpdatable, then copyIfNotPopulated fills its blanks and ids from the stored row.
 * The check gives the same answer before or after the merge, because the merge only fills blank
 * fields with values equal to the stored ones.
 */
package com.soltevo.oncloud.fasconnection.model

import java.util
import javax.persistence._

import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.security.model.AwsAccessKeys
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.nexus.Messages.NexusCredentials
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import org.apache.commons.lang.StringUtils

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConversions._

object FasConnection {

  /**
   * Name of the query in the NamedQueries annotation below, which takes a :name parameter.
   */
  final val FAS_CONNECTION_BY_NAME = "FAS_CONNECTION_BY_NAME"

  /**
   * Starts from the all-null constructor, so every field except name stays null, including the
   * lists and awsAccessKeys.
   */
  def apply(name: String): FasConnection = {
    new FasConnection().copy(name = name)
  }

  /**
   * Parameter names differ from the fields: directConnectionId fills directConnectId, and
   * networkSwitch* fills switch*. fasWorkingEnvironments starts as null.
   */
  def apply(name: String, description: String, region: String, directConnectionId: String,
            networkSwitchAddress: String, networkSwitchUserName: String,
            networkSwitchPassword: String, clusterAddress: String, clusterUserName: String,
            clusterPassword: String, vlanRange: String, cidr: String,
            clusterPorts: List[ClusterPhysicalPort], awsMasterAccountAccessKey: String,
            awsMasterAccountSecretKey: String): FasConnection = {

    // Null or "" is returned unchanged rather than encrypted, so blank credentials stay blank and
    // copyIfNotPopulated can still treat them as not supplied.
    def encryptIfExist(dataToEncrypt: String): String =
      if (StringUtils.isEmpty(dataToEncrypt)) dataToEncrypt else EncryptedStringType.encrypt(dataToEncrypt)

    new FasConnection(name, description, region, directConnectionId,
      networkSwitchAddress, encryptIfExist(networkSwitchUserName), encryptIfExist(networkSwitchPassword), clusterAddress,
      encryptIfExist(clusterUserName), encryptIfExist(clusterPassword), vlanRange, cidr,
      clusterPorts, new AwsAccessKeys(encryptIfExist(awsMasterAccountAccessKey), encryptIfExist(awsMasterAccountSecretKey)), null)
  }

}

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(new NamedQuery(name = FasConnection.FAS_CONNECTION_BY_NAME,
  query = "SELECT fc FROM FasConnection fc WHERE fc.name =:name")))
/**
 * Mutable vars with bean accessors carry the persisted columns. clusterPorts is joined through
 * fas_connection_id on the port rows. fasWorkingEnvironments is the inverse side, mapped by the
 * environment's fasConnection, so assigning it here writes nothing.
 */
case class FasConnection(@BeanProperty var name: String,
                         @BeanProperty var description: String,
                         @BeanProperty var region: String,
                         @BeanProperty var directConnectId: String,
                         @BeanProperty var switchAddress: String,
                         @BeanProperty var switchUserName: String,
                         @BeanProperty var switchPassword: String,
                         @BeanProperty var clusterAddress: String,
                         @BeanProperty var clusterUserName: String,
                         @BeanProperty var clusterPassword: String,
                         @BeanProperty var vlanRange: String,
                         @BeanProperty var cidr: String,

                         @(OneToMany @field)(cascade = Array(CascadeType.ALL), fetch = FetchType.EAGER)
                         @(JoinColumn @field)(name = "fas_connection_id", referencedColumnName = "id")
                         @BeanProperty var clusterPorts: util.List[ClusterPhysicalPort],

                         @(ManyToOne @field)(cascade = Array(CascadeType.ALL))
                         @(JoinColumn @field)(name = "aws_access_keys_id")
                         @BeanProperty var awsAccessKeys: AwsAccessKeys,

                         @(OneToMany @field)(fetch = FetchType.EAGER, mappedBy = "fasConnection")
                         @BeanProperty var fasWorkingEnvironments: util.List[NewFasWorkingEnvironment]) extends BaseEntity {

  /**
   * All 15 fields are null; JPA needs this no-argument form to build instances when loading rows.
   */
  def this() = {
    this(null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null)
  }

  /**
   * clusterAddress is used as stored, while the user name and password are decrypted, matching how
   * the factory encrypted them.
   */
  def ontapCredentials: Credentials = new Credentials(clusterAddress,
    EncryptedStringType.decrypt(clusterUserName),
    EncryptedStringType.decrypt(clusterPassword))

  def nexusCredentials: NexusCredentials = new NexusCredentials(switchAddress,
    EncryptedStringType.decrypt(switchUserName),
    EncryptedStringType.decrypt(switchPassword))

  /**
   * A null or empty environment list both count as not in use.
   */
  def isFasConnectionInUse: Boolean = fasWorkingEnvironments != null && !fasWorkingEnvironments.isEmpty

  /**
   * Takes both keys out through the AwsAccessKeys extractor and passes them on without calling
   * decrypt.
   */
  def directConnectCredentials: AwsCredentials = awsAccessKeys match {
    case AwsAccessKeys(accessKey, secretKey) => new AwsCredentials(accessKey, secretKey)
  }

  /**
   * Expects this.clusterPorts, this.awsAccessKeys and the stored row's awsAccessKeys to be
   * non-null, since they are dereferenced without checks.
   */
  def copyIfNotPopulated(existFasConnection: FasConnection): Unit = {
    // Ids are always taken from the stored row, so saving this object updates that row instead of
    // inserting a new one.
    this.publicId = existFasConnection.publicId
    this.id = existFasConnection.id

    if (StringUtils.isEmpty(this.cidr))
      this.cidr = existFasConnection.cidr
    if (StringUtils.isEmpty(this.clusterAddress))
      this.clusterAddress = existFasConnection.clusterAddress
    if (StringUtils.isEmpty(this.clusterPassword))
      this.clusterPassword = existFasConnection.clusterPassword
    if (StringUtils.isEmpty(this.clusterUserName))
      this.clusterUserName = existFasConnection.clusterUserName
    if (StringUtils.isEmpty(this.description))
      this.description = existFasConnection.description
    if (StringUtils.isEmpty(this.directConnectId))
      this.directConnectId = existFasConnection.directConnectId
    if (StringUtils.isEmpty(this.region))
      this.region = existFasConnection.region
    if (StringUtils.isEmpty(this.switchAddress))
      this.switchAddress = existFasConnection.switchAddress
    if (StringUtils.isEmpty(this.switchPassword))
      this.switchPassword = existFasConnection.switchPassword
    if (StringUtils.isEmpty(this.switchUserName))
      this.switchUserName = existFasConnection.switchUserName
    if (StringUtils.isEmpty(this.vlanRange))
      this.vlanRange = existFasConnection.vlanRange
    if (StringUtils.isEmpty(this.name))
      this.name = existFasConnection.name
    if (this.clusterPorts.isEmpty)
      this.clusterPorts = existFasConnection.clusterPorts

    // The key record keeps the stored identity, so the cascade updates the existing key row.
    this.awsAccessKeys.id = existFasConnection.awsAccessKeys.id
    this.awsAccessKeys.publicId = existFasConnection.awsAccessKeys.publicId

    if (StringUtils.isEmpty(this.awsAccessKeys.accessKey))
      this.awsAccessKeys.accessKey = existFasConnection.awsAccessKeys.accessKey
    if (StringUtils.isEmpty(this.awsAccessKeys.secretKey))
      this.awsAccessKeys.secretKey = existFasConnection.awsAccessKeys.secretKey
  }

  /**
   * Needs existFasConnection.fasWorkingEnvironments to be non-null. Name, description, credentials
   * and ports are never checked.
   */
  def isFasConnectionUpdatable(existFasConnection: FasConnection): Boolean = {
    // For example, with environments present, region "us-east-1" against a stored "us-west-2"
    // returns false, while region "" passes.
    if (existFasConnection.fasWorkingEnvironments.isEmpty) {
      // if there are no env using the connection, then anything can be modified
      return true
    } else {
      // if not, then the update of following fields should be forbidden if it's not empty and not the same
      return (StringUtils.isEmpty(this.cidr) || this.cidr == existFasConnection.cidr) &&
        (StringUtils.isEmpty(this.clusterAddress) || this.clusterAddress == existFasConnection.clusterAddress) &&
        (StringUtils.isEmpty(this.switchAddress) || this.switchAddress == existFasConnection.switchAddress) &&
        (StringUtils.isEmpty(this.vlanRange) || this.vlanRange == existFasConnection.vlanRange) &&
        (StringUtils.isEmpty(this.region) || this.region == existFasConnection.region) &&
        (StringUtils.isEmpty(this.directConnectId) || this.directConnectId == existFasConnection.directConnectId)
    }
  }

}
