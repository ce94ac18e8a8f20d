/*
 * Immutable request model holding a clone name and working-environment id, described to Swagger
 * through annotations.
 */
package com.soltevo.oncloud.rest.volume.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

/**
 * The required flags only document the fields; building the object checks nothing, so null or
 * empty strings pass through.
 */
@ApiModel("CloneVolumeRequest")
case class CloneVolumeRequest(
  @ApiModelProperty(value = "Clone volume name", required = true) volumeName: String,
  @ApiModelProperty(value = "Working environment", required = true) workingEnvironmentId: String
)
