/*
 * Swagger-documented response model holding a VSA state and its active action names.
 */
package com.soltevo.oncloud.rest.vsa

import com.wordnik.swagger.annotations.ApiModel

@ApiModel(value = "VSA state response")
case class VsaStateResponse(
	state: String = "",
	activeActions: Seq[String] = null
	)
