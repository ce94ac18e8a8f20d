/*
 * Finds a working environment by public id or VPC id, trying the VSA store first and the FAS store
 * second, then runs the caller's function for whichever kind was found. WERetriever wraps a DAO
 * lookup and keeps its result only if it has the requested runtime type. The four lookup vals
 * built from it feed useOneOf, which all three public methods use. A miss in both stores becomes a
 * ResourceNotFoundException, either thrown or as a failed Future.
 */
package com.soltevo.oncloud.workingenvironment

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.newfasworkingenvironment.dao.NewFasWorkingEnvironmentDao
import com.soltevo.oncloud.newfasworkingenvironment.model.NewFasWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import scala.reflect._

trait WorkingEnvExecuterOperation {

  /**
   * Both DAOs are read when the trait's vals are initialized, so an implementation must have them
   * set by then, such as through constructor parameters.
   */
  val workingEnvironmentDao: WorkingEnvironmentDao
  val newFasWorkingEnvironmentDao: NewFasWorkingEnvironmentDao

  // Looks a working environment up and keeps it only when it is of the requested type
  class WERetriever[A](f: String => Option[A]) {
    /**
     * The ClassTag lets the `case weType: B` test check the runtime class despite erasure; an
     * empty lookup or a value of another subtype gives None.
     */
    def retrieve[B <: A : ClassTag]: String => Option[B] = { weId =>
      f(weId).fold(Option.empty[B]){
        case weType: B =>
          Some(weType)
        case _ =>
          None}
    }
  }

  val vsaByWEId: String => Option[VsaWorkingEnvironment] =
    new WERetriever(workingEnvironmentDao.getByPublicId).retrieve[VsaWorkingEnvironment]
  val fasByWEId: String => Option[NewFasWorkingEnvironment] =
    new WERetriever(newFasWorkingEnvironmentDao.getByPublicId).retrieve[NewFasWorkingEnvironment]
  val vsaByVpcId: String => Option[VsaWorkingEnvironment] =
    new WERetriever(workingEnvironmentDao.workingEnvironmentByVpcId).retrieve[VsaWorkingEnvironment]
  val fasByVpcId: String => Option[NewFasWorkingEnvironment] =
    new WERetriever(newFasWorkingEnvironmentDao.workingEnvironmentByVpcId).retrieve[NewFasWorkingEnvironment]

  /**
   * An id present in both stores runs only fVsa, because the FAS lookup is skipped once VSA finds
   * a match.
   */
  def getByWEIdAndExecuteFutureOperation[A](workingEnvironmentPublicId: String, fVsa: VsaWorkingEnvironment => Future[A], fFas: NewFasWorkingEnvironment => Future[A]): Future[A] = {
    useOneOf(
      vsaByWEId andThen (_.map(fVsa)),
      fasByWEId andThen (_.map(fFas)))(workingEnvironmentPublicId).getOrElse(
      Future.failed(
      new ResourceNotFoundException(s"Working environment resource with public id: $workingEnvironmentPublicId doesn't exist")))
  }

  /**
   * This is the synchronous form, so a miss throws here instead of returning a failed Future.
   */
  def getByWEIdAndExecuteOperation[A](workingEnvironmentPublicId: String, fVsa: VsaWorkingEnvironment => A, fFas: NewFasWorkingEnvironment => A): A = {
    useOneOf(
      vsaByWEId andThen (_.map(fVsa)),
      fasByWEId andThen (_.map(fFas)))(workingEnvironmentPublicId).getOrElse(
      throw new ResourceNotFoundException(s"Working environment resource with public id: $workingEnvironmentPublicId doesn't exist"))
  }

  def getByVpcIdAndExecuteOperation[A](vpcId: String, fVsa: VsaWorkingEnvironment => Future[A], fFas: NewFasWorkingEnvironment => Future[A]): Future[A] = {
    useOneOf(
      vsaByVpcId andThen (_.map(fVsa)),
      fasByVpcId andThen (_.map(fFas)))(vpcId).getOrElse(
      Future.failed(
      new ResourceNotFoundException(s"Working environment resource with vpc id: $vpcId doesn't exist")))
  }

  /**
   * orElse takes its argument by name, so fasFun is called only when vsaFun returns None.
   */
  def useOneOf[A](vsaFun: String => Option[A], fasFun: String => Option[A]): String => Option[A] = { weKey =>
    vsaFun(weKey).orElse(fasFun(weKey))
  }
}
