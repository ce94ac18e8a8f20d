/*
 * Defines a method-only marker with no values, kept at runtime so code can find it through
 * reflection.
 */
package com.soltevo.oncloud.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeAuthentication {

}
