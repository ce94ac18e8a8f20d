/*
 * Sets the offbox backup URL and then the backup password through zapiClient, both inside one
 * Future on the implicit execution context that the mixing class supplies.
 */
package com.soltevo.oncloud.support

import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{BackupSettingsPasswordRequest, Credentials, ModifyBackupSettingsRequest}
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

trait OffboxBackupConfigurator extends ZapiClient {
  val logger: Logger
  implicit def ec: ExecutionContext

  def configureBackup(credentials: Credentials, ftpUrl: String, ftpPassword: String): Future[Any] = {
    Future {
      logger.info(s"modifying backup url to $ftpUrl")
      // The second argument is the same literal on every call; if either zapi call throws, the
      // Future fails and the later steps do not run.
      zapiClient.modifyBackupUrl(credentials, ModifyBackupSettingsRequest(ftpUrl, "supportftp"))
      logger.info("setting backup password")
      zapiClient.setBackupPassword(credentials, BackupSettingsPasswordRequest(ftpPassword))
      logger.info("DONE setting offbox backup configuration")
    }
  }

}
