/*
 * Samples the running JVM's host, container, uptime, memory and thread count into an immutable
 * record, and gives it a spray-json format so routes can return it as JSON.
 */
package com.soltevo.oncloud.simplicator.health

import java.lang.management.ManagementFactory
import java.net.InetAddress

import spray.httpx.SprayJsonSupport
import spray.json.DefaultJsonProtocol

case class Health(
  hostName: String,
  env: String,
  name: String,
  uptime: Long,
  heapUsed: Long,
  nonHeapUsed: Long,
  threads: Int) {
  /**
   * Each call reads fresh values, so every new Health() is a new snapshot; env is "JBoss" only
   * when the class path mentions jboss-modules.jar.
   */
  def this() = this(
    InetAddress.getLocalHost.getHostName,
    if (System.getProperty("java.class.path", "").contains("jboss-modules.jar")) "JBoss" else "Standalone",
    ManagementFactory.getRuntimeMXBean.getName,
    ManagementFactory.getRuntimeMXBean.getUptime,
    ManagementFactory.getMemoryMXBean.getHeapMemoryUsage.getUsed,
    ManagementFactory.getMemoryMXBean.getNonHeapMemoryUsage.getUsed,
    ManagementFactory.getThreadMXBean.getThreadCount)
}

object HealthJsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {
  /**
   * Maps all seven constructor fields, by name, to JSON object fields.
   */
  implicit val healthFormat = jsonFormat7(Health)
}
