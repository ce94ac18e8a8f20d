/*
 * Secured REST resource for reading and changing feature flags. Both endpoints resolve the path
 * name through OnCloudFeatures.valueOf: the GET reports whether that feature is active, and the
 * PUT stores a new state through the global Togglz feature manager. The companion object holds the
 * request and response models.
 */
package com.soltevo.oncloud.rest

import javax.ejb.Stateless
import javax.ws.rs.{Path, PathParam, PUT, GET}

import com.soltevo.oncloud.audit.AuditOptedOut
import com.soltevo.oncloud.rest.FeatureToggleResource.{ToggleRequest, ToggleResponse}
import com.soltevo.oncloud.rs.common.interceptor.Secured
import com.soltevo.oncloud.toggle.OnCloudFeatures
import com.wordnik.swagger.annotations.{Api, ApiModel, ApiModelProperty, ApiOperation, ApiParam}
import org.togglz.core.context.FeatureContext
import org.togglz.core.repository.FeatureState
import scala.annotation.meta.field
import scala.beans.BeanProperty

@Path("/toggle")
@Stateless
@Api(value = "/toggle", description = "Feature toggle operations")
@Secured
class FeatureToggleResource {
  @GET
  @Path("/{feature_name}")
  @ApiOperation(value = "Returns the status of a feature", response = classOf[ToggleResponse])
  def featureEnabled(@PathParam("feature_name") featureName: String): ToggleResponse =
    ToggleResponse(featureName, OnCloudFeatures.valueOf(featureName).isActive)

  @PUT
  @Path("/{feature_name}")
  @ApiOperation("Sets the status of a feature")
  @AuditOptedOut
  def setFeatureAvailability(@PathParam("feature_name") featureName: String,
                             @ApiParam(value = "feature status", required = true) status: ToggleRequest) =
    FeatureContext.getFeatureManager.setFeatureState(
      new FeatureState(OnCloudFeatures.valueOf(featureName), status.enabled))
}

object FeatureToggleResource {

  @ApiModel("ToggleResponse")
  case class ToggleResponse(@(ApiModelProperty @field)(value = "Feature name", required = true) @BeanProperty feature: String,
                            @(ApiModelProperty @field)(value = "Feature status", required = true) @BeanProperty enabled: Boolean)

  @ApiModel("ToggleResponse")
  case class ToggleRequest(@(ApiModelProperty @field)(value = "Feature status", required = true) @BeanProperty enabled: Boolean)

}
