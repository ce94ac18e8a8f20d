package com.soltevo.oncloud.common

import javax.servlet.{Filter, FilterChain, FilterConfig, ServletRequest, ServletResponse}

import com.wordnik.swagger.config.ConfigFactory

class SwaggerFilter extends Filter {
  var configuration: FilterConfig = null

  override def init(filterConfig: FilterConfig): Unit = {
    configuration = filterConfig
  }

  override def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain): Unit = {
    // Requires init to have run, since configuration starts null. The base path is built from
    // the servlet context path only, so it is the same for every request.
    val contextPathUrl = configuration.getServletContext.getContextPath
    ConfigFactory.config.setBasePath(s"$contextPathUrl/api")
    chain.doFilter(request, response)
  }

  override def destroy(): Unit = {

  }
}
