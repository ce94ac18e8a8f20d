package com.soltevo.oncloud.simplicator.server

import java.net.{InetAddress, ServerSocket}

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.HealthClient
import com.soltevo.oncloud.simplicator.client.Statuses._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * S1: the server started as SimplicatorJbossService starts it answers /health through HealthClient.
 */
class HealthTest {

  @Test
  def healthOfTheStartedServer(): Unit = {
    val server = new Server()
    implicit val system = ActorSystem("health-test")
    try {
      // Server does not wait for its bind, so ask until it answers
      val deadline = 30.seconds.fromNow
      def ask(): Status = Await.result(HealthClient().status(SimplicatorSettings()), 20.seconds) match {
        case Failed(_) if deadline.hasTimeLeft() => Thread.sleep(200); ask()
        case status => status
      }
      assertEquals(Connected(InetAddress.getLocalHost.getHostName, "Standalone"), ask())
    } finally {
      system.shutdown()
      server.stop()
    }
  }

  @Test
  def healthOfNoServerIsFailed(): Unit = {
    implicit val system = ActorSystem("health-test")
    val socket = new ServerSocket(0)
    val closedPort = socket.getLocalPort
    socket.close()
    try {
      val status = Await.result(HealthClient().status(SimplicatorSettings().withPort(closedPort)), 30.seconds)
      assertEquals("Failed", status.getStatus)
    } finally system.shutdown()
  }
}
