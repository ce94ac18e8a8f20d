/*
 * Models the JSON body returned for a user and builds it from a security `User` entity. The
 * Swagger annotations use the `@field` meta-annotation so they land on the generated fields rather
 * than the constructor parameters. The companion converts one entity or a sequence of them. Only
 * the role's public id and a yes/no flag for AWS keys are exposed, not the role or the keys
 * themselves.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.security.model.User
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import org.hibernate.validator.constraints._

import scala.annotation.meta.field
import collection.JavaConversions._

@ApiModel("UserResponse")
class UserResponse (
                   @(ApiModelProperty @field)(value = "User public id", required = true) var publicId: String,
                   @(ApiModelProperty @field)(value = "List of public ids of all of the working environments visible to the user", required = true) var workingEnvironments: java.util.List[String],
                   @(ApiModelProperty @field)(value = "User first name", required = true) var firstName: String,
                   @(ApiModelProperty @field)(value = "User last name", required = true) var lastName: String,
                   @(ApiModelProperty @field)(value = "User email", required = true) @NotEmpty var email: String,
                   @(ApiModelProperty @field)(value = "Role id of the user", required = true) var roleId: String,
                   @(ApiModelProperty @field)(value = "Tenant id of the user", required = true) var consumerId: String,
                   @(ApiModelProperty @field)(value = "Indicates whether AWS keys have been defined for the user", required = true) var hasKeys: Boolean,
                   @(ApiModelProperty @field)(value = "AWS S3 bucket value assigned to the user", required = true) var s3Bucket: String
                   ) {


  /**
   * Gives the class a no-argument constructor for tools that create the object empty and then fill
   * the vars; every reference field starts as null and `hasKeys` as false.
   */
  def this() = this(null, null, null, null, null, null, null, false, null)
}

object UserResponse {

  def apply(userEntity: User): UserResponse = {

    // The entity must have a non-null `role`, since its `publicId` is read directly. `hasKeys` is
    // a reference test, so any non-null `awsAccessKeys` value gives true.
    new UserResponse(
      userEntity.publicId,
      userEntity.getWorkingEnvironmentIds,
      userEntity.firstName,
      userEntity.lastName,
      userEntity.email,
      userEntity.role.publicId,
      userEntity.getConsumerPublicId,
      userEntity.awsAccessKeys ne null,
      userEntity.s3Bucket
    )
  }

  def apply(userRecord: Seq[User]): Seq[UserResponse] = {
    // Converts each entity in order through the single-entity `apply`, so an empty input gives an
    // empty result.
    userRecord.map(userEntity => UserResponse(userEntity))
  }
}
