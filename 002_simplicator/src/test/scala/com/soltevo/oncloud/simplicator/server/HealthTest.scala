/*
 * Checks the simplicator server that TestEnv starts through its /health route, and that a second
 * boot fails. The started-server tests report Connected; with nothing listening on the port the
 * status is Failed.
 */
package com.soltevo.oncloud.simplicator.server

import java.net.{BindException, InetAddress, ServerSocket}

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.{SimplicatorSettings, TestEnv}
import com.soltevo.oncloud.simplicator.client.HealthClient
import com.soltevo.oncloud.simplicator.client.Statuses._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The server started as SimplicatorJbossService starts it answers /health through HealthClient, and
 * SimplicatorJbossService fails to boot on a port that is taken.
 */
class HealthTest {

  @Test
  def healthOfTheStartedServer(): Unit = {
    TestEnv.server
    val status = TestEnv.result(HealthClient()(TestEnv.system).status(SimplicatorSettings()))
    // The status names the local host and the Standalone mode.
    assertEquals(Connected(InetAddress.getLocalHost.getHostName, "Standalone"), status)
  }

  @Test
  def bootFailsWhileItsPortIsTaken(): Unit = {
    TestEnv.server
    try {
      // TestEnv's server already holds the configured port, so this boot must throw BindException.
      new SimplicatorJbossService().boot()
      fail("boot reported the service up without its port")
    } catch {
      case _: BindException =>
    }
  }

  @Test
  def healthOfNoServerIsFailed(): Unit = {
    implicit val system = ActorSystem("health-test")
    // Port 0 asks the system for a free port, closed at once so nothing listens on it.
    val socket = new ServerSocket(0)
    val closedPort = socket.getLocalPort
    socket.close()
    try {
      val status = Await.result(HealthClient().status(SimplicatorSettings().withPort(closedPort)), 30.seconds)
      assertEquals("Failed", status.getStatus)
    } finally system.shutdown()
  }
}
