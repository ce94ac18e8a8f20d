/*
 * Copies the JBoss standalone/log files into the server-logs folder under the given temp directory
 * on a future, and yields that folder. If no JBoss home is set, nothing is copied.
 */
package com.soltevo.oncloud.asup

import com.google.common.io.Files
import com.soltevo.oncloud.simplicator.common.CloudManagerProperties

import java.io.File
import scala.concurrent.{ExecutionContext, Future}

trait ServerLogs extends CloudManagerProperties {

  def serverLogs(tmpDir: File)(implicit ec: ExecutionContext) = Future {
    jbossHomeDir
      .map(dirName => new File(dirName.toString, "standalone/log"))
      .map { jbossLogDir =>
        val logsDir = new File(tmpDir, AsupPacker.SERVER_LOGS)
        // Each file keeps its original name inside the server-logs folder.
        for (logFile <- jbossLogDir.listFiles) {
          Files.copy(logFile, new File(logsDir, logFile.getName))
        }
        logger.info(s"copy server logs from $jbossLogDir to $logsDir")
        logsDir
      }
  }

}
