/*
 * Decides whether a working environment's cluster is available and totals an SVM's volume sizes in
 * gigabytes. For VSA environments, availability comes from finding the AWS instance by stack id
 * and asking whether it runs, using the creator user's AWS credentials; other types rely on the
 * stored status. Capacity is queried only when the caller passes true for availability; otherwise
 * it is zero. Credentials built from a storage's cluster details feed the volume query.
 */
package com.soltevo.oncloud.workingenvironment

import org.slf4j.Logger

import scala.concurrent.Future

import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.nps.model.Storage
import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.execution.operation.zapi.ZapiVolume
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironment

import Messages.Credentials
import WorkingEnvironment.AVAILABLE

trait WorkingEnvironmentInstanceAndZapiOperations extends AwsInstanceOperations with ZapiVolume {
  
  val logger : Logger
  
	def createCredential(storage : Storage) : Credentials = {
      new Credentials(storage.clusterAddress, storage.clusterCredentials.userName, storage.clusterCredentials.password)
    }
    
    def isClusterAvailable(workingEnvironment : WorkingEnvironment) = {
      workingEnvironment.workingEnvironmentType match {
        case WorkingEnvironmentType.VSA => {
          val vsa: Vsa = workingEnvironment.asInstanceOf[VsaWorkingEnvironment].vsa
          // With no stack id there is no instance to look up, so the answer is false without an
          // AWS call.
          if (vsa.stackId == null) {
            Future(false)
          } else {
            // Catches only a BadRequestException thrown while reading credentials or starting the
            // lookup, not failures inside the returned Future.
            try{
            val credentials = workingEnvironment.creatorUser.awsCredentials
            instanceByStackId(credentials, vsa.region, vsa.stackId).flatMap {
                case Some(i) => isInstanceRunning(credentials, vsa.region, i.instanceId).flatMap {
                  // Only the first element of the running-check tuple is kept.
                  instanceRunning => Future(instanceRunning._1)
                }
                case _ => Future(false)
            }
            } catch  {
              case e: BadRequestException => {
              logger.error (s"Problem get aws credentials from user ${workingEnvironment.creatorUser}. Exception msg: ${e.getMessage}")
              Future(false)
              }
            }
            
          }
        }
        // Calling equals on the constant means a null status gives false.
        case _ => if(AVAILABLE.toString.equals(workingEnvironment.status)) Future(true) else Future(false)
      }
  }
  
  def calculateWorkingEnvironment(credentials : Credentials, svmName : String, isClusterAvailable : Boolean = false): Future[Capacity] = {
    if(isClusterAvailable){
        volumes(credentials, svmName).map {
          // Each volume is converted to GB before summing, e.g. 1 GB and 2 GB give Capacity(3,
          // GB).
          volumes => Capacity(volumes.map(_.sizeTotal.convertTo(capacityUnits.GB).size).sum, capacityUnits.GB)
        }
       .recoverWith{
           case e : Exception => {
               logger.error(s"problem while calculate volumes' capacity. Exception msg: ${e.getMessage}")
               Future(Capacity(0, capacityUnits.GB))
           }
       }
      } else {
        Future(Capacity(0, capacityUnits.GB))
      }
  }
  
}
