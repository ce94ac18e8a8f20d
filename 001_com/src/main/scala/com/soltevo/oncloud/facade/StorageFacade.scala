/*
 * Resolves the snapshot policies a caller can choose from and maps the ZAPI policies to REST
 * SnapshotPolicy values. The working-environment path checks the current user's "we"/"get"
 * permission and builds credentials from the environment's storage cluster. The FAS path uses the
 * connection's stored ONTAP credentials instead. With neither id, three fixed policies are
 * returned: default, default-1weekly and none. Implementations supply the DAOs, the permission
 * validator and the execution context.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.CommonPermissionValidator
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.fasconnection.dao.FasConnectionDao
import com.soltevo.oncloud.rest.storage.model.{PolicySchedule, SnapshotPolicy}
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Credentials, Frequencies, SnapshotPolicy => ZAPISnapshotPolicy}
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.{ExecutionContext, Future}

trait StorageFacade extends ZapiClient {
  val workingEnvironmentDao: WorkingEnvironmentDao
  val fasConnectionDao: FasConnectionDao
  val userDao: UserDao
  val permissionValidator: CommonPermissionValidator

  implicit def ec: ExecutionContext

  def newSnapshotPolicies(workingEnvironmentIdOpt: Option[String], fasConnectionIdOpt: Option[String]): Future[Seq[SnapshotPolicy]] ={

    // When both ids are given, only the working environment id is used and the FAS connection id
    // is ignored.
    if(workingEnvironmentIdOpt.isDefined) {
      // An unknown environment or a denied permission throws during this call. It does not come
      // back as a failed future, because both happen before any future is created.
      getSnapshotPoliciesByWorkingEnvironmentId(workingEnvironmentIdOpt.get) map {
        data =>
          data.map{
            policy =>
              SnapshotPolicy(policy)
          }
      }

    }else if(fasConnectionIdOpt.isDefined){
      // No permission check is made before fetching policies through a FAS connection.
      getSnapshotPoliciesByFasConnection(fasConnectionIdOpt.get) map {
        data =>
          data.map{
            policy =>
              SnapshotPolicy(policy)
          }
      }
    }else{
      // no source given: offer the built-in policies
      Future(
        Seq(
          SnapshotPolicy("default", List(
            PolicySchedule(Frequencies.hourly, 6),
            PolicySchedule(Frequencies.daily, 2),
            PolicySchedule(Frequencies.weekly, 2)
          ), "Default policy with hourly, daily & weekly schedules."),
          SnapshotPolicy("default-1weekly", List(
            PolicySchedule(Frequencies.hourly, 6),
            PolicySchedule(Frequencies.daily, 2),
            PolicySchedule(Frequencies.weekly, 1)
          ), "Default policy with 6 hourly, 2 daily & 1 weekly schedules."),
          SnapshotPolicy("none", Nil, "Policy for no automatic snapshots.")
        )
      )
    }

  }

  def getSnapshotPoliciesByFasConnection(fasConnectionId: String):Future[Seq[ZAPISnapshotPolicy]]={
      val fasConnection = fasConnectionDao.getConnectionByPublicId(fasConnectionId)
      zapiClient.snapshotPolicies(fasConnection.ontapCredentials)
  }

  def getSnapshotPoliciesByWorkingEnvironmentId(workingEnvironmentId: String): Future[Seq[ZAPISnapshotPolicy]] = {
    // Runs before the ZAPI request, so a denied check throws here and nothing is sent to the
    // cluster.
    permissionValidator.checkPermissions("we", "get", userDao.currentUser.getConsumerPublicIdForPermissionCheck, Option(workingEnvironmentId))
    zapiClient.snapshotPolicies(credentials(workingEnvironmentId))
  }

  /**
   * Takes the address, user name and password from the environment's storage cluster. An unknown
   * id surfaces as ResourceNotFoundException from workingEnvironment.
   */
  private def credentials(workingEnvironmentPublicId: String): Credentials = {
    val storage = workingEnvironment(workingEnvironmentPublicId).storage
    new Credentials(storage.getClusterAddress, storage.getClusterCredentials.userName, storage.getClusterCredentials.password)
  }

  /**
   * Throws instead of returning an Option, and the exception message includes the requested id.
   */
  def workingEnvironment(workingEnvironmentPublicId: String): WorkingEnvironment = {
    workingEnvironmentDao
      .getByPublicId(workingEnvironmentPublicId)
      .getOrElse(throw new ResourceNotFoundException("Working environment with id " + workingEnvironmentPublicId + " not found"))
  }

}
