/*
 * Brings up a storage cluster over ZAPI and prepares its disks and aggregates, with each call
 * returning a Future. setupVsa chains one fixed sequence of ZapiClient calls: set the admin
 * password, move management LIFs, create and await the cluster, add licenses and LIFs, then create
 * users and DNS. Every step runs only after the previous Future succeeds, so any failure stops the
 * rest and fails the result. createOntapiUser is one step of that chain. addDiskToNode and
 * createAggregate are separate helpers that poll through Workflow.monitor until the wanted disk or
 * online aggregate shows up.
 */
package com.soltevo.oncloud.workingenvironment.execution.operation

import akka.actor.{ActorSystem, Scheduler}
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.operation.AwsOperations.ClusterSetupAddresses
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.net.util.SubnetUtils
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait ZapiOperations extends ZapiClient {

    /**
     * The mixing class must supply these implicits; they are in scope for the Future combinators
     * and Workflow calls below.
     */
    implicit val timeout: Timeout

    implicit def actorSystem: ActorSystem
    implicit def ec: ExecutionContext

    implicit def scheduler: Scheduler

    val logger: Logger

    val ADMIN = "admin"
    val LOCALHOST = "localhost"

    def setupVsa(clusterSetupAddresses: ClusterSetupAddresses, svmName: String, password: String, subnetCidrBlock: String, userName: String,
                 vpcCidrBlock: String, dhcpDomainNames: Seq[String], capacityLimit: Capacity): Future[ClusterSetupAddresses] = {

        val netmask = new SubnetUtils(subnetCidrBlock).getInfo.getNetmask
        val allVpcAddresses = new SubnetUtils(vpcCidrBlock).getInfo.getAllAddresses

        val nodeManagementPrimaryCredentials: Credentials = Credentials(clusterSetupAddresses.nodeManagementPrimary.address, ADMIN, password)
        val nodeManagementSecondaryCredentials: Credentials = Credentials(clusterSetupAddresses.nodeManagementSecondary.address, ADMIN, password)

        // The seven keys are sent together in a single AddLicenseRequest.
        def getLicenses = Seq("LICENSE_KEY_PLACEHOLDER_1", "LICENSE_KEY_PLACEHOLDER_2", "LICENSE_KEY_PLACEHOLDER_3", "LICENSE_KEY_PLACEHOLDER_4",
            "LICENSE_KEY_PLACEHOLDER_5", "LICENSE_KEY_PLACEHOLDER_6", "LICENSE_KEY_PLACEHOLDER_7")

        // This is the only step that authenticates with an empty password. It goes through
        // Workflow.retryAction with a count of 29 and the configured RetryInterval. Every later
        // call uses the password set here.
        Workflow.retryAction(29, Settings(actorSystem).RetryInterval) {
            zapiClient.modifySvmPassword(Credentials(clusterSetupAddresses.nodeManagementPrimary.address, ADMIN, ""), ModifySvmPasswordRequest("Default", ADMIN, password))
        } flatMap { modifyRes =>
            // A temporary "mgmt1" LIF in the "Default" vserver gets the secondary address, so the
            // next calls can reach the node through it.
            zapiClient.createLif(nodeManagementPrimaryCredentials, CreateLifRequest("Default", "mgmt1", LifRoles.node_mgmt, LOCALHOST,
                clusterSetupAddresses.nodeManagementSecondary.port, clusterSetupAddresses.nodeManagementSecondary.address, netmask, None, Seq())) flatMap { createLifRes1 =>
                zapiClient.createCluster(nodeManagementSecondaryCredentials, CreateClusterRequest(svmName)) flatMap { createClusterRes =>
                    // Waits on Workflow.monitorTrue, passing 20, until clusterActive reports
                    // isActive before any LIF is changed.
                    Workflow.monitorTrue(zapiClient.clusterActive(nodeManagementSecondaryCredentials).map(clusterActiveRes => clusterActiveRes.isActive), 20) flatMap { clusterActiveTrue =>
                        // The auto LIF is swapped for "node-mgmt" on the primary address, and then
                        // "mgmt1" is deleted. This order keeps one management address reachable at
                        // each step.
                        zapiClient.deleteLif(nodeManagementSecondaryCredentials, DeleteLifRequest(s"$svmName-01_mgmt_auto", svmName)) flatMap { deleteLifRes =>
                            zapiClient.createLif(nodeManagementSecondaryCredentials, CreateLifRequest(svmName, "node-mgmt", LifRoles.node_mgmt, LOCALHOST,
                                clusterSetupAddresses.nodeManagementPrimary.port, clusterSetupAddresses.nodeManagementPrimary.address, netmask, None, Seq())) flatMap { createLifRes2 =>
                                zapiClient.deleteLif(nodeManagementPrimaryCredentials, DeleteLifRequest(s"$svmName-01_mgmt1", svmName)) flatMap { deleteLifRes2 =>
                                    zapiClient.createLif(nodeManagementPrimaryCredentials, CreateLifRequest(svmName, "cluster-mgmt", LifRoles.cluster_mgmt, LOCALHOST,
                                        clusterSetupAddresses.clusterManagementPrimary.port, clusterSetupAddresses.clusterManagementPrimary.address, netmask, None, Seq())) flatMap { clusterMgmtRes =>
                                        // Licensing has its own retryAction with a count of 5,
                                        // separate from the password retry.
                                        Workflow.retryAction(5, Settings(actorSystem).RetryInterval) {
                                            zapiClient.addLicense(nodeManagementPrimaryCredentials, AddLicenseRequest(getLicenses))
                                        } flatMap { retryActionRes =>
                                            zapiClient.createLif(nodeManagementPrimaryCredentials, CreateLifRequest(svmName, "intercluster", LifRoles.intercluster, LOCALHOST,
                                                clusterSetupAddresses.interclusterPort.port, clusterSetupAddresses.interclusterPort.address, netmask, None, Seq())) flatMap { interClusterRes =>
                                                zapiClient.createUser(nodeManagementPrimaryCredentials, CreateUserRequest(SvmCredentials(userName, password), UserApplications.ssh, AuthMethods.password, ADMIN, svmName)) flatMap { createUserRes =>
                                                    createOntapiUser(nodeManagementPrimaryCredentials, userName, password, svmName) flatMap { ontapi =>
                                                        // The result is the same ClusterSetupAddresses that
                                                        // was passed in. Response values along the chain are
                                                        // ignored, and only success or failure matters.
                                                        zapiClient.createSvmDns(nodeManagementPrimaryCredentials, CreateSvmDnsRequest(allVpcAddresses(1), dhcpDomainNames, svmName)) map { createSvmDnsRes =>
                                                            clusterSetupAddresses
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    def createOntapiUser(nodeManagementPrimaryCredentials: Credentials, userName: String, password: String, svmName: String): Future[String] = {
        // The "admin" user is skipped. Either way the Future holds "", so setupVsa only waits for
        // it to finish.
        if (ADMIN != userName)
            zapiClient.createUser(nodeManagementPrimaryCredentials, CreateUserRequest(SvmCredentials(userName, password), UserApplications.ontapi, AuthMethods.password, ADMIN, svmName)).map(_ => "")
        else
            Future.successful("")
    }

    def addDiskToNode(user: String, password: String, nodeIp: String, nodeName: String): Future[Disk] = {
        logger.info(s"Adding disk to node $nodeName")

        val result = for {
            // The value handed to monitor is the first disk whose position is "present". The disk
            // it produces is then assigned to nodeName by name.
            disk <- Workflow.monitor(zapiClient.disks(Credentials(nodeIp, user, password)).map(disks => disks.find(_.position == "present")))
            assignRes <- zapiClient.assignDisks(Credentials(nodeIp, user, password), nodeName, disk.name)
        } yield disk

        // The message is logged only on success, and the Future's outcome is not changed.
        result.andThen { case Success(_) =>
            logger.info(s"Finished adding disk to node $nodeName")
        }
    }

    def createAggregate(nodeManagementPrimaryCredentials: Credentials, aggregateName: String, diskName: String): Future[Any] = {
        logger.info(s"Creating aggregate $aggregateName")

        val result = for {
            aggr <- zapiClient.createAggregate(nodeManagementPrimaryCredentials, CreateAggregateRequest(aggregateName, Seq(diskName)))
            // The for-comprehension yields the createAggregate response only after the monitor
            // step on an aggregate with this name in the online state completes.
            _ <- Workflow.monitor(zapiClient.aggregates(nodeManagementPrimaryCredentials).map(aggregates => aggregates.find(agg => agg.name == aggregateName && agg.state == AggregateStates.online.toString)))
        } yield aggr

        result.andThen { case Success(_) =>
            logger.info(s"Creating aggregate $aggregateName")
        }
    }
}
