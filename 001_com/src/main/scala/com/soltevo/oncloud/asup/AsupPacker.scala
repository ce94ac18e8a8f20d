/*
 * Builds an ASUP support archive: a database dump is packed into a 7z file in a fresh temp
 * directory, and then diagnostic files are written beside it and added to that same archive. The
 * abstract methods supply the dump, the archiving and each data source. asupFile orders the work
 * as backup first, then console logs, then all other parts at once. A failing part is logged and
 * dropped, so it does not fail the archive.
 */
package com.soltevo.oncloud.asup

import java.io.{File, FileOutputStream}

import com.soltevo.oncloud.asup.AsupPacker._
import com.soltevo.oncloud.aws.AwsClient
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils._
import com.soltevo.oncloud.simplicator.using
import org.slf4j.Logger
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import com.soltevo.oncloud.futures.FutureCompanionOps

trait AsupPacker extends AwsClient {

  /**
   * A part is deferred in a thunk so that it can be started again, and it yields None when it has
   * nothing to attach.
   */
  type AsupPart = () => Future[Option[File]]

  val logger: Logger
  val configDao: ConfigDao

  def dumpTo(targetDir: File)(implicit ec: ExecutionContext): Future[File]

  def addToArchive(archiveFile: File, files: File*)(implicit ec: ExecutionContext): Future[File]

  def headersString()(implicit userTrigger: Boolean): String

  def vsaInfo()(implicit ec: ExecutionContext): Future[Option[String]]

  def serverLogs(tmpDir: File)(implicit ec: ExecutionContext): Future[Option[File]]

  def npsInfo()(implicit ec: ExecutionContext): Future[String]

  def vsaConsoleLogs(targetDir: File)(implicit ec: ExecutionContext): Future[Seq[File]]

  /**
   * The key's config entry is removed after every attempt, whether it succeeded or failed, so it
   * does not stay stored beyond the dump.
   */
  def backupDb(includeEncryptionKey: Boolean, tmpDir: File = createTempDir())(implicit ec: ExecutionContext): Future[File] = {
    // the key is stored in the config only for the duration of the dump
    if (includeEncryptionKey) configDao.save(Config(AsupConfigurator.ONCLOUD_ENCRYPTION_KEY, EncryptedStringType.keyString))
    // The name comes from the temp directory, so a directory named "abc" gives "asup-abc.7z".
    val archive = new File(tmpDir, s"asup-${tmpDir.getName}.7z")
    // Both the dump and the archiving sit inside the retried thunk, so another attempt reruns both
    // steps.
    Future.retry(() => dumpTo(tmpDir).flatMap(dumpFile => addToArchive(archive, dumpFile)).andThen {
      case _ => configDao.remove(AsupConfigurator.ONCLOUD_ENCRYPTION_KEY)
    }, 2)
  }

  def asupFile()(implicit ec: ExecutionContext, userTriggered: Boolean): Future[File] = {
    val tmpDir = createTempDir()

    // a failing part is logged and replaced by the default value
    def logAndContinue[T](defaultValue: T): PartialFunction[Throwable, Future[T]] = {
      case e: Throwable =>
        logger.warn(s"Error in ASUP data collection ${e.getMessage}")
        Future.successful(defaultValue)
    }

    def consoleLogs() = {
      val logsDir = new File(tmpDir, "logs")
      logsDir.mkdirs()
      vsaConsoleLogs(logsDir).recoverWith(logAndContinue(Future(Nil)))
    }

    logger.info(s"Start creation of ASUP file")

    val asupContent: Seq[AsupPart] = Seq(
      () => vsaInfo.map {
        // A file is written only when VSA info is present.
        _.map(json => writeStringToFile(new File(tmpDir, VSA_FILE), json))
      },

      () => Future {
        def createHeaderFile() = {
          val headerFile = new File(tmpDir, "X-HEADER-DATA")
          headerFile.createNewFile()
          headerFile
        }

        val headerFile = createHeaderFile()
        using(new FileOutputStream(headerFile)) { outputStream =>
          logger.info(s"writing header file to ${headerFile.getAbsolutePath}")
          outputStream.write(headersString().getBytes())
        }
        Option(headerFile)
      },

      () => awsClient.identityData().map {
        _.flatMap { data =>
          // The JSON is parsed again only to pretty-print it.
          val json = JsonParser(data.toJson.toString).prettyPrint
          Some(writeStringToFile(new File(tmpDir, USER_FILE), json))
        }
      },

      () => serverLogs(tmpDir).map { logsDir =>
        logger.info(s"server logs: $logsDir")
        logsDir
      },

      () => npsInfo.map(json => Some(writeStringToFile(new File(tmpDir, CLUSTER_FILE), json)))
    )

    // This dump leaves out the encryption key, and it creates the archive before the other parts
    // are added to it.
    val db = backupDb(includeEncryptionKey = false, tmpDir)
    db.flatMap { archive =>
      consoleLogs().flatMap { _ =>
        // Each part is started together with the others, and a failure becomes None, which collect
        // then drops. Only the files that were actually produced reach addToArchive.
        val attachedFiles = Future.sequence(asupContent.map(ac => Future.retry(() => ac().recoverWith(logAndContinue(None)), 2)))
          .map(_.collect { case Some(file) => file })
          .flatMap(others => addToArchive(archive, others: _*))
        // The callback only logs, and the same future is returned unchanged.
        attachedFiles.onComplete {
          case Success(_) => logger.info(s"Done creation of ASUP file $archive")
          case Failure(t) => logger.error(s"Failed to create ASUP file ${t.getMessage}")
        }
        attachedFiles
      }
    }
  }
}

/**
 * HEADERS_FILE and SERVER_LOGS have the same values as the names asupFile uses directly for the
 * header file and the logs directory.
 */
object AsupPacker {
  val USER_FILE = "identity-data-occm.json"
  val CLUSTER_FILE = "identity-data-nps-cluster.json"
  val VSA_FILE = "identity-data-cloudontap.json"
  val SERVER_LOGS = "logs"
  val HEADERS_FILE = "X-HEADER-DATA"
}
