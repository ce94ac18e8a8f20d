/*
 * Holds the JSON body listing working-environment public ids to add to and remove from a user's
 * permissions. The resource passes both lists to the user facade unchanged, and no constraint is
 * declared, so either may arrive as null.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations._

import scala.annotation.meta.field
import scala.beans.BeanProperty

@ApiModel(value = "GrantPermission")
class GrantPermission(@(ApiModelProperty @field)(value = "List of working environment public ids for which permissions should be added", required = true)
                      @BeanProperty
                      var addWorkingEnvironments: java.util.List[String],

                      @(ApiModelProperty @field)(value = "List of working environment public ids for which permissions should be removed", required = true)
                      @BeanProperty
                      var removeWorkingEnvironments: java.util.List[String]) {
	/**
	 * Leaves both lists null until the JSON reader fills them through the setters.
	 */
	def this () = this(null, null)

	/**
	 * Both lists are printed with Java's list format, for example [addWorkingEnvironments=[a, b],
	 * removeWorkingEnvironments=[]].
	 */
	override def toString = s"[addWorkingEnvironments=$addWorkingEnvironments, removeWorkingEnvironments=$removeWorkingEnvironments]"
}
