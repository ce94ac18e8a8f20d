package com.soltevo.oncloud.simplicator.client.aws

import spray.httpx.SprayJsonSupport
import spray.json._

object Messages {
    /**
     * Importing JsonProtocol._ brings spray-json default formats and marshalling support.
     */
    object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {

    }
}
