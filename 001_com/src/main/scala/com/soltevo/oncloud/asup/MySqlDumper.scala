/*
 * Provides a mixin that writes an SQL dump of the oncloud database by running the configured
 * mysqldump executable as root, using the password from the mixed-in properties. The dump runs on
 * the caller's execution context, and the implementing class supplies the logger.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.simplicator.common.CloudManagerProperties
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.sys.process._

trait MySqlDumper extends CloudManagerProperties {

  val logger: Logger

  // Runs mysqldump into backup.sql inside targetDir; stderr output is collected for the failure message
  def dumpTo(targetDir: File)(implicit ec: ExecutionContext): Future[File] = {
    val err = new StringBuilder
    val procLogger = ProcessLogger(e => err.append(e))
    Future {
      val dumpFile = new File(targetDir, "backup.sql")
      logger.info(s"Creating DB dump file to ${dumpFile.getAbsolutePath}")
      // The #> operator overwrites dumpFile with stdout, and !! throws on a non-zero exit, which
      // fails the Future and triggers recoverWith.
      Seq(mysqldumpExe.getPath, "--databases", "oncloud", "--skip-comments", "--add-drop-database", "-uroot", s"-p${mySqlPassword}") #> dumpFile !! procLogger
      dumpFile
    }.recoverWith {
      case e =>
        logger.error(s"failed to create DB dump file ${e.getMessage} ${err.toString()}")
        Future.failed(new RuntimeException(err.toString(), e))
    }
  }
}
