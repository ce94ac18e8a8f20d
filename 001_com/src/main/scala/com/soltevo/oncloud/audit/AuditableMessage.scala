/*
 * Supplies spray-json formats for audit output: a throwable is written as its message, and both
 * credential types are written as positional arrays with the password replaced by a fixed mask.
 */
package com.soltevo.oncloud.audit

import com.soltevo.oncloud.simplicator.client.zapi.Messages.SvmCredentials
import spray.json._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials

trait AuditableMessage {

}

object OnCloudJsonProtocol extends DefaultJsonProtocol {

  implicit object ThrowableFormat extends RootJsonFormat[Throwable] {
    /**
     * A null message is written as JsNull rather than as a string.
     */
    def write(obj: Throwable): JsValue = Option(obj.getMessage).map(JsString(_)).getOrElse(JsNull)
    /**
     * The message is the raw JSON text, so JsString("x") gives a message that includes the quotes.
     */
    def read(json: JsValue) = new Throwable(json.toString())
  }

  // The password is never written out, only a mask
  implicit object SvmCredentialsFormat extends RootJsonFormat[SvmCredentials] {
    def write(obj: SvmCredentials): JsValue = obj match {
      case SvmCredentials(userName, _) =>
        // For example, user name "admin" is written as ["admin","******"].
        JsArray(JsString(userName), JsString("******"))
    }

    def read(json: JsValue) = {
      jsonFormat2(SvmCredentials).read(json)
    }
  }

  // The password is never written out, only a mask
  implicit object CredentialsFormat extends RootJsonFormat[Credentials] {
    def write(obj: Credentials): JsValue = obj match {
      case Credentials(ip, userName, _) =>
        JsArray(JsString(ip), JsString(userName), JsString("******"))
    }

    def read(json: JsValue) = {
      // Reading goes through the derived field-based format, which keeps the password as given.
      jsonFormat3(Credentials).read(json)
    }
  }

}
