/*
 * Converts between the REST payloads for extensions and the stored Extension entity. An incoming
 * ExtensionRequest becomes a new entity through toEntity. A stored entity becomes an
 * ExtensionResponse through fromEntity, which also carries the entity's publicId, a field the
 * request has no place for.
 */
package com.soltevo.oncloud.rest.extension

import com.wordnik.swagger.annotations.ApiModelProperty
import com.soltevo.oncloud.extension.dao.Extension

case class ExtensionRequest(
                             @ApiModelProperty(value = "Extension name", required = true)
                             name: String,
                             @ApiModelProperty(value = "Extension url", required = true)
                             url: String,
                             @ApiModelProperty(value = "Extension description", required = false)
                             description: String
                             ) {
  /**
   * Description is marked optional only in the API model, so it can arrive as null and is copied
   * into the entity unchanged.
   */
  def toEntity: Extension =  new Extension(
    name = name,
    url = url,
    description = description
  )
}

case class ExtensionResponse(publicId: String, name: String, url: String, description: String)

object ExtensionResponse {
  def fromEntity(extension: Extension): ExtensionResponse = ExtensionResponse(
    publicId = extension.publicId,
    name = extension.name,
    url = extension.url,
    description = extension.description
  )
}
