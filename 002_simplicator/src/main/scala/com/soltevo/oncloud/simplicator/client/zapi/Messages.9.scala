package com.soltevo.oncloud.simplicator.client.zapi

import spray.httpx.SprayJsonSupport
import spray.json.DefaultJsonProtocol

object Messages {

  /**
   * Importing this brings spray-json default formats and HTTP (un)marshalling into scope.
   */
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {

  }
}
