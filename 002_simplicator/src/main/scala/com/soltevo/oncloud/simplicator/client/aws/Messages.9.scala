// JSON formats that map the AWS state and status strings to their enum values, plus the AwsRequest trait.
package com.soltevo.oncloud.simplicator.client.aws

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import spray.http.{ContentTypes, HttpEntity, HttpResponse}
import spray.httpx.SprayJsonSupport

object Messages {

  /**
   * Importing JsonProtocol._ brings these formats, the asJson conversion and the
   * DefaultJsonProtocol formats into implicit scope together.
   */
  object JsonProtocol extends spray.json.DefaultJsonProtocol with SprayJsonSupport {
    import scala.language.implicitConversions

    // Marks the response body as JSON so that it can be unmarshalled with spray-json.
    implicit def asJson: HttpResponse => HttpResponse = { response =>
      // The entity bytes are kept and only the content type is replaced with application/json. The
      // spray-json unmarshaller from SprayJsonSupport accepts only that type, so a JSON body sent
      // under another content type would not unmarshal until this conversion is applied. Status
      // and headers are left unchanged.
      response.withEntity(HttpEntity(ContentTypes.`application/json`, response.entity.data))
    }

    /**
     * Every format in this object writes obj.toString. A written value reads back only if that
     * string matches one of the literals accepted in read, so renaming an enum value or a literal
     * on one side breaks the other.
     */
    implicit object VpcStateFormat extends spray.json.RootJsonFormat[VpcStates.VpcState] {
      import VpcStates._
      def write(obj: VpcState): spray.json.JsString = spray.json.JsString(obj.toString())
      /**
       * Matching is exact and case-sensitive on a JsString. Any other JsValue, including JsNull, a
       * number or a differently cased string, throws IllegalArgumentException rather than
       * spray-json's DeserializationException. A caller that catches only DeserializationException
       * will not catch these failures.
       */
      def read(json: spray.json.JsValue): VpcState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case _ => throw new IllegalArgumentException(s"Invalid value in VpcState: $json")
      }
    }
    implicit object VolumeTypeFormat extends spray.json.RootJsonFormat[VolumeTypes.VolumeType] {
      import VolumeTypes._
      def write(obj: VolumeType): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeType = json match {
        case spray.json.JsString("standard") => standard
        case spray.json.JsString("io1") => io1
        case spray.json.JsString("gp2") => gp2
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeType: $json")
      }
    }
    implicit object RouteStateFormat extends spray.json.RootJsonFormat[RouteStates.RouteState] {
      import RouteStates._
      def write(obj: RouteState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): RouteState = json match {
        case spray.json.JsString("blackhole") => blackhole
        case spray.json.JsString("active") => active
        case _ => throw new IllegalArgumentException(s"Invalid value in RouteState: $json")
      }
    }
    implicit object SubnetStateFormat extends spray.json.RootJsonFormat[SubnetStates.SubnetState] {
      import SubnetStates._
      def write(obj: SubnetState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): SubnetState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case _ => throw new IllegalArgumentException(s"Invalid value in SubnetState: $json")
      }
    }
    implicit object VolumeStateFormat extends spray.json.RootJsonFormat[VolumeStates.VolumeState] {
      import VolumeStates._
      def write(obj: VolumeState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeState = json match {
        case spray.json.JsString("creating") => creating
        case spray.json.JsString("available") => available
        // The backticks are needed because the identifier contains a hyphen. The Scala name is
        // spelled the same way as the wire string.
        case spray.json.JsString("in-use") => `in-use`
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case spray.json.JsString("error") => error
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeState: $json")
      }
    }
    implicit object StackStatusFormat extends spray.json.RootJsonFormat[StackStatuses.StackStatus] {
      import StackStatuses._
      def write(obj: StackStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): StackStatus = json match {
        // Stack statuses are upper case with underscores. "create_complete" falls through to the
        // exception.
        case spray.json.JsString("CREATE_IN_PROGRESS") => CREATE_IN_PROGRESS
        case spray.json.JsString("CREATE_FAILED") => CREATE_FAILED
        case spray.json.JsString("CREATE_COMPLETE") => CREATE_COMPLETE
        case spray.json.JsString("DELETE_IN_PROGRESS") => DELETE_IN_PROGRESS
        case spray.json.JsString("DELETE_FAILED") => DELETE_FAILED
        case spray.json.JsString("DELETE_COMPLETE") => DELETE_COMPLETE
        case spray.json.JsString("UPDATE_IN_PROGRESS") => UPDATE_IN_PROGRESS
        case spray.json.JsString("UPDATE_FAILED") => UPDATE_FAILED
        case spray.json.JsString("UPDATE_COMPLETE") => UPDATE_COMPLETE
        case spray.json.JsString("ROLLBACK_IN_PROGRESS") => ROLLBACK_IN_PROGRESS
        case spray.json.JsString("ROLLBACK_FAILED") => ROLLBACK_FAILED
        case spray.json.JsString("ROLLBACK_COMPLETE") => ROLLBACK_COMPLETE
        // The CLEANUP_IN_PROGRESS states are listed separately and are not folded into their base
        // state. Each string maps to the value with the same name.
        case spray.json.JsString("UPDATE_COMPLETE_CLEANUP_IN_PROGRESS") => UPDATE_COMPLETE_CLEANUP_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_IN_PROGRESS") => UPDATE_ROLLBACK_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_FAILED") => UPDATE_ROLLBACK_FAILED
        case spray.json.JsString("UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS") => UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS
        case spray.json.JsString("UPDATE_ROLLBACK_COMPLETE") => UPDATE_ROLLBACK_COMPLETE
        case _ => throw new IllegalArgumentException(s"Invalid value in StackStatus: $json")
      }
    }
    implicit object InstanceStateFormat extends spray.json.RootJsonFormat[InstanceStates.InstanceState] {
      import InstanceStates._
      def write(obj: InstanceState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): InstanceState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("running") => running 
        // "shutting-down" and "terminated" are separate values, so code that waits for termination
        // must match both.
        case spray.json.JsString("shutting-down") => `shutting-down`
        case spray.json.JsString("terminated") => terminated
        case spray.json.JsString("stopping") => stopping
        case spray.json.JsString("stopped") => stopped
        case _ => throw new IllegalArgumentException(s"Invalid value in InstanceState: $json")
      }
    }
    implicit object InstanceStatusFormat extends spray.json.RootJsonFormat[InstanceStatuses.InstanceStatus] {
      import InstanceStatuses._
      def write(obj: InstanceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): InstanceStatus = json match {
        case spray.json.JsString("ok") => ok
        case spray.json.JsString("impaired") => impaired 
        // InstanceStatus is separate from InstanceState. "ok" and "initializing" are read by this
        // format, while InstanceStateFormat rejects them.
        case spray.json.JsString("insufficient-data") => `insufficient-data`
        case spray.json.JsString("not-applicable") => `not-applicable`
        case spray.json.JsString("initializing") => initializing
        case _ => throw new IllegalArgumentException(s"Invalid value in InstanceStatus: $json")
      }
    }
    /**
     * This format accepts only the twelve CREATE, DELETE, UPDATE and ROLLBACK strings. Strings
     * such as "UPDATE_ROLLBACK_COMPLETE", which StackStatusFormat accepts, throw here.
     */
    implicit object ResourceStatusFormat extends spray.json.RootJsonFormat[ResourceStatuses.ResourceStatus] {
      import ResourceStatuses._
      def write(obj: ResourceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ResourceStatus = json match {
        case spray.json.JsString("CREATE_IN_PROGRESS") => CREATE_IN_PROGRESS
        case spray.json.JsString("CREATE_FAILED") => CREATE_FAILED
        case spray.json.JsString("CREATE_COMPLETE") => CREATE_COMPLETE
        case spray.json.JsString("DELETE_IN_PROGRESS") => DELETE_IN_PROGRESS
        case spray.json.JsString("DELETE_FAILED") => DELETE_FAILED
        case spray.json.JsString("DELETE_COMPLETE") => DELETE_COMPLETE
        case spray.json.JsString("UPDATE_IN_PROGRESS") => UPDATE_IN_PROGRESS
        case spray.json.JsString("UPDATE_FAILED") => UPDATE_FAILED
        case spray.json.JsString("UPDATE_COMPLETE") => UPDATE_COMPLETE
        case spray.json.JsString("ROLLBACK_IN_PROGRESS") => ROLLBACK_COMPLETE
        case spray.json.JsString("ROLLBACK_FAILED") => ROLLBACK_FAILED
        case spray.json.JsString("ROLLBACK_COMPLETE") => ROLLBACK_COMPLETE
        case _ => throw new IllegalArgumentException(s"Invalid value in ResourceState: $json")
      }
    }
    implicit object ProductCodeTypeFormat extends spray.json.RootJsonFormat[ProductCodeTypes.ProductCodeType] {
      import ProductCodeTypes._
      def write(obj: ProductCodeType): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ProductCodeType = json match {
        // Only "devpay" and "marketplace" are accepted. Any other product code type throws.
        case spray.json.JsString("devpay") => devpay
        case spray.json.JsString("marketplace") => marketplace
        case _ => throw new IllegalArgumentException(s"Invalid value in ProductCodeType: $json")
      }
    }
    implicit object VpnGatewayStateFormat extends spray.json.RootJsonFormat[VpnGatewayStates.VpnGatewayState] {
      import VpnGatewayStates._
      def write(obj: VpnGatewayState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VpnGatewayState = json match {
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case _ => throw new IllegalArgumentException(s"Invalid value in VpnGatewayState: $json")
      }
    }
    implicit object ConnectionStateFormat extends spray.json.RootJsonFormat[ConnectionStates.ConnectionState] {
      import ConnectionStates._
      def write(obj: ConnectionState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): ConnectionState = json match {
        // All eight connection strings are lower case. "ordering" and "requested" come before
        // "pending" in the list.
        case spray.json.JsString("ordering") => ordering
        case spray.json.JsString("requested") => requested
        case spray.json.JsString("pending") => pending
        case spray.json.JsString("available") => available
        case spray.json.JsString("down") => down
        case spray.json.JsString("deleting") => deleting
        case spray.json.JsString("deleted") => deleted
        case spray.json.JsString("rejected") => rejected
        case _ => throw new IllegalArgumentException(s"Invalid value in ConnectionState: $json")
      }
    }
    implicit object VpcAttachmentStateFormat extends spray.json.RootJsonFormat[VpcAttachmentStates.VpcAttachmentState] {
      import VpcAttachmentStates._
      def write(obj: VpcAttachmentState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VpcAttachmentState = json match {
        // Along with the four attach or detach states, "available" is also accepted here.
        // VolumeAttachmentStateFormat accepts "busy" instead.
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("attached") => attached
        case spray.json.JsString("detaching") => detaching
        case spray.json.JsString("detached") => detached
        case spray.json.JsString("available") => available
        case _ => throw new IllegalArgumentException(s"Invalid value in VpcAttachmentState: $json")
      }
    }
    implicit object VolumeAttachmentStateFormat extends spray.json.RootJsonFormat[VolumeAttachmentStates.VolumeAttachmentState] {
      import VolumeAttachmentStates._
      def write(obj: VolumeAttachmentState): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): VolumeAttachmentState = json match {
        // This covers the same four transition strings as VpcAttachmentStateFormat plus "busy". It
        // does not accept "available".
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("attached") => attached
        case spray.json.JsString("detaching") => detaching
        case spray.json.JsString("detached") => detached
        case spray.json.JsString("busy") => busy
        case _ => throw new IllegalArgumentException(s"Invalid value in VolumeAttachmentState: $json")
      }
    }
    implicit object NetworkInterfaceStatusFormat extends spray.json.RootJsonFormat[NetworkInterfaceStatuses.NetworkInterfaceStatus] {
      import NetworkInterfaceStatuses._
      def write(obj: NetworkInterfaceStatus): spray.json.JsString = spray.json.JsString(obj.toString())
      def read(json: spray.json.JsValue): NetworkInterfaceStatus = json match {
        // Network interface statuses include "attaching" but have no "attached" value. An attached
        // interface reads as `in-use`.
        case spray.json.JsString("available") => available
        case spray.json.JsString("attaching") => attaching
        case spray.json.JsString("in-use") => `in-use`
        case spray.json.JsString("detaching") => detaching
        case _ => throw new IllegalArgumentException(s"Invalid value in NetworkInterfaceStatus: $json")
      }
    }
  }

  /**
   * AWS request messages extend this trait so that they are typed as AuditableMessage.
   */
  trait AwsRequest extends AuditableMessage
}
