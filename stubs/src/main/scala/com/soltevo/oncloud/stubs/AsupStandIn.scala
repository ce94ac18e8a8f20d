/*
 * Adds two handlers to the shared StandIns.http server. A POST body is written to a numbered 7z
 * file with a headers file beside it and recorded in a list under a lock. The control path answers
 * that list as JSON.
 */
package com.soltevo.oncloud.stubs

// Stands in for the ASUP receiver that AsupHttpSender posts the 7z ASUP files to (the path of asup_url,
// on port 80 of its host): each body is kept as a file, with its headers beside it.

import java.io.{ByteArrayOutputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpHandler}
import spray.json._

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

object AsupStandIn {

  val path = "/asupprod/post/1.0/postAsup"

  case class Received(file: File, size: Long, headers: Seq[(String, String)])

  private val received = ArrayBuffer[Received]()

  def dir: File = new File(System.getProperty("stubs.asup.dir", "target/run/asup"))

  def start(): Unit = {
    StandIns.http.createContext(path, new HttpHandler {
      def handle(exchange: HttpExchange): Unit = receive(exchange)
    })
    StandIns.http.createContext("/_control/asup", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = list(exchange)
    })
  }

  // The X-Netapp-asup-* headers, named as the sender spells the prefix
  private def asupHeaders(exchange: HttpExchange): Seq[(String, String)] =
    exchange.getRequestHeaders.asScala.toSeq.flatMap { case (name, values) =>
      if (name.toLowerCase.startsWith("x-netapp-asup-")) values.asScala.map(v => ("X-Netapp-asup-" + name.substring(14).toLowerCase, v))
      else Nil
    }.sortBy(_._1)

  private def receive(exchange: HttpExchange): Unit = try {
    if (exchange.getRequestMethod != "POST") StandIns.respond(exchange, 405, "text/plain", "")
    else {
      val body = new ByteArrayOutputStream()
      val buffer = new Array[Byte](65536)
      Stream.continually(exchange.getRequestBody.read(buffer)).takeWhile(_ != -1).foreach(n => body.write(buffer, 0, n))
      val all = exchange.getRequestHeaders.asScala.toSeq.flatMap { case (name, values) => values.asScala.map(v => s"$name: $v") }.sorted
      val entry = synchronized {
        dir.mkdirs()
        val file = new File(dir, f"asup-${received.size + 1}%04d-${System.currentTimeMillis}.7z")
        Files.write(file.toPath, body.toByteArray)
        Files.write(new File(dir, file.getName + ".headers").toPath, all.mkString("", "\n", "\n").getBytes(UTF_8))
        val entry = Received(file, file.length, asupHeaders(exchange))
        received += entry
        entry
      }
      StandIns.respond(exchange, 200, "text/plain", s"received ${entry.file.getName}")
    }
  } catch {
    case e: Exception => StandIns.respond(exchange, 500, "text/plain", String.valueOf(e))
  }

  private def list(exchange: HttpExchange): Unit = {
    val entries = synchronized(received.toList)
    StandIns.respond(exchange, 200, "application/json", JsArray(entries.map(r => JsObject(
      "file" -> JsString(r.file.getName),
      "size" -> JsNumber(r.size),
      "headers" -> JsObject(r.headers.map { case (name, value) => name -> JsString(value) }: _*))).toVector).compactPrint)
  }
}
