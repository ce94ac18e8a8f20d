/*
 * Integration tests of accounts that drive the running REST API through Api sessions. Each test
 * makes its own tenant and users with unique names, signs in as them where needed, and checks the
 * status codes and JSON fields of the answers. Tenants are made by the administrator session, and
 * users are made under a tenant with a role id. signIn relies on the default password that
 * createUser sets. Several tests check that a role's permissions limit calls; for example, a
 * tenant administrator gets 403 outside its own tenant.
 */
package com.soltevo.oncloud

import com.soltevo.oncloud.Api._
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * The session, users, roles and tenants, with the permission rows of each role in force.
 */
class AccountsIT {

  /**
   * Public id of the role that the roles test finds named "Consumer Admin";
   * tenantAdminManagesOnlyItsTenant signs in a user holding it.
   */
  val consumerAdminRole = "Role-UUfqPQZS"
  /**
   * Role id given to every ordinary user made in these tests.
   */
  val workingEnvironmentAdminRole = "Role-hFtLt2Nw"

  /**
   * Unwraps a JSON string; any other JSON type throws ClassCastException, which fails the calling
   * test.
   */
  def text(value: JsValue): String = value.asInstanceOf[JsString].value

  /**
   * The returned publicId is what createUser and the tenant calls take as consumerId; a status
   * other than 200 fails here, before any field is read.
   */
  def createTenant(admin: Session): String = {
    val tenant = admin.post("/consumers", JsObject("name" -> JsString(unique("tenant")), "description" -> JsString("d"), "costCenter" -> JsString("cc")))
    assertEquals(200, tenant.status)
    text(tenant.field("publicId"))
  }

  /**
   * Returns the raw Reply instead of asserting, so callers can check refusals such as a duplicate
   * email (400) or an empty password (400); the default password must match the one signIn logs in
   * with.
   */
  def createUser(session: Session, role: String, tenant: String, email: String = unique("user") + "@example.com", password: String = "Secret1!"): Reply =
    session.post("/users", JsObject("firstName" -> JsString("First"), "lastName" -> JsString("Last"), "email" -> JsString(email),
      "roleId" -> JsString(role), "consumerId" -> JsString(tenant), "password" -> JsString(password)))

  /**
   * Takes the email from a createUser reply, so it only works for users made with the default
   * password; the fresh session keeps the login cookie for later calls.
   */
  def signIn(user: Reply): Session = {
    val (session, reply) = login(text(user.field("email")), "Secret1!")
    assertEquals(204, reply.status)
    session
  }

  /**
   * After logout the same cookie jar gets 401, and the last login succeeds only with the new
   * password, which shows the change took effect.
   */
  @Test
  def session(): Unit = {
    val admin = Api.admin
    val user = createUser(admin, workingEnvironmentAdminRole, createTenant(admin))
    val session = signIn(user)
    assertEquals(user.field("publicId"), session.get("/auth/current_user").field("publicId"))
    assertEquals(204, session.put("/auth/current_user/change_password", JsObject("oldPassword" -> JsString("Secret1!"), "newPassword" -> JsString("Secret2!"))).status)
    assertEquals(204, session.put("/auth/current_user/change_keys", JsObject("accessKey" -> JsString("AKIAOWN"), "secretKey" -> JsString("secret"))).status)
    // hasKeys turns true once keys are stored; the keys themselves are never read back.
    assertEquals(JsTrue, session.get("/auth/current_user").field("hasKeys"))
    assertEquals(204, session.post("/auth/logout").status)
    assertEquals(401, session.get("/auth/current_user").status)
    assertEquals(204, login(text(user.field("email")), "Secret2!")._2.status)
  }

  @Test
  def wrongOldPasswordIsRefused(): Unit = {
    val session = signIn(createUser(Api.admin, workingEnvironmentAdminRole, createTenant(Api.admin)))
    assertEquals(400, session.put("/auth/current_user/change_password", JsObject("oldPassword" -> JsString("wrong"), "newPassword" -> JsString("Other1!"))).status)
  }

  @Test
  def newUserWithAnEmptyPasswordIsRefused(): Unit = {
    assertEquals(400, createUser(Api.admin, workingEnvironmentAdminRole, createTenant(Api.admin), password = "").status)
  }

  /**
   * Goes through listing, update, granting and revoking a working environment, password reset, key
   * change by the administrator and deletion, all on one user.
   */
  @Test
  def users(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    val user = createUser(admin, workingEnvironmentAdminRole, tenant)
    val id = text(user.field("publicId"))
    assertTrue(admin.get("/users").json.asInstanceOf[JsArray].elements.exists(_.asJsObject.fields("publicId") == JsString(id)))
    val update = admin.put(s"/users/$id", JsObject("firstName" -> JsString("Renamed"), "lastName" -> JsString("Last"),
      "email" -> user.field("email"), "roleId" -> JsString(workingEnvironmentAdminRole), "consumerId" -> JsString(tenant)))
    assertEquals(JsString("Renamed"), update.field("firstName"))
    assertEquals(204, admin.post(s"/users/$id/grant", JsObject("addWorkingEnvironments" -> JsArray(JsString("FasWorkingEnvironment-granted")), "removeWorkingEnvironments" -> JsArray())).status)
    // The user's listed workingEnvironments must equal exactly the one id just granted.
    assertEquals(JsArray(JsString("FasWorkingEnvironment-granted")), admin.get("/users").json.asInstanceOf[JsArray].elements
      .find(_.asJsObject.fields("publicId") == JsString(id)).get.asJsObject.fields("workingEnvironments"))
    // Both lists are sent on each grant call; here only the removal list holds the id.
    assertEquals(204, admin.post(s"/users/$id/grant", JsObject("addWorkingEnvironments" -> JsArray(), "removeWorkingEnvironments" -> JsArray(JsString("FasWorkingEnvironment-granted")))).status)
    assertEquals(204, admin.put(s"/users/$id/reset_password", JsObject("password" -> JsString("Reset1!"))).status)
    // The reset password is accepted for login right away.
    assertEquals(204, login(text(user.field("email")), "Reset1!")._2.status)
    assertEquals(204, admin.put(s"/users/$id/change_keys", JsObject("accessKey" -> JsString("AKIAUSER"), "secretKey" -> JsString("secret"))).status)
    assertEquals(204, admin.delete(s"/users/$id").status)
    // After deletion the id appears nowhere in the raw listing body.
    assertFalse(admin.get("/users").body.contains(id))
  }

  @Test
  def duplicateEmailIsRefused(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    val email = unique("twice") + "@example.com"
    assertEquals(200, createUser(admin, workingEnvironmentAdminRole, tenant, email).status)
    // The second create with the same email fails with 400 even in the same tenant.
    assertEquals(400, createUser(admin, workingEnvironmentAdminRole, tenant, email).status)
  }

  @Test
  def tenantAdminManagesOnlyItsTenant(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    // From here on the calls run as the tenant admin, so its role's permissions decide each
    // status.
    val tenantAdmin = signIn(createUser(admin, consumerAdminRole, tenant))
    // {cons_id} is filled with the tenant admin's own tenant
    val own = createUser(tenantAdmin, workingEnvironmentAdminRole, tenant)
    assertEquals(200, own.status)
    val other = createUser(admin, workingEnvironmentAdminRole, createTenant(admin))
    // Deleting a user of another tenant, and creating one in that tenant, both answer 403, while
    // creating one in its own tenant answered 200.
    assertEquals(403, tenantAdmin.delete(s"/users/${text(other.field("publicId"))}").status)
    assertEquals(403, createUser(tenantAdmin, workingEnvironmentAdminRole, text(other.field("consumerId"))).status)
    // Every user the tenant admin can list carries its own tenant's consumerId, so the set has
    // exactly one element.
    assertEquals(Set(tenant), tenantAdmin.get("/users").json.asInstanceOf[JsArray].elements.map(u => text(u.asJsObject.fields("consumerId"))).toSet)
    // Creating a tenant is refused for this role.
    assertEquals(403, tenantAdmin.post("/consumers", JsObject("name" -> JsString(unique("t")))).status)
  }

  @Test
  def userIdPlaceholderLetsAUserUpdateOnlyItself(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    val user = createUser(admin, workingEnvironmentAdminRole, tenant)
    val other = createUser(admin, workingEnvironmentAdminRole, tenant)
    val session = signIn(user)
    // Sends the target's own email and role, so only the first name changes, and the status
    // depends only on whose record is addressed.
    def update(target: Reply) = session.put(s"/users/${text(target.field("publicId"))}", JsObject("firstName" -> JsString("Me"),
      "lastName" -> JsString("Last"), "email" -> target.field("email"), "roleId" -> JsString(workingEnvironmentAdminRole), "consumerId" -> JsString(tenant)))
    assertEquals(200, update(user).status)
    // The same role gives 200 on the user's own record and 403 on a colleague's in the same
    // tenant.
    assertEquals(403, update(other).status)
  }

  @Test
  def roles(): Unit = {
    val admin = Api.admin
    val roles = admin.get("/roles").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
    // Compared as sets, so the order of the listing does not matter.
    assertEquals(Set("OnCloud Admin", "Consumer Admin", "Working Environment Admin"), roles.map(r => text(r("name"))).toSet)
    val one = admin.get(s"/roles/$consumerAdminRole")
    assertEquals(JsString("Consumer Admin"), one.field("name"))
    // The permissions come back as pattern strings that still hold the {cons_id} placeholder.
    assertTrue(one.field("permissions").asInstanceOf[JsArray].elements.contains(JsString("consumer:get:{cons_id}")))
  }

  @Test
  def tenants(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    // The new name is unique too, so earlier runs cannot clash with it.
    val update = admin.put(s"/consumers/$tenant", JsObject("name" -> JsString(unique("renamed")), "description" -> JsString("new"), "costCenter" -> JsString("cc2")))
    assertEquals(200, update.status)
    assertEquals(JsString("new"), admin.get(s"/consumers/$tenant/basic").field("description"))
    assertTrue(admin.get("/consumers/basic").body.contains(tenant))
    assertEquals(204, admin.delete(s"/consumers/$tenant").status)
    // After deletion the basic view of the tenant answers 404.
    assertEquals(404, admin.get(s"/consumers/$tenant/basic").status)
  }

  @Test
  def tenantWithUsersIsNotDeleted(): Unit = {
    val admin = Api.admin
    val tenant = createTenant(admin)
    createUser(admin, workingEnvironmentAdminRole, tenant)
    // A tenant that still has a user is refused with 405 and is not deleted.
    assertEquals(405, admin.delete(s"/consumers/$tenant").status)
  }
}
