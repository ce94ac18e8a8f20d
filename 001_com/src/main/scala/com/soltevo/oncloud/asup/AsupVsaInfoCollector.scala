/*
 * Produces a pretty-printed JSON array of details for every available VSA working environment, or
 * None if there are none. The facade's response for each environment is serialized with the
 * Jackson context for VsaResponse, then re-parsed by spray-json only to indent it.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.facade.VsaFacade
import com.soltevo.oncloud.rest.common.JacksonContextResolver
import com.soltevo.oncloud.rest.vsa.VsaResponse
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.slf4j.Logger
import spray.json._

import scala.concurrent.{ExecutionContext, Future}

trait AsupVsaInfoCollector {
  val vsaFacade: VsaFacade
  val workingEnvironmentDao: WorkingEnvironmentDao
  val logger: Logger

  def vsaInfo()(implicit ec: ExecutionContext): Future[Option[String]] = {
    def vsaInformation(vsaWorkingEnvironment: VsaWorkingEnvironment)(implicit ec: ExecutionContext): Future[String] = {
      val vsaId = vsaWorkingEnvironment.storage().getPublicId
      vsaFacade.vsa(vsaId).map { vsaResponse =>
        val vsa: String = new JacksonContextResolver().getContext(classOf[VsaResponse]).writer().writeValueAsString(vsaResponse)
        vsa.parseJson.prettyPrint
      }
    }

    // Being lazy, the DAO query runs at the isEmpty check, synchronously on the caller's thread.
    lazy val vsaEnvironments = workingEnvironmentDao.allAvailableVsa()
    if (vsaEnvironments.isEmpty) {
      Future(None)
    } else {
      logger.info(s"collecting Cloud ONTAP information for ${vsaEnvironments.map(_.name).mkString(", ")}")
      // One failed fetch fails the whole result; two environments A and B give "[A,B]" in DAO
      // order.
      Future.sequence(vsaEnvironments.map(vsaInformation)).map(_.mkString(",")).map(info => Some(s"[$info]"))
    }
  }

}
