package com.soltevo.oncloud.asup

import com.soltevo.oncloud.rest.system.model.ClientLogRequest
import com.soltevo.oncloud.security.dao.UserDao
import org.slf4j.LoggerFactory
import spray.json.DefaultJsonProtocol

import scala.concurrent.{ExecutionContext, Future}

/**
  * Trait to save client log list to log file with json format.
  */
trait ClientLogsKeeper extends DefaultJsonProtocol {

  import spray.json._

  val userDao: UserDao

  /**
    * Logger that logs client messages
    */
  val clientLogger = LoggerFactory.getLogger("client")

  implicit def ec: ExecutionContext

  /**
    * JSON format for client log entries
    */
  implicit val clientLogEntryFormat = jsonFormat6(ClientLogEntry.apply)

  /**
    * Save client logs to file with json format.
    *
    * @param logRequests client logs
    * @param id          session id
    * @param ip          ip address
    * @return
    */
  def saveClientLogs(logRequests: List[ClientLogRequest], id: String, ip: String): Future[Unit] = {
    // Read before the Future starts, so the current user is looked up on the calling thread rather
    // than inside the task.
    val email = userDao.currentUser.getEmail
    Future {
      val entries = logRequests map {
        case msg => ClientLogEntry(msg.level, msg.time, msg.message, id.toString, email, ip)
      }

      // The whole batch goes out as one JSON array on a single log line; an empty request list
      // logs "[]".
      clientLogger.info(entries.toJson.toString())
    }
  }
}
