/*
 * Holds one process-wide mutable proxy URI. updateProxy clears it on empty or unparsable input,
 * and uri renders only the scheme, host and port.
 */
package com.soltevo.oncloud.simplicator.common

import java.net.URI

object ProxyServerSettings {

  var defaultProxy: Option[URI] = None

  def uri = defaultProxy.map(defaultProxy => s"${defaultProxy.getScheme}://${defaultProxy.getHost}:${defaultProxy.getPort}")

  def updateProxy(url: String): Unit = {
    try {
      defaultProxy = if (url.nonEmpty) Some(new URI(url)) else None
    } catch {
      case _: Throwable => defaultProxy = None
    }
  }

  def reset(): Unit = {
    defaultProxy = None
  }
}
