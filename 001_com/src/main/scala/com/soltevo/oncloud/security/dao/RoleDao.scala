/*
 * Stateless EJB giving Role entities the generic persistence operations of BaseEntityDaoImpl.
 */
package com.soltevo.oncloud.security.dao

import javax.ejb.Stateless

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.security.model.Role

@Stateless
class RoleDao extends BaseEntityDaoImpl[Role] {}
