/*
 * Holds one client log entry's level, time and message as plain strings.
 */
package com.soltevo.oncloud.rest.system.model

case class ClientLogRequest(
  level: String,
  time: String,
  message: String
)
