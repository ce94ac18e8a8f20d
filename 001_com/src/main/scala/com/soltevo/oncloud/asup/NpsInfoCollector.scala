/*
 * Fetches FAS connection records asynchronously from whatever the implementer supplies, logs them
 * once they arrive, and turns them into pretty-printed JSON text. Nothing is serialized until the
 * fetch future completes.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.rest.fasconnection.model.FasConnectionResponse
import org.slf4j.Logger
import spray.json._

import scala.concurrent.{ExecutionContext, Future}

trait NpsInfoCollector {

  val logger: Logger

  def fasConnections(): Future[Seq[FasConnectionResponse]]

  def npsInfo()
             (implicit ec: ExecutionContext): Future[String] = {
    def toJson(responses: Seq[FasConnectionResponse]): String = {
      import com.soltevo.oncloud.rest.common.JacksonContextResolver

      val mapper = new JacksonContextResolver().getContext(classOf[FasConnectionResponse])
      // Jackson writes compact JSON with the resolver's configured mapper, and spray-json then
      // reparses that text only to pretty-print it.
      mapper.writer().writeValueAsString(responses).parseJson.prettyPrint
    }

    for {
      connections <- fasConnections()
    } yield {
      logger.info(s"generating cluster information for FAS connections: ${connections.mkString}")
      toJson(connections)
    }
  }

}
