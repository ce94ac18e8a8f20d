/*
 * Audit action statuses used by the REST filters, with an implicit conversion from a status to its
 * name string.
 */
package com.soltevo.oncloud

package object audit {

  object AuditActionStatus {
    sealed trait AuditActionStatus
    case object Success extends AuditActionStatus
    case object Failed extends AuditActionStatus
    case object Received extends AuditActionStatus
  }

  /**
   * For example, Failed converts to "Failed", the same text the filters store in an audit group's
   * status.
   */
  implicit def status2String(status: AuditActionStatus.AuditActionStatus): String = status.toString
}
