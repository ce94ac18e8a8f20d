/*
 * Serves JSON endpoints under /extensions to list, create, update and delete extensions, and to
 * redirect a client to an extension's URL. Create and update validate the body first, and update,
 * delete and execute look up the target by public id before anything else happens. The real work
 * goes to an ExtensionPersistence built around the container-injected DAO. Execute writes an audit
 * record under the caller's request id, then answers with a redirect.
 */
package com.soltevo.oncloud.rest.extension

import java.net.{MalformedURLException, URISyntaxException, URL}
import javax.ws.rs.core.Response.Status
import javax.ws.rs._
import javax.ws.rs.core.{MediaType, Response}
import javax.ejb.EJB
import javax.ejb.Stateless

import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupRecord, AuditOptedIn, status2String}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade.AuditGroupFacade
import org.apache.shiro.authz.annotation.RequiresPermissions
import com.wordnik.swagger.annotations._
import javax.validation.constraints.NotNull

import com.soltevo.oncloud.extension.ExtensionPersistence
import com.soltevo.oncloud.extension.dao.{Extension, ExtensionDao}
import com.soltevo.oncloud.rest.common.JacksonContextResolver
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.rs.common.interceptor.Secured

@Stateless
@Path("/extensions")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/extensions", description = "Extension operations")
@Secured
class ExtensionResource {
  @EJB
  var extensionDao: ExtensionDao = _

  @EJB
  var auditGroupFacade: AuditGroupFacade = _

  /**
   * A new wrapper is built on every access from the injected DAO, so it is only usable once the
   * container has set extensionDao.
   */
  def extensionPersistence: ExtensionPersistence = new ExtensionPersistenceImpl(extensionDao)

  def extensionFromPublicId(publicId: String): Extension = {
    // An unknown id throws ResourceNotFoundException instead of returning empty, so update, delete
    // and execute stop before reaching persistence.
    extensionDao.getByPublicId(publicId).getOrElse(throw new ResourceNotFoundException(s"Extension with publicId: ${publicId} does not exist."))
  }

  def validateName(name: String): Unit = {
    // Accepts names of 1 to 23 characters: a 23-character name passes, while a 24-character or
    // empty one is rejected.
    if (name == null || name.isEmpty || name.length > 23) throw new BadRequestException("Name must be provided and less than 23 characters.")
  }

  def validateUrl(url: String) = {
    if (url == null || url.isEmpty) throw new BadRequestException("URL must be provided.")
    else try {new URL(url).toURI} catch {
      case e @ (_ : MalformedURLException | _ : URISyntaxException) => throw new BadRequestException("Provided URL is invalid.")
    }
  }

  def validateRequest(extensionRequest: ExtensionRequest) = {
    // Name is checked before URL, so a body that is bad in both reports only the name error.
    validateName(extensionRequest.name)
    validateUrl(extensionRequest.url)
  }

  @GET
  @ApiOperation(value = "Return list of all extensions", response = classOf[ExtensionResponse], responseContainer = "List")
  def extensions(): Seq[ExtensionResponse] = {
    extensionPersistence.getAll.map(ExtensionResponse.fromEntity)
  }

  @POST
  @RequiresPermissions(Array("extension:create"))
  @ApiOperation(value = "Adds a new extension", response = classOf[ExtensionResponse])
  def addExtension(@ApiParam(value = "Extension request object", required = true)
                   @NotNull extensionRequest: ExtensionRequest) = {
    // Validation runs before toEntity, so an invalid body never reaches persistence; the 201 body
    // shows the entity as returned by add, including its publicId.
    validateRequest(extensionRequest)

    val response = ExtensionResponse.fromEntity(extensionPersistence.add(extensionRequest.toEntity))
    Response.status(Status.CREATED).entity(response).build()
  }

  @PUT
  @ApiOperation(value = "Updates an existing extension", response = classOf[ExtensionResponse])
  @RequiresPermissions(Array("extension:update"))
  @Path("/{publicId}")
  def updateExtension(@ApiParam(value = "Extension request object", required = true)
                      @NotNull extensionRequest: ExtensionRequest,
                      @ApiParam(value = "Public id of the extension to be updated", required = true)
                      @PathParam("publicId") @NotNull publicId: String) = {
    validateRequest(extensionRequest)

    // Validation precedes lookup, so a bad body sent to an unknown id gets a bad-request error
    // rather than not-found; the existing entity and a fresh one built from the request both go to
    // update.
    ExtensionResponse.fromEntity(extensionPersistence.update(extensionFromPublicId(publicId), extensionRequest.toEntity))
  }

  @DELETE
  @ApiOperation(value = "Deletes an existing extension")
  @RequiresPermissions(Array("extension:delete"))
  @Path("/{publicId}")
  def deleteExtension(@ApiParam(value = "Public id of the extension to be deleted", required = true)
                          @PathParam("publicId") @NotNull publicId: String) = {
    extensionPersistence.remove(extensionFromPublicId(publicId))
  }

  @GET
  @ApiOperation(value = "Redirects to the url defined over an existing extension")
  @Path("/{publicId}/execute")
  @AuditOptedIn
  def executeExtension(@PathParam("publicId") @NotNull publicId: String,
                       @ApiParam(access = "internal", required = false) @HeaderParam("OnCloud-Request-Id") requestId: String): Response = {
    val extension = extensionFromPublicId(publicId)

    // Audit parameters are the response-shaped JSON of this extension, written with the
    // application's Jackson configuration.
    val parameters = new JacksonContextResolver().getContext(ExtensionResponse.getClass).writer().writeValueAsString(ExtensionResponse.fromEntity(extension))
    auditGroupFacade.addRecord(requestId, AuditGroupRecord(s"Execute Link ${extension.name} to url ${extension.url}", AuditActionStatus.Success, parameters))

    // The audit record is already written, so it stays logged even if converting the stored URL
    // here throws; seeOther makes the client follow with a GET.
    Response.seeOther(new URL(extension.url).toURI).build()
  }
}

/**
 * Adds no members of its own; all behaviour comes from ExtensionPersistence over the given DAO.
 */
class ExtensionPersistenceImpl(val extensionDao: ExtensionDao) extends ExtensionPersistence
