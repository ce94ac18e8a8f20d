/*
 * Turns a message class name into a spaced action name, upper-casing listed acronyms, so a class
 * named CreateLifRequest audits as "Create LIF".
 */
package com.soltevo.oncloud.simplicator.audit

import scala.collection.immutable.HashMap

trait AuditableMessage {
  def actionName: String = AuditableMessage.actionName(this.getClass.getName)
}

object AuditableMessage {

  // Words without an entry are kept as they are
  val acronyms = HashMap(
    "Lif" -> "LIF",
    "Svm" -> "SVM",
    "Sis" -> "SIS",
    "Vsa" -> "VSA",
    "Nfs" -> "NFS"
  ) withDefault (word => word)

  def actionName(className: String) = {
    // The last identifier-like token is the simple class name, so package parts and nested-class
    // prefixes are dropped.
    val nameOnly = "([a-zA-Z]\\w*)".r.findAllIn(className).toIterable.last.replace("Request", "")

    // Each word is either a run of capitals or one capital followed by lowercase characters.
    val words = "([A-Z]{2,})|([A-Z][^A-Z]+)".r.findAllIn(nameOnly).toList
    words.map(acronyms).mkString(" ").trim
  }
}
