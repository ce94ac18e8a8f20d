package com.soltevo.oncloud.simplicator

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.audit.LoggingAuditService
import com.soltevo.oncloud.simplicator.client.aws.RestAwsClient
import com.soltevo.oncloud.simplicator.client.nexus.RestNexusClient
import com.soltevo.oncloud.simplicator.client.zapi.RestZapiClient
import com.soltevo.oncloud.simplicator.server.Server
import com.soltevo.oncloud.stubs.StandIns

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * One simplicator Server, as SimplicatorJbossService starts it, and the stand-ins, shared by the
 * tests of this JVM; the clients are the ones 001_com uses.
 */
object TestEnv {

  implicit lazy val system: ActorSystem = ActorSystem("test-clients")

  lazy val server: Server = {
    StandIns.start()
    val server = new Server()
    result(server.bound)
    server
  }

  def aws: RestAwsClient = { server; new RestAwsClient(LoggingAuditService)(system, SimplicatorSettings(), None) }

  def zapi: RestZapiClient = { server; new RestZapiClient(LoggingAuditService)(system, SimplicatorSettings()) }

  def nexus: RestNexusClient = { server; new RestNexusClient(LoggingAuditService)(system, SimplicatorSettings()) }

  def result[T](future: Future[T]): T = Await.result(future, 2.minutes)
}
