/*
 * Mixin that sets auditGroupFacade when constructed, by a JNDI lookup of
 * StatelessAuditGroupFacade.
 */
package com.soltevo.oncloud.facade

trait InjectedAuditGroupFacade {
  import EjbUtils._

  val auditGroupFacade: AuditGroupFacade = ejbLookup(ejbName[StatelessAuditGroupFacade])
}
