/*
 * Marker with no values for parameters, methods or fields, kept at runtime so reflection can read
 * it.
 */
package com.soltevo.oncloud.rs.common.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionParam {

}
