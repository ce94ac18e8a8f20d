/*
 * Stores an ASUP configuration as separate key/value entries through a ConfigDao and rebuilds it
 * from them. save writes seven keys, and load reads them back only when the enabled key exists,
 * otherwise returning defaults. The defaults keep any stored site and company but take host name
 * and OS from XHeaderFile and use a fixed schedule and URL.
 */
package com.soltevo.oncloud.asup

import javax.ejb._

import com.soltevo.oncloud.asup.AsupConfiguration.{AsupInterval, AsupSchedule}
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.config.dao.ConfigDao

object AsupConfigurator {
  val ASUP_CONFIG_ENABLED = "asup_enabled"
  val ASUP_CONFIG_SITE = "asup_site"
  val ASUP_CONFIG_COMPANY = "asup_company"
  val ASUP_CONFIG_HOST_NAME = "asup_host_name"
  val ASUP_CONFIG_OS = "asup_os"
  val ASUP_CONFIG_SCHEDULE = "asup_schedule"
  val ASUP_CONFIG_URL = "asup_url"
  val ONCLOUD_ENCRYPTION_KEY = "asup_file_key"
}

@Local
trait AsupConfigurator {

  /**
   * Abstract, so each implementation must supply the DAO before save, load or defaults can run.
   */
  val configDao:ConfigDao

  def save(asupConfig: AsupConfiguration):AsupConfiguration = {
    // Updates the stored entry for the key if present, otherwise creates a new one
    def getConfig(key:String, value:String): Config = {
      // Reusing the existing entry and changing its value in place makes a repeated save update
      // the key instead of adding a second entry for it.
      configDao.valueByKey(key) map{c =>
        c.configValue = value;c} getOrElse Config(key, value)
    }
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_ENABLED, asupConfig.enabled.toString))
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_SITE, asupConfig.site))
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_COMPANY, asupConfig.company))
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_HOST_NAME, asupConfig.hostName))
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_OS, asupConfig.os))
    // The schedule is saved as JSON, and load reads it back with AsupSchedule.parse, so the two
    // formats must stay in step.
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_SCHEDULE, asupConfig.schedule.asJson))
    configDao.save(getConfig(AsupConfigurator.ASUP_CONFIG_URL, asupConfig.url))
    asupConfig
  }

  def load():AsupConfiguration = {
    // Only the enabled key decides whether stored values are used.
    if(configDao.keyExists(AsupConfigurator.ASUP_CONFIG_ENABLED)){
      AsupConfiguration(
        enabled = configDao.booleanValue(AsupConfigurator.ASUP_CONFIG_ENABLED),
        site = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_SITE),
        company = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_COMPANY),
        hostName = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_HOST_NAME),
        os = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_OS),
        schedule = AsupSchedule.parse(configDao.stringValue(AsupConfigurator.ASUP_CONFIG_SCHEDULE)),
        url = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_URL))
    }else{
      defaults()
    }
  }

  def defaults(): AsupConfiguration ={
    AsupConfiguration(
      enabled = true,
      site = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_SITE),
      company = configDao.stringValue(AsupConfigurator.ASUP_CONFIG_COMPANY),
      hostName = XHeaderFile.hostName,
      os = XHeaderFile.osVersion,
      schedule = AsupSchedule(1, 2, AsupInterval(7, "DAYS")),
      url = "https://asup.vendor.example/asupprod/post/1.0/postAsup"
    )
  }
}
