package com.soltevo.oncloud.rest.common

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.fasterxml.jackson.databind.{ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/**
 * The ObjectMapper of the REST layer; the Scala module writes and reads Option, Seq and Map.
 */
@Provider
@Produces(Array(MediaType.APPLICATION_JSON))
class JacksonContextResolver extends ContextResolver[ObjectMapper] {
  override def getContext(objectType: Class[_]): ObjectMapper = JacksonContextResolver.mapper
}

object JacksonContextResolver {
  // a Future[Unit] handed to AsyncUtils.asyncHandle resumes with a Unit, written as {}
  val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
}
