/*
 * Stateless EJB giving Vsa entities the generic BaseEntityDaoImpl data-access operations.
 */
package com.soltevo.oncloud.nps.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.nps.model.Vsa

@Stateless
class VsaDao extends BaseEntityDaoImpl[Vsa] {

}
