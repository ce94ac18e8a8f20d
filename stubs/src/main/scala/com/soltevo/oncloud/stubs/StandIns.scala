package com.soltevo.oncloud.stubs

// Starts the stand-ins for the hosts that are not rebuilt here, in one JVM: AWS (HTTPS on 443),
// storage clusters over ZAPI and the ASUP receiver (HTTP on 80), Nexus switches (SSH on 22).
// State is kept in memory. The control calls that tests use live under /_control on port 80.

import java.net.InetSocketAddress
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object StandIns {

  // Shared by the stand-ins that answer plain HTTP: each registers its own contexts on it
  lazy val http: HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(80), 50)
    server.setExecutor(Executors.newCachedThreadPool())
    server
  }

  private var started = false

  def respond(exchange: HttpExchange, status: Int, contentType: String, body: String): Unit = {
    val bytes = body.getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def start(): Unit = synchronized {
    if (!started) {
      AwsStandIn.start()
      ZapiStandIn.start()
      AsupStandIn.start()
      NexusStandIn.start()
      http.start()
      started = true
    }
  }

  def main(args: Array[String]): Unit = {
    start()
    println("stand-ins started")
  }
}
