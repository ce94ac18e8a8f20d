package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Frequencies.Frequency
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LifRoles.LifRole
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LifStatuses.LifStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.NfsStatuses.NfsStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SvmTypes.SvmType
import spray.httpx.SprayJsonSupport
import spray.json.{DefaultJsonProtocol, JsString, JsValue, RootJsonFormat}

/**
  * This object contains the ZAPI messages, their JSON marshallers and unmarshallers.
  */
object Messages {

  trait ZapiRequest extends AuditableMessage

  /**
   * Import JsonProtocol._ to bring these formats into implicit scope; SprayJsonSupport turns them
   * into spray marshallers for request and response entities.
   */
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {



    /**
     * Each format below writes a value as its toString and reads it back by exact, case-sensitive
     * string match. A round trip only works while toString yields one of the strings matched in
     * read.
     */
    implicit object SvmTypeFormat extends RootJsonFormat[SvmType] {
      def write(obj: SvmType) = JsString(obj.toString)

      /**
       * Any other string, or any non-string JSON value, throws IllegalArgumentException rather
       * than returning a default.
       */
      def read(json: JsValue): SvmType = json match {
        case JsString("admin") => SvmTypes.admin
        case JsString("node") => SvmTypes.node
        case JsString("cluster") => SvmTypes.cluster
        case JsString("data") => SvmTypes.data
        case JsString("system") => SvmTypes.system
        case _ => throw new IllegalArgumentException("Invalid value in SvmType: " + json)
      }
    }

    implicit object LifRoleFormat extends RootJsonFormat[LifRole] {
      def write(obj: LifRole) = JsString(obj.toString)

      def read(json: JsValue): LifRole = json match {
        case JsString("undef") => LifRoles.undef
        case JsString("data") => LifRoles.data
        case JsString("node_mgmt") => LifRoles.node_mgmt
        case JsString("cluster_mgmt") => LifRoles.cluster_mgmt
        case JsString("cluster") => LifRoles.cluster
        case JsString("intercluster") => LifRoles.intercluster
        case _ => throw new IllegalArgumentException("Invalid value in LifRole: " + json)
      }
    }

    implicit object SvmStateFormat extends RootJsonFormat[SvmStates.SvmState] {
      def write(obj: SvmStates.SvmState) = JsString(obj.toString)

      def read(json: JsValue): SvmStates.SvmState = json match {
        case JsString("running") => SvmStates.running
        case JsString("stopped") => SvmStates.stopped
        case JsString("starting") => SvmStates.starting
        case JsString("stopping") => SvmStates.stopping
        case JsString("deleting") => SvmStates.deleting
        case JsString("initializing") => SvmStates.initializing
        case JsString("undefined") => SvmStates.undefined
        // An empty string is read as undefined, the same as "undefined", instead of failing.
        case JsString("") => SvmStates.undefined
        case _ => throw new IllegalArgumentException("Invalid value in SvmState: " + json)
      }
    }

    implicit object ProtocolFormat extends RootJsonFormat[Protocols.Protocol] {
      def write(obj: Protocols.Protocol) = JsString(obj.toString)

      def read(json: JsValue): Protocols.Protocol = json match {
        case JsString("nfs") => Protocols.nfs
        case JsString("cifs") => Protocols.cifs
        case JsString("fcp") => Protocols.fcp
        case JsString("iscsi") => Protocols.iscsi
        case JsString("ndmp") => Protocols.ndmp
        case JsString("cdmi") => Protocols.cdmi
        case _ => throw new IllegalArgumentException("Invalid value in Protocol: " + json)
      }
    }

    implicit object LifStatusFormat extends RootJsonFormat[LifStatus] {
      def write(obj: LifStatus) = JsString(obj.toString)

      def read(json: JsValue): LifStatus = json match {
        case JsString("up") => LifStatuses.up
        case JsString("down") => LifStatuses.down
        case JsString("unknown") => LifStatuses.unknown
        case _ => throw new IllegalArgumentException("Invalid value in LifRole: " + json)
      }
    }

    /**
     * Unlike the other enum formats, this one is open-ended for strings.
     */
    implicit object FrequencyFormat extends RootJsonFormat[Frequency] {
      def write(obj: Frequency) = JsString(obj.toString)

      def read(json: JsValue): Frequency = json match {
        case JsString("hourly") => Frequencies.hourly
        case JsString("daily") => Frequencies.daily
        case JsString("weekly") => Frequencies.weekly
        case JsString("monthly") => Frequencies.monthly
        case JsString("yearly") => Frequencies.yearly
        // Any other string becomes other(x), so this read never rejects a string value; only
        // non-string JSON reaches the throw below. This case must stay after the named ones or it
        // would capture "hourly" and the rest.
        case JsString(x) => Frequencies.other(x)
        case _ => throw new IllegalArgumentException("Invalid value in Frequency: " + json)
      }
    }

    /**
     * Two spellings exist for each state so either form in a response is accepted.
     */
    implicit object NfsStatusFormat extends RootJsonFormat[NfsStatus] {
      def write(obj: NfsStatus) = JsString(obj.toString)

      /**
       * Accepts both the boolean-style strings and the enabled/disabled names. Write emits
       * toString, so a value read from "true" is not written back as "true". A JSON boolean (not a
       * string) is rejected.
       */
      def read(json: JsValue): NfsStatus = json match {
        case JsString("true") => NfsStatuses.enabled
        case JsString("false") => NfsStatuses.disabled
        case JsString("enabled") => NfsStatuses.enabled
        case JsString("disabled") => NfsStatuses.disabled
        case _ => throw new IllegalArgumentException("Invalid value in NfsStatus: " + json)
      }
    }

    implicit object AuthMethodFormat extends RootJsonFormat[AuthMethods.AuthMethod] {
      def write(obj: AuthMethods.AuthMethod) = JsString(obj.toString)

      def read(json: JsValue): AuthMethods.AuthMethod = json match {
        case JsString("community") => AuthMethods.community
        case JsString("password") => AuthMethods.password
        case JsString("publickey") => AuthMethods.publickey
        case JsString("domain") => AuthMethods.domain
        case JsString("nsswitch") => AuthMethods.nsswitch
        case JsString("usm") => AuthMethods.usm
        case _ => throw new IllegalArgumentException("Invalid value in AuthMethod: " + json)
      }
    }

    implicit object VolumeStateFormat extends RootJsonFormat[VolumeStates.VolumeState] {
      def write(obj: VolumeStates.VolumeState) = JsString(obj.toString)

      def read(json: JsValue): VolumeStates.VolumeState = json match {
        case JsString("online") => VolumeStates.online
        case JsString("restricted") => VolumeStates.restricted
        case JsString("offline") => VolumeStates.offline
        case JsString("mixed") => VolumeStates.mixed
        // The empty string maps to undefined rather than throwing; keep this in step with
        // "undefined" below.
        case JsString("") => VolumeStates.undefined
        case JsString("undefined") => VolumeStates.undefined
        case _ => throw new IllegalArgumentException("Invalid value in VolumeStates: " + json)
      }
    }

    implicit object ApplicationFormat extends RootJsonFormat[Applications.Application] {
      def write(obj: Applications.Application) = JsString(obj.toString)

      def read(json: JsValue): Applications.Application = json match {
        case JsString("console") => Applications.console
        case JsString("http") => Applications.http
        case JsString("ontapi") => Applications.ontapi
        case JsString("snmp") => Applications.snmp
        case JsString("sp") => Applications.sp
        case JsString("ssh") => Applications.ssh
        // Backticks are needed because the member name contains a hyphen.
        case JsString("service-processor") => Applications.`service-processor`
        case _ => throw new IllegalArgumentException("Invalid value in Application: " + json)
      }
    }

    /**
     * The units come from Capacity.capacityUnits, imported inside the object so the cases can name
     * them directly.
     */
    implicit object CapacityUnitFormat extends RootJsonFormat[Capacity.capacityUnits.CapacityUnit] {

      import Capacity.capacityUnits._

      def write(obj: CapacityUnit) = JsString(obj.toString)

      /**
       * Singular, plural and abbreviated spellings all map to one unit. Matching is
       * case-sensitive, so "mb" or "Gigabytes" throws. Write emits toString, which read must also
       * accept for a round trip to hold.
       */
      def read(json: JsValue): CapacityUnit = json match {
        case JsString("megabyte") => MB
        case JsString("megabytes") => MB
        case JsString("MB") => MB
        case JsString("gigabyte") => GB
        case JsString("gigabytes") => GB
        case JsString("GB") => GB
        case JsString("byte") => Byte
        case JsString("bytes") => Byte
        case JsString("Byte") => Byte
        case JsString("kilobyte") => KB
        case JsString("kilobytes") => KB
        case JsString("KB") => KB
        case JsString("terabyte") => TB
        case JsString("terabytes") => TB
        case JsString("TB") => TB
        case _ => throw new IllegalArgumentException("Invalid value in CapacityUnits: " + json)
      }
    }

    implicit object FirewallPolicyFormat extends RootJsonFormat[FirewallPolicies.FirewallPolicy] {
      def write(obj: FirewallPolicies.FirewallPolicy) = JsString(obj.toString)

      def read(json: JsValue): FirewallPolicies.FirewallPolicy = json match {
        case JsString("mgmt") => FirewallPolicies.mgmt
        case JsString("data") => FirewallPolicies.data
        case JsString("cluster") => FirewallPolicies.cluster
        case JsString("intercluster") => FirewallPolicies.intercluster
        case _ => throw new IllegalArgumentException("Invalid value in FirewallPolicy: " + json)
      }
    }

    /**
     * FindAggregates has no fields, so the object is encoded as this fixed string and read and
     * write must use the same literal.
     */
    implicit object FindAggregatesFormat extends RootJsonFormat[FindAggregates.type] {
      def write(obj: FindAggregates.type) = JsString("FindAggregates")

      def read(json: JsValue): FindAggregates.type = json match {
        case JsString("FindAggregates") => FindAggregates
        case _ => throw new IllegalArgumentException("Invalid value in FindAggregates: " + json)
      }
    }

    implicit object UserApplicationFormat extends RootJsonFormat[UserApplications.UserApplication] {
      def write(obj: UserApplications.UserApplication) = JsString(obj.toString)

      /**
       * Unlike ApplicationFormat, "service-processor" is not accepted here and throws.
       */
      def read(json: JsValue): UserApplications.UserApplication = json match {
        case JsString("console") => UserApplications.console
        case JsString("http") => UserApplications.http
        case JsString("ontapi") => UserApplications.ontapi
        case JsString("snmp") => UserApplications.snmp
        case JsString("sp") => UserApplications.sp
        case JsString("ssh") => UserApplications.ssh

        case _ => throw new IllegalArgumentException("Invalid value in Application: " + json)
      }
    }

    implicit object NameServerSwitchFormat extends RootJsonFormat[NameServerSwitches.NameServerSwitch] {
      def write(obj: NameServerSwitches.NameServerSwitch) = JsString(obj.toString)

      def read(json: JsValue): NameServerSwitches.NameServerSwitch = json match {
        case JsString("nis") => NameServerSwitches.nis
        case JsString("file") => NameServerSwitches.file
        case JsString("ldap") => NameServerSwitches.ldap

        case _ => throw new IllegalArgumentException("Invalid value in NameServerSwitch: " + json)
      }
    }

    implicit object VolumeSecurityStyleFormat extends RootJsonFormat[VolumeSecurityStyles.VolumeSecurityStyle] {
      def write(obj: VolumeSecurityStyles.VolumeSecurityStyle) = JsString(obj.toString)

      def read(json: JsValue): VolumeSecurityStyles.VolumeSecurityStyle = json match {
        case JsString("unix") => VolumeSecurityStyles.unix
        case JsString("ntfs") => VolumeSecurityStyles.ntfs
        case JsString("mixed") => VolumeSecurityStyles.mixed

        case _ => throw new IllegalArgumentException("Invalid value in VolumeSecurityStyle: " + json)
      }
    }

  }

}
