/*
 * Integration tests for administrator endpoints, each taking its own Api.admin session and
 * checking status codes and JSON fields in the replies. They cover the Simplicator settings and
 * their reset, plain config values and the proxy setting, a feature toggle, extension links with
 * their redirect, and the audit group that records the outcome of a failed call.
 */
package com.soltevo.oncloud

import com.soltevo.oncloud.Api._
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * Configuration, feature toggles, extensions and the audit trail.
 */
class SettingsIT {

  /**
   * Unwraps a JSON string; any other JSON type throws ClassCastException, which fails the test.
   */
  def text(value: JsValue): String = value.asInstanceOf[JsString].value

  @Test
  def simplicatorSettingsAnswerItsHealth(): Unit = {
    val admin = Api.admin
    val settings = admin.get("/config/simplicator")
    assertEquals("Connected", text(settings.field("status").asJsObject.fields("status")))
    // Writes back the uri it just read, so only the log level and polling interval change, and the
    // PUT reply already carries the new level.
    val changed = admin.put("/config/simplicator", JsObject("uri" -> settings.field("uri"), "debugLogLevel" -> JsString("debug"), "pollingIntervalSeconds" -> JsNumber(5)))
    assertEquals(JsString("debug"), changed.field("debugLogLevel"))
    // The reset reply holds the settings after the reset: the log level is back to off and the
    // status is still Connected.
    val reset = admin.post("/config/simplicator/reset")
    assertEquals(JsString("off"), reset.field("debugLogLevel"))
    assertEquals("Connected", text(reset.field("status").asJsObject.fields("status")))
  }

  @Test
  def configValuesAndProxy(): Unit = {
    val admin = Api.admin
    val site = unique("site")
    assertEquals(200, admin.put("/config/values/asup_site", JsObject("value" -> JsString(site))).status)
    assertEquals(JsString(site), admin.get("/config/values/asup_site").field("value"))
    // No proxy is validated as such; a proxy that answers nothing is refused and not stored
    assertEquals(200, admin.put("/config/proxy", JsObject("uri" -> JsString(""))).status)
    assertEquals(404, admin.put("/config/proxy", JsObject("uri" -> JsString("http://127.0.0.1:9"))).status)
    assertNotEquals("http://127.0.0.1:9", admin.get("/config/proxy").body)
  }

  @Test
  def featureToggle(): Unit = {
    val admin = Api.admin
    // A toggle PUT answers 204 with no body, so each change is read back with GET; setting false
    // and then true checks both directions whatever the toggle held before.
    assertEquals(204, admin.put("/toggle/CHANGE_ME", JsObject("enabled" -> JsFalse)).status)
    assertEquals(JsFalse, admin.get("/toggle/CHANGE_ME").field("enabled"))
    assertEquals(204, admin.put("/toggle/CHANGE_ME", JsObject("enabled" -> JsTrue)).status)
    assertEquals(JsTrue, admin.get("/toggle/CHANGE_ME").field("enabled"))
  }

  @Test
  def extensions(): Unit = {
    val admin = Api.admin
    val created = admin.post("/extensions", JsObject("name" -> JsString(unique("link")), "url" -> JsString("http://example.org/a"), "description" -> JsString("d")))
    assertEquals(201, created.status)
    val id = text(created.field("publicId"))
    // The update resends the name returned on creation and changes only the url, which the list
    // must then show.
    assertEquals(200, admin.put(s"/extensions/$id", JsObject("name" -> created.field("name"), "url" -> JsString("http://example.org/b"), "description" -> JsString("d"))).status)
    assertTrue(admin.get("/extensions").body.contains("http://example.org/b"))
    // execute answers a 303 redirect whose Location is the link's current url, not the one it was
    // created with.
    val execute = admin.get(s"/extensions/$id/execute")
    assertEquals(303, execute.status)
    assertEquals("http://example.org/b", execute.headers("Location"))
    assertEquals(204, admin.delete(s"/extensions/$id").status)
    assertFalse(admin.get("/extensions").body.contains(id))
  }

  @Test
  def auditGroupEndsWithTheOutcome(): Unit = {
    val admin = Api.admin
    // A wrong old password makes the change fail, but the reply still carries the
    // OnCloud-Request-Id header that keys the audit group.
    val failed = admin.put("/auth/current_user/change_password", JsObject("oldPassword" -> JsString("wrong"), "newPassword" -> JsString("x")))
    val requestId = failed.headers("OnCloud-Request-Id")
    // The audit of one request id is a JSON array whose head is the group holding the final status
    // and errorMessage.
    val group = admin.get(s"/audit/$requestId").json.asInstanceOf[JsArray].elements.head.asJsObject.fields
    assertEquals(JsString("Failed"), group("status"))
    assertEquals(JsString("Current password is incorrect"), group("errorMessage"))
    // One more audited call, whose reply is not checked, so that limit=1 has a recent group to
    // return.
    admin.put("/toggle/CHANGE_ME", JsObject("enabled" -> JsTrue))
    val latest = admin.get("/audit?limit=1").json.asInstanceOf[JsArray].elements
    assertEquals(1, latest.size)
    // The wider query must still list the failed request's id.
    assertTrue(admin.get("/audit?limit=1000&after=0").body.contains(requestId))
  }
}
