/*
 * Start-up tests over HTTP. /config/about, fetched from a new Session, answers the version,
 * database version and a non-empty systemId. The first administrator's session reports its own
 * email. A session that never logged in, or whose login failed, gets 401.
 */
package com.soltevo.oncloud

import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * Start-up and the way in: the started program migrates its schema, serves /config/about and lets the
 * first administrator sign in.
 */
class StartIT {

  @Test
  def aboutAnswersVersionsAndSystemId(): Unit = {
    val about = new Api.Session().get("/config/about")
    assertEquals(200, about.status)
    assertEquals(JsString("1.0"), about.field("version"))
    assertEquals(JsString("1.0.40"), about.field("dbVersion"))
    // systemId is read through the string format of spray-json, so a value that is not a JSON
    // string throws instead of passing.
    assertTrue(about.field("systemId").convertTo[String](DefaultJsonProtocol.StringJsonFormat).nonEmpty)
  }

  @Test
  def firstAdministratorSignsIn(): Unit = {
    val session = Api.admin
    val user = session.get("/auth/current_user")
    assertEquals(200, user.status)
    assertEquals(JsString(Api.adminEmail), user.field("email"))
  }

  @Test
  def withoutLoginOrWithAWrongPasswordIsUnauthorized(): Unit = {
    assertEquals(401, new Api.Session().get("/auth/current_user").status)
    val (session, reply) = Api.login(Api.adminEmail, "not the password")
    assertEquals(401, reply.status)
    assertEquals(401, session.get("/users").status)
  }
}
