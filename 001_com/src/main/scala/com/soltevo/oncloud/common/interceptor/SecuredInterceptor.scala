package com.soltevo.oncloud.common.interceptor

import javax.interceptor.{AroundInvoke, Interceptor, InvocationContext}

import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.rs.common.interceptor.{Secured, PermissionParam}
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authz.annotation.{RequiresPermissions, RequiresRoles}
import org.apache.shiro.authz.permission.{WildcardPermission}
import org.apache.shiro.authz.Permission

import scala.collection.JavaConversions._
import java.lang.annotation.Annotation
import java.lang.reflect.Method
@Interceptor
@Secured
class SecuredInterceptor {

  @AroundInvoke
  def interceptSecurity(context: InvocationContext): Any = {

    val subject = getSubject
    val clazz = context.getTarget.getClass
    val method = context.getMethod
    val parameterValues = context.getParameters

    // Roles are checked first; checkRoles throws on a missing role, so permissions are then never
    // evaluated.
    getAnnotation(clazz, method, classOf[RequiresRoles]).foreach(roles => {
      subject.checkRoles(asJavaCollection(roles.value()))
    })

    getAnnotation(clazz, method, classOf[RequiresPermissions]).foreach(permissions =>
      if (!subject.isPermittedAll(asJavaCollection(permissions.value().map(x => permission(method, x, parameterValues))))) {
        throw new OnCloudAuthorizationException("Subject is not authorized to : " + permissions.value().head)
      }
    )

    context.proceed()
  }

  def getSubject = SecurityUtils.getSubject

  /**
   * Create a permission object from the permission string. When the permission string has an unresolved parameter,
   * resolve the parameter value from the method's arguments.
   *
   * @param m The method that has permission specified
   * @param value Permission String
   * @param parameters The argument values of the method invocation
   * @return The resulting wildcard permission
   */
  def permission(m: Method, value: String, parameters: Array[AnyRef]): Permission = {
    // The greedy match spans the first "{" to the last "}"; e.g. "volume:{id}:read" with argument
    // 42 becomes "volume:42:read".
    val p = "\\{.*\\}".r
    p.findFirstIn(value) match {
      case None => new WildcardPermission(value)
      case Some(parameter) => new WildcardPermission(p.replaceAllIn(value, java.util.regex.Matcher.quoteReplacement(parameterValue(m, parameters))))
    }
  }

  def parameterValue(m: Method, parameterValues: Array[AnyRef]) = {
    // Uses the first parameter annotated with PermissionParam; with none, index is -1 and the
    // array lookup throws.
    val index = m.getParameterAnnotations.indexWhere(_.exists(_.annotationType() == classOf[PermissionParam]))
    parameterValues(index).toString
  }

  /**
   * Helper method to check for an annotation on a method, its declaring class or that class's superclass.
   * The method is checked first, then the class, then the superclass.
   *
   * @param c The Class on which to check for the annotation
   * @param m The Method on which to check for the annotation
   * @param a The expected Annotation
   * @return true if the method, class or superclass has the expected annotation, false otherwise
   */
  def hasAnnotation(c: Class[_], m: Method, a: Class[_ <: Annotation]): Boolean = {
    m.isAnnotationPresent(a) ||
      c.isAnnotationPresent(a) ||
      c.getSuperclass.isAnnotationPresent(a)
  }

  /**
   * True when any one of the listed annotations is present.
   */
  def hasAnnotations(c: Class[_], m: Method, list: List[Class[_ <: Annotation]]): Boolean = {
    list.map(a => hasAnnotation(c, m, a)).exists(_ == true)
  }

  /**
   * Helper method to get an annotation from the method, the class or the class's superclass
   *
   * @param c The Class on which to check for the annotation
   * @param m The Method on which to check for the annotation
   * @param a The expected Annotation
   * @tparam A The type of the expected Annotation
   * @return The first instance of the Annotation found, if any
   */
  def getAnnotation[A <: Annotation](c: Class[_], m: Method, a: Class[A]): Option[A] = {
    // A method annotation wins over the class's, and the class's over the superclass's; values are
    // not merged.
    List(m.getAnnotation(a), c.getAnnotation(a), c.getSuperclass.getAnnotation(a)).find(_ != null)
  }

}
