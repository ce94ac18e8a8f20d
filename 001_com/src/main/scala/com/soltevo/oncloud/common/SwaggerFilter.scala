package com.soltevo.oncloud.common

import java.net.URL
import javax.servlet.{Filter, FilterChain, FilterConfig, ServletRequest, ServletResponse}

import com.wordnik.swagger.config.ConfigFactory

class SwaggerFilter extends Filter {
  var configuration: FilterConfig = null

  override def init(filterConfig: FilterConfig): Unit = {
    configuration = filterConfig
  }

  override def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain): Unit = {
    // Requires init to have run, since configuration starts null. The base path is rebuilt on
    // every request from that request's scheme, host and port.
    val contextPathUrl = new URL(request.getScheme, request.getServerName, request.getServerPort, configuration.getServletContext.getContextPath).toExternalForm
    ConfigFactory.config.setBasePath(s"$contextPathUrl/api")
    chain.doFilter(request, response)
  }

  override def destroy(): Unit = {

  }
}
