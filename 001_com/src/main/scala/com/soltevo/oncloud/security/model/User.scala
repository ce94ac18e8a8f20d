/*
 * Maps a user account to the oncloud catalog as a JPA entity that links it to a consumer, a role,
 * its own working-environment links and an optional AWS key pair. The companion builds users from
 * working environments, turning each one into a UserWorkingEnvironment row that the cascade-all
 * one-to-many saves along with the user. Two named queries select or count users by their
 * consumer's public id. AWS credentials are read through the companion's key check, which raises a
 * bad-request error when no key pair is stored.
 */
package com.soltevo.oncloud.security.model

import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConversions._
import scala.collection.mutable.Buffer

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = User.QUERY_USER_BY_CONSUMER_ID,
    query = "SELECT ur FROM User AS ur WHERE ur.consumer.publicId =:consumerId"),
  new NamedQuery(name = User.QUERY_COUNT_USERS_BY_CONSUMER_ID,
    query = "SELECT COUNT(ur) FROM User AS ur where ur.consumer.publicId =:consumerId")))
case class User(@BeanProperty var email: String,
                @BeanProperty var password: String,
                @BeanProperty var firstName: String,
                @BeanProperty var lastName: String,
                @BeanProperty @(ManyToOne @field) @(JoinColumn @field)(name = "consumer_id") var consumer: Consumer,
                @BeanProperty @(ManyToOne @field) @(JoinColumn @field)(name = "role_id") var role: Role,
                @BeanProperty @(OneToMany @field)(cascade = Array(CascadeType.ALL), fetch = FetchType.EAGER)
                @(JoinColumn @field)(name = "user_id", referencedColumnName = "id")
                var workingEnvironments: java.util.List[UserWorkingEnvironment],
                @(OneToOne @field)(cascade = Array(CascadeType.ALL), orphanRemoval = true)
                @(JoinColumn @field)(name = "aws_access_keys_id")
                var awsAccessKeys: AwsAccessKeys,
                @BeanProperty var s3Bucket: String) extends BaseEntity {

  /**
   * No-arg constructor for JPA, with every field null, so getWorkingEnvironmentIds needs the list
   * to be set before it is called.
   */
  def this() = this(null, null, null, null, null, null, null, null, null)

  /**
   * With no consumer this yields "*", while getConsumerPublicId yields null for the same case.
   */
  def getConsumerPublicIdForPermissionCheck: String = if (consumer == null) "*" else consumer.publicId

  /**
   * The JavaConversions implicit lets the Java list be mapped straight into a Scala Buffer of
   * public ids.
   */
  def getWorkingEnvironmentIds: Buffer[String] = workingEnvironments.map(_.workingEnvironmentPublicId)

  def awsCredentials: AwsCredentials = {
    val awsKeys = User.getAwsKeysIfExist(this)
    // The destructuring needs the non-null keys that getAwsKeysIfExist checks for, because
    // matching null here would throw a MatchError.
    val AwsAccessKeys(accessKey, secretKey) = awsKeys
    new AwsCredentials(accessKey, secretKey)
  }

  def getConsumerPublicId: String = {
    if (consumer == null) null else consumer.publicId
  }

  def fullName: String = s"$firstName $lastName"
}

object User {

  def apply(email: String, password: String, firstName: String, lastName: String, consumer: Consumer, role: Role,
            workingEnvironments: List[WorkingEnvironment], publicId: String, awsAccessKeys: AwsAccessKeys, s3Bucket: String): User = {
    // Option catches a null list, which gives an empty Seq. The Seq is then passed as the
    // java.util.List parameter through the implicit conversion.
    val userWorkingEnvironments: Seq[UserWorkingEnvironment] = if (Option(workingEnvironments).isDefined) {
      workingEnvironments map { we => new UserWorkingEnvironment(we.publicId, we.workingEnvironmentType.toString) }
    } else { Seq() }
    val user = new User(email, password, firstName, lastName, consumer, role, userWorkingEnvironments, awsAccessKeys, s3Bucket)
    // The constructor takes no publicId, so it is set on the BaseEntity field afterwards.
    user.publicId = publicId
    user
  }

  /**
   * The short form uses empty names and null environments, keys and bucket.
   */
  def apply(email: String, password: String, consumer: Consumer, role: Role): User = new User(email, password, "", "", consumer, role, null, null, null)

  final val QUERY_USER_BY_CONSUMER_ID = "QUERY_USER_BY_CONSUMER_ID"
  final val QUERY_COUNT_USERS_BY_CONSUMER_ID = "QUERY_COUNT_USERS_BY_CONSUMER_ID"

  def getAwsKeysIfExist(user: User): AwsAccessKeys = {
    if(user.awsAccessKeys == null) {
      throw new BadRequestException("No accessKey/secretKey key pair defined for user")
    }
    user.awsAccessKeys
  }
}
