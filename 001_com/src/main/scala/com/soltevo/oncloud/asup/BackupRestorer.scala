/*
 * Restores from a backup archive by unpacking it into a fresh temporary directory, loading its
 * backup.sql, running update() and applying any stored encryption key, and returns update()'s
 * count. Implementers supply extract, restore and update; the steps run strictly in sequence, and
 * the directory is deleted on success or failure.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.asup.AsupConfigurator.ONCLOUD_ENCRYPTION_KEY
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

trait BackupRestorer {

  implicit def ec: ExecutionContext

  val userDao: UserDao
  val configDao: ConfigDao
  val logger: Logger

  def extract(archiveFile: File, targetDir: File)(implicit ec: ExecutionContext) : Future[File]

  def restore(backupFile: File)(implicit ec: ExecutionContext) : Future[String]

  def update(): Int;

  def restoreBackup(asupFile: File)(implicit ec: ExecutionContext) : Future[Int] = {
    val tmpDir = FileUtils.createTempDir()
    (for {
      _ <- extract(asupFile, tmpDir)
      // Must wait for extract, since it reads the extracted file; 2 is passed to Future.retry.
      _ <- Future.retry(() => restore(new File(tmpDir, "backup.sql")), 2)
      migrations <- Future(update())
      _ <- saveEncryptionKey
    } yield migrations).andThen { case _ => FileUtils.recursiveDelete(tmpDir) }
  }

  def saveUser(user: User): Future[Option[User]] = {
    Future({
      // A user found by email keeps its own record and takes only the incoming password.
      userDao.userByEmail(user.email).map(u => {
        logger.info(s"Updating password for existing user: ${u.fullName}")
        u.password = user.password
        userDao.save(u)
      }).orElse({
        logger.info(s"Adding current user: ${user.fullName}")
        // Otherwise the user is inserted as new: id reset, fresh public id, AWS keys dropped.
        user.id = 0
        user.publicId = user.generatePublicId
        user.awsAccessKeys = null
        Some(userDao.save(user))
      })
    })
  }

  def saveEncryptionKey: Future[Option[Unit]] = {
    Future({
      // None when no key entry exists; otherwise EncryptedStringType is re-keyed before the entry
      // is deleted.
      configDao.valueByKey(ONCLOUD_ENCRYPTION_KEY).flatMap(config => {
        EncryptedStringType.resetKey(config.configValue)
        configDao.remove(ONCLOUD_ENCRYPTION_KEY)
      })
    })
  }

}
