/*
 * Exposes FAS working environment operations as a stateless EJB. The container injects DAOs and
 * services into the implicit fields. Each method builds a fresh FasWorkingEnvironmentFacadeImpl,
 * whose implicit constructor picks up those fields together with the caller's implicit request id.
 * Because every call gets its own facade, each request has its own logger and its own ZAPI, AWS
 * and Nexus client objects.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.akka.{ActorService, NexusClientService}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.consumer.dao.ConsumerDao
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import javax.ejb.Stateless
import javax.ejb.EJB

import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.nps.dao.VsaDao
import com.soltevo.oncloud.rest.workingenvironment.fas.model.{FasInformationResponse, FasWorkingEnvironmentRequest, FasWorkingEnvironmentResponse}
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao

import scala.concurrent.Future

@Stateless
class StatelessFasWorkingEnvironmentFacade {

  /**
   * The fields stay null until the container injects them; they are read as implicit arguments
   * each time a facade is built, so injection must happen before any method runs.
   */
  @EJB
  implicit var userDao: UserDao = _

  @EJB
  implicit var configDao: ConfigDao = _

  @EJB
  implicit var actorService: ActorService = _

  @EJB
  implicit var consumerDao: ConsumerDao = _

  @EJB
  implicit var fasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao = _

  @EJB
  implicit var nexusClientService: NexusClientService = _

  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = _

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = _

  @EJB
  implicit var workingEnvironmentDao: WorkingEnvironmentDao = _

  @EJB
  implicit var userWorkingEnvironmentDao: UserWorkingEnvironmentDao = _

  @EJB
  implicit var vsaDao: VsaDao = _

  /**
   * The future completes once the connection is verified and the record saved, not when the
   * environment is ready to use.
   */
  def create(fasWorkingEnvironmentRequest: FasWorkingEnvironmentRequest)
            (implicit requestId: RequestId): Future[FasWorkingEnvironmentResponse] = {

    new FasWorkingEnvironmentFacadeImpl()
      .createFasWorkEnvHelper(fasWorkingEnvironmentRequest)
  }

  /**
   * Returns as soon as the deletion starts; the environment's later status shows whether the cloud
   * deletion succeeded.
   */
  def delete(fasWorkingEnvironmentId: String)(implicit requestId: RequestId)
  : FasWorkingEnvironmentResponse = {
    new FasWorkingEnvironmentFacadeImpl()
      .deleteFasWorkEnvHelper(fasWorkingEnvironmentId)
  }

  /**
    * Return FAS working environments, with their capacity and instance count
    * unless only local data is requested.
    *
    * @param consumerPublicId the public id of the consumer to filter by, or null.
    */
  def fasWorkingEnvironments(consumerPublicId: String,
                             localDataOnly: Boolean = false)
                            (implicit requestId: RequestId): Future[Seq[FasWorkingEnvironmentResponse]] = {

    new FasWorkingEnvironmentFacadeImpl()
      .fasWorkingEnvironments(consumerPublicId, localDataOnly)

  }

  /**
    * We will get required information from ONTAP by making ZAPI calls.
    * @param workingEnvironmentPublicId : public id of the working environment
    * @return FasInformationResponse object
    */
  def information(workingEnvironmentPublicId: String)(implicit requestId: RequestId)
  : Future[FasInformationResponse] = {

    new FasWorkingEnvironmentFacadeImpl()
      .fasInformation(workingEnvironmentPublicId)

  }
}
