/*
 * A Hibernate UserType that keeps String properties in a VARCHAR column as Base64 text of their
 * AES encryption. Writes pass through setEncrypted, which calls the companion's encrypt, and reads
 * call decrypt. The companion holds one AesCipherService and a key stored in the system
 * Preferences tree, and all instances share them. keyBytes reads the key on every encrypt and
 * decrypt and creates one on first use, so resetKey or removeEncryptionKey take effect at once.
 * Values written under an earlier key can't be decrypted with the new one.
 */
package com.soltevo.oncloud.common.db

import java.io.Serializable
import java.sql.{PreparedStatement, ResultSet, Types}

import org.apache.commons.lang.StringUtils
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.usertype.UserType
import org.apache.shiro.crypto.AesCipherService
import java.util.prefs.Preferences

import org.apache.shiro.codec.{Base64, CodecSupport}

// Stores strings AES-encrypted (Base64) in a VARCHAR column
class EncryptedStringType extends UserType {

  /**
   * A null, a plain String and a Some of String are each wrapped as an Option, so null becomes SQL
   * NULL and the other two are encrypted.
   */
  override def nullSafeSet(preparedStatement: PreparedStatement, value: Any, index: Int, session: SharedSessionContractImplementor): Unit = value match {
    case null => setEncrypted(None, preparedStatement, index)
    case p: String => setEncrypted(Option(p), preparedStatement, index)
    case Some(p: String) => setEncrypted(value.asInstanceOf[Option[String]], preparedStatement, index)
  }

  override def sqlTypes(): Array[Int] = Array(Types.VARCHAR)

  override def returnedClass(): Class[_] = classOf[String]

  override def equals(x: Any, y: Any): Boolean = x == y || (x != null && x.equals(y))

  override def hashCode(x: Any): Int = x.hashCode()

  override def nullSafeGet(resultSet: ResultSet, names: Array[String], p3: SharedSessionContractImplementor, p4: Any): AnyRef = resultSet.getString(names.head) match {
    // SQL NULL stays null without decrypting; any other stored text must be Base64 ciphertext
    // under the current key.
    case v if resultSet.wasNull() => null
    case v => EncryptedStringType.decrypt(v)
  }

  /**
   * Strings are immutable, so toString returns an equal value and null stays null.
   */
  override def deepCopy(o: Any): AnyRef = if (Option(o).isDefined) o.toString else null

  override def isMutable(): Boolean = true

  override def disassemble(value: scala.Any): Serializable = deepCopy(value).toString

  override def assemble(cached: Serializable, owner: Any): AnyRef = deepCopy(cached)

  override def replace(original: scala.Any, target: scala.Any, owner: scala.Any): AnyRef = deepCopy(original)

  private def setEncrypted(encryptValue: Option[String], preparedStatement: PreparedStatement, index: Int) = encryptValue match {
    case Some(str) => preparedStatement.setString(index, EncryptedStringType.encrypt(str))
    case None => preparedStatement.setNull(index, Types.VARCHAR)
  }
}

object EncryptedStringType {

  val cipher = new AesCipherService
  val passkeyName = "passkey"
  /**
   * The key lives under this node of the system-wide preferences tree, outside the database, so it
   * persists across restarts.
   */
  val preferences = Preferences.systemRoot().node("com/soltevo/oncloud")

  def removeEncryptionKey(): Unit ={
    preferences.remove(passkeyName);
  }

  /**
   * The text is turned into bytes, encrypted with the current key and returned as Base64, the form
   * nullSafeGet later passes to decrypt.
   */
  def encrypt(secret: String): String = cipher.encrypt(CodecSupport.toBytes(secret), keyBytes).toBase64

  def decrypt(encrypted: String): String = CodecSupport.toString(cipher.decrypt(Base64.decode(encrypted), keyBytes).getBytes)

  /**
   * The string is stored as given, so it must be Base64 key bytes because keyBytes decodes it.
   */
  def resetKey(key: String): Unit = preferences.put(passkeyName, key)

  // Returns the stored key, generating and storing a new one if none exists
  def keyString: String = synchronized {
    // Locking the companion means two threads that both find no key can't each generate and store
    // a different one.
    val keyString: String = preferences.get(passkeyName, null)
    if (StringUtils.isEmpty(keyString)) {
      initKey
    } else keyString
  }

  def keyBytes: Array[Byte] = Base64.decode(keyString)

  private def initKey: String = {
    // A newly generated AES key's encoded bytes are stored as Base64.
    val keyBase64 = Base64.encodeToString(cipher.generateNewKey.getEncoded)
    preferences.put(passkeyName, keyBase64)
    keyBase64
  }

}
