package com.soltevo.oncloud.simplicator.client.aws

/**
 * Holds no members; importing this and the zapi Messages together needs a rename.
 */
object Messages {

}
