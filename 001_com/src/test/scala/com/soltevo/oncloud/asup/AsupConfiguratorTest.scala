/*
 * Tests how AsupConfigurator builds its configuration from a few config rows, and how an
 * AsupSchedule counts the time until its next send. The configurator reads through a ConfigDao
 * that serves only the rows given.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.asup.AsupConfiguration.{AsupInterval, AsupSchedule}
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.config.dao.ConfigDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

/**
 * The ASUP configuration read from the config rows, and when the schedule sends next.
 */
class AsupConfiguratorTest {

  /**
   * valueByKey returns None for any key not among the rows, so every unset option falls back to
   * its default.
   */
  def configurator(rows: (String, String)*): AsupConfigurator = new AsupConfigurator {
    val configDao = new ConfigDao {
      override def valueByKey(key: String): Option[Config] = rows.toMap.get(key).map(Config(key, _))
    }
  }

  @Test
  def withoutStoredConfigurationTheDefaultsSendWeeklyOnMondayAtTwo(): Unit = {
    val config = configurator("asup_site" -> "lab", "asup_company" -> "acme").load()
    assertTrue(config.enabled)
    assertEquals(("lab", "acme"), (config.site, config.company))
    assertEquals(AsupSchedule(1, 2, AsupInterval(7, "DAYS")), config.schedule)
    assertEquals("https://asup.vendor.example/asupprod/post/1.0/postAsup", config.url)
  }

  @Test
  def nextSendIsTheComingDayAndHourWithinAWeek(): Unit = {
    val wednesdayTen = new DateTime(2026, 12, 16, 10, 0)
    // Day numbers follow ISO, with 1 for Monday. From Wednesday at ten, hour 11 on day 3 is one
    // hour ahead, and hour 9 on Monday is four days and twenty-three hours ahead. Hour 9 on day 3
    // has already passed, so it is a week less an hour away.
    assertEquals(1.hour, AsupSchedule(3, 11).until(wednesdayTen))
    assertEquals(4.days + 23.hours, AsupSchedule(1, 9).until(wednesdayTen))
    assertEquals(6.days + 23.hours, AsupSchedule(3, 9).until(wednesdayTen))
  }
}
