package com.soltevo.oncloud.simplicator.client.zapi

/**
 * Holds no members and is a separate singleton from the aws Messages.
 */
object Messages {

}
