/*
 * Hashes a string with Shiro's Sha1Hash and returns it as Base64; a null input gives an empty
 * string.
 */
package com.soltevo.oncloud.security

import org.apache.shiro.crypto.hash.Sha1Hash

object OnCloudSecurityManager {

  def toSha256AsBase64(str: String) = {
    var hashStr = ""
    if (str != null) {
      hashStr = new Sha1Hash(str).toBase64
    }
    hashStr
  }

}
