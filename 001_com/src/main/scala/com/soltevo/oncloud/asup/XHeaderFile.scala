/*
 * Builds the X-Netapp-asup header set for a support message. httpHeaders mixes fixed values with
 * the about() version, the configDao system id, the local host name, the current time and a
 * subject chosen by the implicit userTrigger flag. fileHeaders adds site, company, build number
 * and OS version to that set. headersString renders the combined map as "key: value" lines under a
 * "# Message header" title.
 */
package com.soltevo.oncloud.asup

import java.net.InetAddress

import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.rest.ConfigResource.About
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

trait XHeaderFile {

  val configDao: ConfigDao

  def about(): About

  def httpHeaders()(implicit userTrigger: Boolean): Map[String, String] = {
    val aboutInfo = about()
    Map(
      "X-Netapp-asup-version" -> "3",
      "X-Netapp-asup-from" -> "asup-sender@mail.example",
      "X-Netapp-asup-sequence" -> "1",
      "X-Netapp-asup-model-name" -> "CloudManager",
      "X-Netapp-asup-hostname" -> XHeaderFile.hostName,
      "X-Netapp-asup-os-version" -> aboutInfo.version,
      "X-Netapp-asup-system-id" -> configDao.systemId,
      "X-Netapp-asup-subject" -> triggerBy(userTrigger),
      "X-Netapp-asup-generated-on" -> DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss Z YYYY").print(DateTime.now()),
      "X-NetApp-asup-serial-num" -> ""
    )
  }

  private def triggerBy(user: Boolean) = {
    // In the subject, %1$s is replaced by the host name; true selects USER_TRIGGERED and false
    // selects WEEKLY.
    if (user) "OnCommand Cloud Manager Notification from %1$s (USER_TRIGGERED) INFO".format(XHeaderFile.hostName)
    else "OnCommand Cloud Manager Notification from %1$s (WEEKLY) INFO".format(XHeaderFile.hostName)
  }

  def fileHeaders()(implicit userTrigger: Boolean): Map[String, String] = {
    val aboutInfo: About = about()
    // With ++, right-hand values win on any shared key, but none of these four keys appear in
    // httpHeaders.
    httpHeaders() ++ Map(
      "X-Netapp-asup-product-site" -> configDao.site,
      "X-Netapp-asup-product-company" -> configDao.company,
      "X-Netapp-asup-product-build-no" -> aboutInfo.build,
      "X-Netapp-asup-instance-os-version" -> XHeaderFile.osVersion
    )
  }

  def headersString()(implicit userTrigger: Boolean): String =
    "# Message header\n" + fileHeaders().map(e => s"${e._1}: ${e._2}").mkString("\n")

}

object XHeaderFile {
  /**
   * The host name is looked up again on every call; nothing is cached.
   */
  def hostName: String = InetAddress.getLocalHost.getHostName

  /**
   * System.getProperty returns null when oncloud.system.os is not set.
   */
  def osVersion: String = System.getProperty("oncloud.system.os")

}
