/*
 * Models a working environment backed by a VSA storage system and stored with discriminator value
 * "vsa" in the shared working-environment table. It owns its Vsa through a one-to-one join on
 * vsa_id, so deleting the environment also removes that Vsa. The credentials, storage and region
 * it reports all come from that Vsa.
 */
package com.soltevo.oncloud.workingenvironment.model

import javax.persistence._

import scala.annotation.meta.field
import scala.beans.BeanProperty

import com.soltevo.oncloud.consumer.model.Consumer
import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.WorkingEnvironmentType

@Entity
@DiscriminatorValue("vsa")
class VsaWorkingEnvironment(name: String, svmName: String, vpcId: String, description: String, consumer: Consumer,
                            @BeanProperty @(OneToOne @field)(cascade = Array(CascadeType.REMOVE)) @(JoinColumn @field)(name = "vsa_id") var vsa: Vsa,
                            creatorUser: User, status: String = WorkingEnvironment.INITIALIZING.getName)
  extends WorkingEnvironment(name, svmName, vpcId, description, consumer, creatorUser, status.toString) {

  /**
   * Constructor for the persistence provider: it leaves every field null and sets status to
   * INITIALIZING, so calling credentials or region before vsa is set dereferences null.
   */
  def this() = this(null, null, null, null, null, null, null, WorkingEnvironment.INITIALIZING.getName)

  override def credentials(): Credentials = {
    // Builds the cluster login from the Vsa's cluster address plus the user name and password of
    // its cluster credentials.
    new Credentials(vsa.clusterAddress, vsa.clusterCredentials.userName, vsa.clusterCredentials.password)
  }

  override def storage(): Vsa = {
    vsa
  }

  /**
   * The region is read through storage(), which returns this environment's Vsa.
   */
  def region: String = {
    storage().region
  }

  override def workingEnvironmentType: WorkingEnvironmentType = {
    WorkingEnvironmentType.VSA
  }

}
