/*
 * Provides file helpers rooted in the temp, log and deploy directories inherited from
 * CloudManagerProperties, all three created when the object first loads. Temp files and folders go
 * under the temp directory and log files under the log directory. Each write opens a new stream
 * through using and replaces any earlier content.
 */
package com.soltevo.oncloud.simplicator.common.utils

import java.io.{File, FileOutputStream, IOException, PrintWriter}
import java.util.Date

import com.soltevo.oncloud.simplicator.common.CloudManagerProperties
import com.soltevo.oncloud.simplicator.using
import org.slf4j.LoggerFactory

object FileUtils extends CloudManagerProperties {

  tempDirectory.mkdirs()
  logDirectory.mkdirs()
  deployDirectory.mkdirs()

  override val logger = LoggerFactory.getLogger("FileUtils")

  def createTempFile(prefix: String, suffix: String): File = {
    // A suffix without a leading dot gets one, so "txt" becomes ".txt".
    File.createTempFile(prefix, if(suffix.startsWith(".")) suffix else s".${suffix}", tempDirectory)
  }

  def createTempFile(directory: String, prefix: String, suffix: String): File = {
    // mkdir creates only one level, so directory must name a single folder.
    new File(tempDirectory, directory).mkdir()
    File.createTempFile(prefix, if(suffix.startsWith(".")) suffix else s".${suffix}", new File(tempDirectory, directory))
  }

  def writeStringToTempFile(prefix: String, suffix: String, content: String): File = {
    val file = createTempFile(prefix, suffix)
    writeStringToFile(file, content)
  }

  def recursiveDelete(file: File): Boolean = {
    logger.debug(s"recursiveDelete of file ${file.getAbsolutePath}")
    if (file.isDirectory)
      // The result of the children's deletion is discarded; only the delete below decides the
      // return value.
      file.listFiles.forall(f => recursiveDelete(f))
    file.delete
  }

  def writeStringToFile(file: File, content: String): File = {
    if(!file.exists) {
      new File(file.getParent).mkdirs()
      file.createNewFile()
    }
    using(new FileOutputStream(file)) { outputStream =>
      // getBytes encodes with the platform default charset.
      outputStream.write(content.getBytes)
    }
    file
  }

  @throws(classOf[IOException])
  def createLogFile(filename: String): File = {
    val file = new File(logDirectory, filename)
    // An existing file is returned unchanged, since createNewFile just returns false.
    file.createNewFile()
    file
  }

  /**
   * The default name is the current time in milliseconds.
   */
  def createTempDir(name: String = new Date().getTime.toString): File = {
    val file = new File(tempDirectory, name)
    file.mkdirs()
    file
  }

  def saveConsoleLog(instanceId: String, timeStamp: String, outputVal: String): Unit = {
    // For example, "instance_i1_consoleLog_t.log" for instanceId "i1" and timeStamp "t".
    val file = createLogFile( s"instance_${instanceId}_consoleLog_$timeStamp.log")
    using(new PrintWriter(file)) { output =>
      output.write(outputVal)
    }
  }

}
