/*
 * Exposes FAS connection operations as a stateless EJB. Each public method builds a fresh
 * FasConnectionFacade and returns that facade's result. The new facade picks up the
 * container-injected fields below as implicit constructor arguments, together with the caller's
 * implicit requestId. Because every call gets its own facade, nothing from one request carries
 * over to the next.
 */
package com.soltevo.oncloud.facade

import javax.ejb.{ EJB, Stateless }

import com.soltevo.oncloud.akka.{ ActorService, AwsClientService, NexusClientService, ZapiClientService }
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.fasconnection.model.{ FasConnectionRequest, FasConnectionResponse, UpdateFasConnectionRequest }
import com.soltevo.oncloud.rest.zapi.ClusterPhysicalPort
import com.soltevo.oncloud.simplicator.audit.AuditService.RequestId

import scala.concurrent.Future

@Stateless
class StatelessFasConnectionFacade {

  /**
   * Each injected field stays null until the container fills it in. The FasConnectionFacade
   * constructor reads actorService.actorSystem straight away, so these methods only work on an
   * injected instance.
   */
  @EJB
  implicit var actorService: ActorService = null

  @EJB
  implicit var fasConnectionDao: FasConnectionDao = null

  @EJB
  implicit var zapiClientService: ZapiClientService = null

  @EJB
  implicit var auditGroupFacade: AuditGroupFacade = null

  @EJB
  implicit var awsClientService: AwsClientService = null

  @EJB
  implicit var nexusClientService: NexusClientService = null

  /**
   * The new facade takes this bean's implicit fields and requestId without them being passed
   * explicitly.
   */
  def create(fasConnectionRequest: FasConnectionRequest)(implicit requestId: RequestId): Future[FasConnectionResponse] = {
    new FasConnectionFacade().create(fasConnectionRequest)
  }

  def fasConnections()(implicit requestId: RequestId): Future[Seq[FasConnectionResponse]] = {
    new FasConnectionFacade().fasConnections
  }

  def fasConnectionByPublicId(connPublicId: String)(implicit requestId: RequestId): Future[FasConnectionResponse] = {
    new FasConnectionFacade().fasConnection(connPublicId)
  }

  def update(publicId: String, updateFasConnectionRequest: UpdateFasConnectionRequest)(implicit requestId: RequestId): Future[FasConnectionResponse] = {
    new FasConnectionFacade().update(publicId, updateFasConnectionRequest)
  }

  def delete(connPublicId: String)(implicit requestId: RequestId): Unit = {
    new FasConnectionFacade().delete(connPublicId)
  }

  /**
   * Delegates to verifyExistFasConnectionResources, checking the stored connection with this id
   * against the update request.
   */
  def verifyExistFasConnection(fasConnectionPublicId: String, updateFasConnectionRequest: UpdateFasConnectionRequest)(implicit requestId: RequestId): Future[FasConnectionResponse] = {
    new FasConnectionFacade().verifyExistFasConnectionResources(fasConnectionPublicId, updateFasConnectionRequest)
  }

  def verifyNewFasConnectionRequest(fasConnectionRequest: FasConnectionRequest)(implicit requestId: RequestId): Future[FasConnectionResponse] = {
    // The request is first converted with FasConnectionRequest.asFasConnectionEntity, and the
    // resulting entity goes to retrieveFasInformationAndBuildResponse.
    new FasConnectionFacade().retrieveFasInformationAndBuildResponse(FasConnectionRequest.asFasConnectionEntity(fasConnectionRequest))

  }

  /**
   * The cluster address and credentials come from the caller on each call and are passed through
   * unchanged.
   */
  def physicalPortsByFasConnectionIdRequest(fasConnectionId: String, clusterAddress: String, clusterUsername: String, clusterPassword: String)(implicit requestId: RequestId): Future[Seq[ClusterPhysicalPort]] = {
    new FasConnectionFacade().physicalPortsByFasConnectionId(fasConnectionId, clusterAddress, clusterUsername, clusterPassword)
  }

}
