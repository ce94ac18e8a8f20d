/*
 * Holds settings with an enabled flag, site, company, host, OS, URL and a weekly schedule. A
 * schedule is read from JSON by parse and written back by asJson, both using the same spray-json
 * formats. sendInterval turns the interval into a FiniteDuration, and until gives the wait from a
 * moment to the next matching weekday and hour.
 */
package com.soltevo.oncloud.asup

import spray.json._
import org.joda.time.{DateTime, Interval, LocalTime}

import scala.concurrent.duration._

object AsupConfiguration {

  object AsupSchedule {

    // Default marshallers for Json conversion
    object AsupScheduleProtocol extends DefaultJsonProtocol {
      implicit val asupIntervalFormat = jsonFormat2(AsupInterval.apply)
      implicit val asupScheduleFormat = jsonFormat3(AsupSchedule.apply)
    }

    /**
     * Throws a spray-json exception when the text is malformed or its fields don't fit the case
     * classes.
     */
    def parse(schedule: String) = {
      import AsupScheduleProtocol._
      val json = JsonParser(schedule)
      json.convertTo[AsupSchedule]
    }
  }

  case class AsupInterval (length: Int, unit: String) {

    def toDuration: FiniteDuration = {
      // Unit names match in any letter case; any other unit, such as "week", throws a MatchError.
      val durationUnit = unit.toLowerCase match {
        case "millisecond" | "milliseconds" => MILLISECONDS
        case "second" | "seconds" => SECONDS
        case "minute" | "minutes" => MINUTES
        case "hour" | "hours" => HOURS
        case "day" | "days" => DAYS
      }
      FiniteDuration(length, durationUnit)
    }

    override def toString : String = s"$length $unit"
  }

  case class AsupSchedule (dayOfWeek: Int, hourOfDay: Int, interval: AsupInterval = new AsupInterval(7,"DAYS")) {

    import AsupSchedule.AsupScheduleProtocol._

    def asJson : String = this.toJson.toString

    override def toString : String = {
      // Days run from 1 for Monday to 7 for Sunday; any other value throws a MatchError.
      val d = dayOfWeek match {
        case 1 => "MONDAY"
        case 2 => "TUESDAY"
        case 3 => "WEDNESDAY"
        case 4 => "THURSDAY"
        case 5 => "FRIDAY"
        case 6 => "SATURDAY"
        case 7 => "SUNDAY"
      }
      s"$d at $hourOfDay every $interval"
    }

    def sendInterval: FiniteDuration = interval.toDuration

    def time: LocalTime = new LocalTime(hourOfDay, 0)

    def until(since: DateTime = DateTime.now): FiniteDuration = {
      // This is the schedule's day and hour within the week of since; if that lies before since, a
      // week is added. For example, with since on Wednesday at 10:00 and a schedule of day 1 at
      // hour 9, this Monday's 09:00 has passed, so the wait is 5 days 23 hours.
      val closest = time.toDateTime(since).withDayOfWeek(dayOfWeek)
      val interval = if (closest isBefore since) new Interval(since, closest.plusWeeks(1)) else new Interval(since, closest)
      Duration.create(interval.toDurationMillis, MILLISECONDS)
    }

  }
}

case class AsupConfiguration(enabled : Boolean,
                             site : String,
                             company : String,
                             hostName : String,
                             os : String,
                             schedule : AsupConfiguration.AsupSchedule,
                             url : String)
