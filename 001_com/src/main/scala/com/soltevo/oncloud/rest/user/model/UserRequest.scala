/*
 * Holds the JSON body for creating or updating a user, along with its conversion into the security
 * User model. convert checks key pairs, hashes the password with toSha256AsBase64 and unwraps the
 * optional consumer. It builds AwsAccessKeys only when both keys are present. The four-argument
 * overload does the same and then sets a public id for updates, while the resource resolves the
 * consumer and role before calling either overload.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.security.OnCloudSecurityManager._
import com.soltevo.oncloud.security.model.{AwsAccessKeys, User}
import com.wordnik.swagger.annotations._
import org.hibernate.validator.constraints.NotEmpty

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConversions._

@ApiModel(value = "UserRequest")
class UserRequest(@(ApiModelProperty @field)(value = "User first name", required = true)
                  @BeanProperty
                  var firstName: String,

                  @(ApiModelProperty @field)(value = "User last name", required = true)
                  @BeanProperty
                  var lastName: String,

                  @(ApiModelProperty @field)(value = "User email", required = true)
                  @BeanProperty
                  @(NotEmpty @field)
                  var email: String,


                  @(ApiModelProperty @field)(value = "Role id of the user", required = true)
                  @BeanProperty
                  var roleId: String,

                  @(ApiModelProperty @field)(value = "Tenant id of the user", required = true)
                  @BeanProperty
                  var consumerId: String,

                  @(ApiModelProperty @field)(value = "User password", required = true)
                  @BeanProperty
                  @NotEmpty
                  var password: String,

                  @(ApiModelProperty @field)(value = "User's AWS Access key", required = false)
                  @BeanProperty
                  var accessKey: String,

                  @(ApiModelProperty @field)(value = "User's AWS Secret key", required = false)
                  @BeanProperty
                  var secretKey: String,

                  @(ApiModelProperty @field)(value = "User's AWS S3 bucket", required = false)
                  @BeanProperty
                  var s3Bucket: String) {
	/**
	 * Every field starts as null, so any property missing from the JSON stays null.
	 */
	def this () = this(null, null, null, null, null, null, null, null, null)
}

object UserRequest {
	def convert(userRequest: UserRequest,
	            consumer: Option[com.soltevo.oncloud.consumer.model.Consumer],
	            role: com.soltevo.oncloud.security.model.Role): User = {
		// Sending an access key makes a secret key required as well. If only a secret key is sent,
		// neither check runs, and the condition further down leaves the keys out.
		if (userRequest.accessKey != null) {
			CommonValidator validateFieldNotNull(userRequest.accessKey, "Access Key")
			CommonValidator validateFieldNotNull(userRequest.secretKey, "Secret Key")
		}

		// Arguments follow the User constructor order: email, hashed password, first and last
		// name, consumer, role, an empty Java list, keys and S3 bucket.
		new User(userRequest.email,
			toSha256AsBase64(userRequest.password),
			userRequest.firstName,
			userRequest.lastName,
			consumer match {
				case Some(c) => c
				// A None consumer, which comes from a null consumerId, becomes a null consumer.
				case _ => null
			},
			role,
			seqAsJavaList(Seq()),
			if ((userRequest.accessKey != null) && (userRequest.secretKey != null))
				AwsAccessKeys(userRequest.accessKey, userRequest.secretKey)
			else null,
			userRequest.s3Bucket)
	}

	def convert(userRequest: UserRequest,
	            consumer: Option[com.soltevo.oncloud.consumer.model.Consumer],
	            role: com.soltevo.oncloud.security.model.Role,
	            userPublicId: String): User = {
		// The user is built exactly as for creation, and then publicId is assigned from the id
		// that the update endpoint takes from its path.
		val user: User = convert(userRequest, consumer, role)
		user.publicId = userPublicId
		user
	}
}
