package com.soltevo.oncloud.security.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class AwsAccessKeys(@BeanProperty var accessKey: String, @BeanProperty var secretKey: String) extends BaseEntity {

  /**
   * JPA needs a no-argument constructor; both keys stay null until loaded.
   */
  private def this() = this(null, null)

  def convertToAwsCredentials: AwsCredentials = AwsCredentials(accessKey, secretKey)
}

/**
  * Factory object of creating AwsAccessKeys instances.
  */
object AwsAccessKeys {

  /**
    * Construct an AwsAccessKeys object given its properties in plain text; they are stored encrypted.
    */
  def apply(accessKey: String, secretKey: String): AwsAccessKeys = {
    // The entity's fields only ever hold ciphertext when built through this factory.
    new AwsAccessKeys(EncryptedStringType.encrypt(accessKey), EncryptedStringType.encrypt(secretKey))
  }

  /**
    * Extractor on the bean object for pattern matching
    *
    * @return the bean properties in plain text in a Tuple.
    */
  def unapply(awsAccessKeys: AwsAccessKeys): Option[(String, String)] = {
    // A null bean gives None, so the pattern in awsCredentials fails with a MatchError.
    if (awsAccessKeys == null) {
      None
    } else {
      Option((EncryptedStringType.decrypt(awsAccessKeys.accessKey), EncryptedStringType.decrypt(awsAccessKeys.secretKey)))
    }
  }

  /**
    * Construct the underlying Message out of the user's AwsAccessKeys bean.
    */
  def awsCredentials(user: User): AwsCredentials = {
    // Decrypts through unapply; a null result from getAwsKeysIfExist throws a MatchError here.
    val AwsAccessKeys(accessKey, secretKey) = User.getAwsKeysIfExist(user)
    AwsCredentials(accessKey, secretKey)
  }
}
