/*
 * Resolves where the bundled mysqldump, mysql and 7za executables live, using a path relative to
 * the jboss.home.dir system property when it is set, and otherwise ../tools relative to the
 * working directory. Each resolved path is logged at debug level through the logger that the
 * implementer supplies. The trait also reads the MySQL password and the JBoss temp and log
 * directories, which fall back to target/ paths.
 */
package com.soltevo.oncloud.simplicator.common

import java.io.File

import org.slf4j.Logger

trait CloudManagerProperties {

  val logger: Logger

  def mysqldumpExe: File = {
    logExePath("mysqldump", jbossHomeDir match {
      case Some(jbossDir) => new File(s"$jbossDir/../mysql/bin/mysqldump.exe")
      case None => new File("../tools/mysql/bin/mysqldump.exe")
    })
  }

  def mysqlExe: File = {
    logExePath("mysql", jbossHomeDir match {
      case Some(jbossDir) => new File(s"$jbossDir/../mysql/bin/mysql.exe")
      case None => new File("../tools/mysql/bin/mysql.exe")
    })
  }

  def logExePath(toolName: String, file: File): File = {
    logger.debug(s"Using $toolName from ${file.getAbsolutePath}")
    file
  }

  /**
   * Throws a RuntimeException when the property is absent, so callers get a result only when it is
   * set.
   */
  def mySqlPassword = Option(System.getProperties.get("mysql.password")).getOrElse(throw new RuntimeException("Could not retrieve the database password"))

  def sevenZipExe: File = {
    logExePath("7z", jbossHomeDir match {
      case Some(jbossDir) => new File(s"$jbossDir/../bin/7za.exe")
      case None => new File("../tools/bin/7za.exe")
    })
  }

  def jbossHomeDir = Option(System.getProperties.get("jboss.home.dir"))

  def tempDirectory = new File(System.getProperty("jboss.server.temp.dir", "target/tmp"))

  def logDirectory = new File(System.getProperty("jboss.server.log.dir", "target/log"))

  /**
   * The deployments directory sits beside the log directory, so for example target/log gives
   * target/deployments.
   */
  def deployDirectory = new File(logDirectory.getParentFile, "deployments")

}
