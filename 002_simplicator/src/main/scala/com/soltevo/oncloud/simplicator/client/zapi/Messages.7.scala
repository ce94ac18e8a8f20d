// Small enumerations of LIF status, firewall policy, protocol, application, authentication,
// SVM type and state, aggregate state, NFS status and volume state.
package com.soltevo.oncloud.simplicator.client.zapi
import spray.httpx.SprayJsonSupport
import spray.json.DefaultJsonProtocol
/**
 * The case objects have lowercase names, so a bare `up` in a pattern binds a new variable and
 * matches anything. Write `LifStatuses.up` or put it in backticks.
 */
object Messages {
object LifStatuses {
/**
 * Each trait is sealed, so a match on it is checked for missing cases against the objects listed
 * here.
 */
sealed trait LifStatus
case object up extends LifStatus
case object down extends LifStatus
case object unknown extends LifStatus
}
object FirewallPolicies {
sealed trait FirewallPolicy
case object mgmt extends FirewallPolicy
case object data extends FirewallPolicy
case object cluster extends FirewallPolicy
case object intercluster extends FirewallPolicy
}
object Protocols {
sealed trait Protocol
case object nfs extends Protocol
case object cifs extends Protocol
case object fcp extends Protocol
case object iscsi extends Protocol
case object ndmp extends Protocol
case object cdmi extends Protocol
}
object UserApplications {
sealed trait UserApplication
case object console extends UserApplication
case object http extends UserApplication
case object ontapi extends UserApplication
case object snmp extends UserApplication
case object sp extends UserApplication
case object ssh extends UserApplication
}
object AuthMethods {
sealed trait AuthMethod
case object community extends AuthMethod
case object password extends AuthMethod
case object publickey extends AuthMethod
case object domain extends AuthMethod
case object nsswitch extends AuthMethod
case object usm extends AuthMethod
}
object SvmTypes {
sealed trait SvmType
case object admin extends SvmType
case object node extends SvmType
/**
 * `cluster` and `data` are also names in FirewallPolicies. Importing both objects' members makes
 * these names ambiguous.
 */
case object cluster extends SvmType
case object data extends SvmType
case object system extends SvmType
}
object SvmStates {
sealed trait SvmState
case object running extends SvmState
case object stopped extends SvmState
case object starting extends SvmState
case object stopping extends SvmState
case object deleting extends SvmState
case object undefined extends SvmState
case object initializing extends SvmState
}
object AggregateStates {
sealed trait AggregateState
case object online extends AggregateState
case object offline extends AggregateState
}
/**
 * Same members as UserApplications, plus `service-processor`.
 */
object Applications {
sealed trait Application
case object console extends Application
case object http extends Application
case object ontapi extends Application
case object snmp extends Application
case object sp extends Application
case object ssh extends Application
/**
 * Backticks are needed because of the hyphen. The object's toString is "service-processor".
 */
case object `service-processor` extends Application
}
object NfsStatuses {
sealed trait NfsStatus
case object enabled extends NfsStatus
case object disabled extends NfsStatus
}
object VolumeStates {
sealed trait VolumeState
case object online extends VolumeState
case object restricted extends VolumeState
case object offline extends VolumeState
case object mixed extends VolumeState
case object undefined extends VolumeState
}
object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
}
}
