/*
 * Changes the SVM user's password on a VSA cluster. The stored cluster credentials authenticate
 * the remote request. The stored password is replaced and saved only when that request's future
 * succeeds.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Credentials, ModifySvmPasswordRequest}
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironment}

import scala.concurrent.{ExecutionContext, Future}

trait SetVsaSvmPassword {
  implicit def ec: ExecutionContext

  def workingEnvByVsaPublicId(vsaPublicId: String): WorkingEnvironment

  def zapiClient(): ZapiProtocol

  def saveVsa(vsa: Vsa)

  def setPassword(vsaPublicId: String, newPassword: String): Future[String] = {
    val workingEnvironment = workingEnvByVsaPublicId(vsaPublicId)
    // Throws ClassCastException when the working environment is not a VsaWorkingEnvironment.
    val vsa = workingEnvironment.asInstanceOf[VsaWorkingEnvironment].vsa
    val userName = vsa.clusterCredentials.userName
    CommonValidator.validateSvmUserPassword(userName, newPassword)

    // Authenticates with the password still on record, because the new one is not in effect until
    // the cluster accepts it.
    val zapiCredentials = new Credentials(vsa.clusterAddress, userName, vsa.clusterCredentials.password)
    zapiClient.modifySvmPassword(zapiCredentials,
      new ModifySvmPasswordRequest(workingEnvironment.name, userName, newPassword)).flatMap {
      response =>
        // store the new password only once the cluster has accepted it
        vsa.getClusterCredentials.password = newPassword
        saveVsa(vsa)
        // A successful change yields an empty string. A failed remote call fails the returned
        // future and leaves the stored password unchanged.
        Future.successful("")
    }
  }

}
