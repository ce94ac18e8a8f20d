/*
 * Small HTTP client for the integration tests, built on HttpURLConnection. A Session keeps its own
 * CookieManager, so the cookie set at login goes out on its later calls. Every call returns a
 * Reply with status, body and headers instead of throwing on error codes. login always starts a
 * new session, and admin asserts that the administrator login succeeded. control posts to a
 * separate control endpoint on the loopback and fails the test on any answer other than 200.
 */
package com.soltevo.oncloud

import java.io.InputStream
import java.net.{CookieManager, HttpURLConnection, URL}

import spray.json._

import scala.io.Source

/**
 * Calls the REST API of the program started by bin/start, as a browser would: one cookie jar per
 * session.
 */
object Api {

  /**
   * Set with the system property oncloud.url; paths are appended as they are, so every path starts
   * with a slash.
   */
  val base: String = sys.props.getOrElse("oncloud.url", "http://localhost:8080/server-1.0/rest")

  val adminEmail = "admin@oncloud.local"
  val adminPassword = "Admin123!"

  /**
   * field throws when the body is not a JSON object or has no member of that name.
   */
  case class Reply(status: Int, body: String, headers: Map[String, String]) {
    def json: JsValue = body.parseJson
    def field(name: String): JsValue = json.asJsObject.fields(name)
  }

  class Session {
    private val cookies = new CookieManager()

    def get(path: String): Reply = call("GET", path, None)
    def post(path: String, body: JsValue = JsObject()): Reply = call("POST", path, Some(body.compactPrint))
    def put(path: String, body: JsValue = JsObject()): Reply = call("PUT", path, Some(body.compactPrint))
    def delete(path: String): Reply = call("DELETE", path, None)

    // The session's cookies, for a request made outside call (raw bytes, multipart)
    def cookie: String = cookies.getCookieStore.get(new URL(base).toURI).toArray.mkString("; ")

    /**
     * Redirects are not followed, so a redirect comes back as its own status; extra headers are
     * set after Accept and Cookie and can replace them.
     */
    def call(method: String, path: String, body: Option[String], headers: (String, String)*): Reply = {
      val url = new URL(base + path)
      val connection = url.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod(method)
      connection.setInstanceFollowRedirects(false)
      connection.setReadTimeout(10 * 60 * 1000)
      connection.setRequestProperty("Accept", "application/json")
      // The first call of a session has an empty store and sends no Cookie header.
      if (cookie.nonEmpty) connection.setRequestProperty("Cookie", cookie)
      headers.foreach { case (k, v) => connection.setRequestProperty(k, v) }
      body.foreach { json =>
        connection.setDoOutput(true)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.getOutputStream.write(json.getBytes("UTF-8"))
      }
      val status = connection.getResponseCode
      // Stores any Set-Cookie of the answer, which is how the login cookie reaches later calls.
      cookies.put(url.toURI, connection.getHeaderFields)
      // Error statuses are read from the error stream, so their body is kept for assertions.
      val stream: InputStream = if (status < 400) connection.getInputStream else connection.getErrorStream
      // A missing stream gives an empty body.
      val text = Option(stream).map(s => try Source.fromInputStream(s, "UTF-8").mkString finally s.close()).getOrElse("")
      // Index 0 is the status line, so reading starts at 1 and stops at the first null value;
      // entries with a null key are dropped, and a repeated name keeps its last value.
      val replyHeaders = (1 until 100).map(i => (connection.getHeaderFieldKey(i), connection.getHeaderField(i)))
        .takeWhile(_._2 != null).collect { case (k, v) if k != null => k -> v }.toMap
      Reply(status, text, replyHeaders)
    }
  }

  /**
   * A new session each time, so a failed login leaves no cookie in any other session.
   */
  def login(email: String, password: String): (Session, Reply) = {
    val session = new Session
    (session, session.post("/auth/login", JsObject("email" -> JsString(email), "password" -> JsString(password))))
  }

  /** A control call of the stand-ins (port 80 of the loopback), e.g. control("aws/accounts", ...) */
  def control(path: String, body: JsValue): JsObject = {
    // The control endpoint has no session and no cookies.
    val connection = new URL("http://127.0.0.1/_control/" + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    connection.getOutputStream.write(body.compactPrint.getBytes("UTF-8"))
    val status = connection.getResponseCode
    val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
    val answer = try Source.fromInputStream(stream, "UTF-8").mkString finally stream.close()
    // A control answer other than 200 fails with its status and body in the message.
    assert(status == 200, s"control $path answered $status $answer")
    answer.parseJson.asJsObject
  }

  // Names that no earlier run of the tests used
  def unique(prefix: String): String = prefix + java.util.UUID.randomUUID().toString.take(8)

  /**
   * Each use logs in again and returns a new session.
   */
  def admin: Session = {
    val (session, reply) = login(adminEmail, adminPassword)
    assert(reply.status == 204, s"admin login answered ${reply.status} ${reply.body}")
    session
  }
}
