package com.soltevo.oncloud.asup

/**
  * Case class for storing client log entry.
  *
  * @param level     log level, INFO, ERROR, etc.
  * @param time      log time, from client side
  * @param message   log message
  * @param sessionId session id, tracing user's operation
  * @param username  username
  * @param ip        source ip address
  */
case class ClientLogEntry(level: String,
                          time: String,
                          message: String,
                          sessionId: String,
                          username: String,
                          ip: String)
