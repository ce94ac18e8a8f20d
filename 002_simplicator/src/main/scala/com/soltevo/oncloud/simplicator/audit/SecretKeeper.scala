/*
 * Masks secret values in a JSON object string before it is audited, walking nested objects and
 * leaving non-JSON input unchanged.
 */
package com.soltevo.oncloud.simplicator.audit

import spray.json._

object SecretKeeper {
  val toBeScrubbed = Set("password", "secretkey", "accesskey", "fingerprint")

  // Masks the value when the key contains one of the secret words
  def scrubbed(key: String, value: String) = if (toBeScrubbed forall (!key.contains(_))) value else "*****"

  def scrub(source: String) = {
    def scrubPair(pair: (String, JsValue)): (String, JsValue) = {
      pair match {
        // Keys are lowercased first because the secret-word match is case sensitive, so
        // "adminPassword" is masked.
        case (key: String, value: JsString) => key -> JsString(scrubbed(key.toLowerCase, value.value))
        case (key: String, value: JsObject) => key -> JsObject(value.fields.map(scrubPair))
        // Arrays and non-string values are passed through without inspection.
        case _ => pair
      }
    }

    source match {
      case "" => ""
      case json =>
        try {
          JsObject(JsonParser(json).asJsObject.fields.map(scrubPair)).toString
        } catch {
          // Input that is not a JSON object is returned unchanged rather than failing the audit.
          case _: Throwable => json
        }
    }
  }
}
