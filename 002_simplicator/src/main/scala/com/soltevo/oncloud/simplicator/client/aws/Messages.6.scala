package com.soltevo.oncloud.simplicator.client.aws

import spray.httpx.SprayJsonSupport
import spray.json._

/**
 * Several groups reuse the same member names (available, pending, in-use, deleting, deleted, and
 * the CREATE_/DELETE_ names), but each is a separate type. Importing two groups' members into one
 * scope makes those names ambiguous, so qualify them.
 */
object Messages {

  object VolumeStates {

    /**
     * Sealed, so a match on VolumeState gets an exhaustiveness check. Adding a member here makes
     * matches that lack it warn at compile time.
     */
    sealed trait VolumeState

    case object creating extends VolumeState

    case object available extends VolumeState

    /**
     * Backticks let the name carry a hyphen, so the generated toString is exactly "in-use".
     * Renaming it to a plain identifier changes that string.
     */
    case object `in-use` extends VolumeState

    case object deleting extends VolumeState

    case object deleted extends VolumeState

    case object error extends VolumeState

  }

  object VolumeAttachmentStates {

    sealed trait VolumeAttachmentState

    case object attaching extends VolumeAttachmentState

    case object attached extends VolumeAttachmentState

    case object detaching extends VolumeAttachmentState

    case object detached extends VolumeAttachmentState

    case object busy extends VolumeAttachmentState

  }

  object InstanceStates {

    sealed trait InstanceState

    case object pending extends InstanceState

    case object running extends InstanceState

    case object `shutting-down` extends InstanceState

    case object terminated extends InstanceState

    case object stopping extends InstanceState

    case object stopped extends InstanceState

    case object `not-found` extends InstanceState

  }

  object InstanceStatuses {

    sealed trait InstanceStatus

    case object ok extends InstanceStatus

    case object impaired extends InstanceStatus

    case object `insufficient-data` extends InstanceStatus

    case object `not-applicable` extends InstanceStatus

    case object initializing extends InstanceStatus

  }

  object NetworkInterfaceStatuses {

    sealed trait NetworkInterfaceStatus

    case object available extends NetworkInterfaceStatus

    case object attaching extends NetworkInterfaceStatus

    case object `in-use` extends NetworkInterfaceStatus

    case object detaching extends NetworkInterfaceStatus

  }

  object ConnectionStates {

    sealed trait ConnectionState

    case object ordering extends ConnectionState

    case object requested extends ConnectionState

    case object pending extends ConnectionState

    case object available extends ConnectionState

    case object down extends ConnectionState

    case object deleting extends ConnectionState

    case object deleted extends ConnectionState

    case object rejected extends ConnectionState

  }

  object ResourceStatuses {

    sealed trait ResourceStatus

    case object CREATE_IN_PROGRESS extends ResourceStatus

    case object CREATE_FAILED extends ResourceStatus

    case object CREATE_COMPLETE extends ResourceStatus

    case object DELETE_IN_PROGRESS extends ResourceStatus

    case object DELETE_FAILED extends ResourceStatus

    case object DELETE_COMPLETE extends ResourceStatus

    case object UPDATE_IN_PROGRESS extends ResourceStatus

    case object UPDATE_FAILED extends ResourceStatus

    case object UPDATE_COMPLETE extends ResourceStatus

    case object ROLLBACK_IN_PROGRESS extends ResourceStatus

    case object ROLLBACK_FAILED extends ResourceStatus

    case object ROLLBACK_COMPLETE extends ResourceStatus

  }

  /**
   * Kept apart from ResourceStatuses even though the first twelve names match. StackStatus also
   * has the UPDATE_COMPLETE_CLEANUP and UPDATE_ROLLBACK states, so a ResourceStatus value cannot
   * stand in for one.
   */
  object StackStatuses {

    sealed trait StackStatus

    case object CREATE_IN_PROGRESS extends StackStatus

    case object CREATE_FAILED extends StackStatus

    case object CREATE_COMPLETE extends StackStatus

    case object DELETE_IN_PROGRESS extends StackStatus

    case object DELETE_FAILED extends StackStatus

    case object DELETE_COMPLETE extends StackStatus

    case object UPDATE_IN_PROGRESS extends StackStatus

    case object UPDATE_FAILED extends StackStatus

    case object UPDATE_COMPLETE extends StackStatus

    case object ROLLBACK_IN_PROGRESS extends StackStatus

    case object ROLLBACK_FAILED extends StackStatus

    case object ROLLBACK_COMPLETE extends StackStatus

    case object UPDATE_COMPLETE_CLEANUP_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_FAILED extends StackStatus

    case object UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS extends StackStatus

    case object UPDATE_ROLLBACK_COMPLETE extends StackStatus

  }

  object ProductCodeTypes {

    sealed trait ProductCodeType

    case object devpay extends ProductCodeType

    case object marketplace extends ProductCodeType

  }

  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
  }

}
