/*
 * Provides a mixin that restores the database by having the configured mysql client run a source
 * command on a dump file, asynchronously on the caller's execution context. This reverses the
 * output of the dumper.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.simplicator.common.CloudManagerProperties
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.sys.process._

trait MysqlRestorer extends CloudManagerProperties {

  val logger: Logger
  // Sources the backup file through the mysql client; stderr output is collected for the failure message
  def restore(backupFile: File)(implicit ec: ExecutionContext): Future[String] = {
    val err: StringBuilder = new StringBuilder
    Future {
      // If the file is missing, the ResourceNotFoundException is still rewrapped below as a
      // RuntimeException, with an empty message because err was never written.
      if (backupFile.exists()) {
        val procLogger = ProcessLogger(e => err.append(e))
        logger.info(s"Restoring database from ${backupFile.getAbsolutePath})")
        val cmd =
          Seq(mysqlExe.getPath, "-uroot", s"-p${mySqlPassword}", "-e", s"source ${backupFile.getAbsolutePath}")
        // The !! operator returns the client's stdout as the Future's String result, and throws
        // when the exit code is non-zero.
        cmd !! procLogger
      } else {
        logger.error(s"DB backup file ${backupFile.getAbsolutePath} does not exist")
        throw new ResourceNotFoundException(
          s"Could not find archive ${backupFile.getAbsolutePath}")
      }

    }.recoverWith {
      case e =>
        logger.error(s"Failed to restore DB from ${backupFile.getAbsolutePath}: ${e.getMessage}")
        Future.failed(new RuntimeException(err.toString(), e))
    }
  }
}
