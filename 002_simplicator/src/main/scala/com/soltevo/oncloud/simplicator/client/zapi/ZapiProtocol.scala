/*
 * Chooses the client that reaches the storage cluster, and declares the asynchronous calls that
 * client offers. ZapiProtocol.apply returns the mock from SimplicatorSettings.mockZapiClient when
 * one is configured. Otherwise it builds a RestZapiClient from the implicit audit service and
 * actor system plus freshly loaded settings. Every call takes Credentials and returns a Future.
 * Queries complete with typed results, usually a Seq, and most commands complete with Future[Any],
 * so callers can only wait on them for success or failure. Callers get the trait from apply and
 * never pick an implementation directly.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.common.storage._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._

import scala.concurrent.{ ExecutionContext, Future }

object ZapiProtocol {
  def apply(implicit actorSystem: ActorSystem, auditService: AuditService): ZapiProtocol = {
    // defaultZapiClient is a def and getOrElse takes its default by name, so the REST client, and
    // the settings it loads, are only built when no mock is configured.
    def defaultZapiClient: ZapiProtocol = new RestZapiClient(auditService)(actorSystem, SimplicatorSettings())
    SimplicatorSettings.mockZapiClient.getOrElse(defaultZapiClient)
  }
}

/**
 * Every member is abstract apart from the parameter defaults, so an implementation such as a mock
 * must supply all of them.
 */
trait ZapiProtocol {
  /**
   * This is a plain method with no implicit modifier, so callers pass its result explicitly when
   * they compose the returned futures.
   */
  def executionContext(): ExecutionContext
  def svms(credentials: Credentials): Future[Seq[SvmResponse]]

  def aggregates(credentials: Credentials): Future[Seq[Aggregate]]

  /**
   * Takes the VLAN id as an Int and returns Seq[VlanConfiguration], the same type vlanPorts
   * returns for all VLANs.
   */
  def vlanPortsByVlanId(credentials: Credentials, vlanId: Int): Future[Seq[VlanConfiguration]]

  def vlanPorts(credentials: Credentials): Future[Seq[VlanConfiguration]]

  def createVlan(credentials: Credentials, createVlanRequest: CreateVlanPortRequest): Future[Any]

  def deleteVlan(credentials: Credentials, deleteVlanRequest: DeleteVlanPortRequest): Future[Any]

  /**
   * svmName defaults to None, so callers may omit it, and each implementation decides how None
   * narrows the result.
   */
  def lifs(credentials: Credentials, svmName: Option[String] = None): Future[Seq[LifResponse]]

  def physicalPorts(credentials: Credentials): Future[Seq[DetailedPort]]

  def users(credentials: Credentials): Future[Seq[UserResponse]]

  /**
   * The result is a single value from Messages.NfsStatuses rather than a collection, so one call
   * covers one SVM.
   */
  def nfsStatus(credentials: Credentials, svmName: String): Future[Messages.NfsStatuses.NfsStatus]

  def routingGroupRoutes(credentials: Credentials): Future[Seq[RoutingGroupRouteResponse]]

  /**
   * Commands take request objects from Messages, and their Future[Any] results carry no
   * information beyond completion.
   */
  def destroyVolume(credentials: Credentials, volume: RemoveVolumeRequest): Future[Any]

  def offlineVolume(credentials: Credentials, volume: StopVolumeRequest): Future[Any]

  def unmountVolume(credentials: Credentials, volume: UnmountVolumeRequest): Future[Any]

  def createSvm(credentials: Credentials, createSvmRequest: CreateSvmRequest): Future[Any]

  def destroySvm(credentials: Credentials, svmName: String): Future[Any]

  def setSvmProtocols(credentials: Credentials, enableProtocolsZapi: EnableSvmProtocols): Future[Any]

  def stopSvm(credentials: Credentials, svmName: String): Future[Any]

  def enableNfs(credentials: Credentials, svmName: String): Future[Any]

  def addNetworkRoute(credentials: Credentials, createNetworkRouteRequest: CreateNetworkRouteRequest): Future[Any]

  def addRoutingGroupRoute(credentials: Credentials, addRoutingGroupRouteRequest: CreateRoutingGroupRouteRequest): Future[Any]

  def createExportPolicy(credentials: Credentials, createExportPolicyRequest: CreateExportPolicyRequest): Future[Any]

  def deleteExportPolicy(credentials: Credentials, deleteExportPolicyRequest: DeleteExportPolicyRequest): Future[Any]

  def exportPolicies(credentials: Credentials): Future[Seq[ExportPolicy]]

  def createExportRule(credentials: Credentials, createExportRuleRequest: CreateExportRuleRequest): Future[Any]

  def exportRules(credentials: Credentials): Future[Seq[ExportRule]]

  /**
   * Unlike most create commands, this one yields a String, so callers can use that value once the
   * future completes.
   */
  def createLif(credentials: Credentials, createLifRequest: CreateLifRequest): Future[String]

  def createUser(credentials: Credentials, createUserRequest: CreateUserRequest): Future[Any]

  def snapshotPolicies(credentials: Credentials): Future[Seq[SnapshotPolicy]]

  /**
   * This also yields a String, unlike the other volume commands, which return Future[Any].
   */
  def createVolume(credentials: Credentials, createVolumeRequest: CreateVolumeRequest): Future[String]

  def setVolumeAutoSize(credentials: Credentials, request: SetVolumeAutosizeRequest): Future[Any]

  /**
   * svmName is required and volumeName is an optional second filter that defaults to None.
   */
  def volumes(credentials: Credentials, svmName: String, volumeName: Option[String] = None): Future[Seq[Volume]]

  def enableSis(credentials: Credentials, request: EnableVolumeSisRequest): Future[Any]

  def configureSis(credentials: Credentials, request: ConfigureVolumeSisRequest): Future[Any]

  def clusterInfo(credentials: Credentials): Future[ClusterInfo]

  def ontapVersion(credentials: Credentials): Future[OntapVersion]

  def systemInfo(credentials: Credentials): Future[SystemInfo]

  /**
   * Reads the backup location as a plain String; modifyBackupUrl and setBackupPassword are the
   * matching write calls.
   */
  def backupUrl(credentials: Credentials): Future[String]

  def modifyBackupUrl(credentials: Credentials, req: ModifyBackupSettingsRequest): Future[Any]

  def setBackupPassword(credentials: Credentials, request: BackupSettingsPasswordRequest): Future[Any]

  def modifySvmPassword(credentials: Credentials, modifySvmPasswordRequest: ModifySvmPasswordRequest): Future[Any]

  def createCluster(credentials: Credentials, createClusterRequest: CreateClusterRequest): Future[Any]

  def clusterActive(credentials: Credentials): Future[ClusterActive]

  def deleteLif(credentials: Credentials, deleteLifRequest: DeleteLifRequest): Future[Any]

  /**
   * Node and disk are passed as bare names rather than a request object, one disk per call.
   */
  def assignDisks(credentials: Credentials, nodeName: String, diskName: String): Future[Any]

  def createAggregate(credentials: Credentials, createAggregateRequest: CreateAggregateRequest): Future[Any]

  def deleteAggregate(credentials: Credentials, deleteAggregateRequest: DeleteAggregateRequest): Future[Any]

  def offlineAggregate(credentials: Credentials, offlineAggregateRequest: OfflineAggregateRequest): Future[Any]

  def addDisksToAggregate(credentials: Credentials, addDisksToAggregateRequest: AddDisksToAggregateRequest): Future[Any]

  def addLicense(credentials: Credentials, addLicenseRequest: AddLicenseRequest): Future[Any]

  def disks(credentials: Credentials): Future[Seq[Disk]]

  def createSvmDns(credentials: Credentials, createSvmDnsRequest: CreateSvmDnsRequest): Future[Any]

  /**
   * Returns a single StorageEfficiencyPreferences for the volume named in the request.
   */
  def volumeSisPreferences(credentials: Credentials,
                           volumeSisPreferencesRequest: VolumeSisPreferencesRequest): Future[StorageEfficiencyPreferences]

  def nodes(credentials: Credentials): Future[Seq[ClusterNode]]

  def cloneVolume(credentials: Credentials, cloneVolumeRequest: CloneVolumeRequest): Future[Any]

  def licenses(credentials: Credentials): Future[Seq[License]]

  def assignExportPolicy(credentials: Credentials, assignExportPolicyRequest: AssignExportPolicyRequest): Future[Any]

  def setAutoSupportProxy(credentials: Credentials, setAsupProxy: AsupModifyProxyUrlRequest): Future[Any]

  /**
   * IP spaces are created and deleted by name alone, and ipspaces lists them back as plain names.
   */
  def createIpSpace(credentials: Credentials, name: String): Future[Any]
  def deleteIpSpace(credentials: Credentials, name: String): Future[Any]
  def createBroadcastDomain(credentials: Credentials,
                            createBroadcastDomainRequest: CreateBroadcastDomainRequest): Future[Any]

  def deleteBroadcastDomain(credentials: Credentials,
                            deleteBroadcastDomainRequest: DeleteBroadcastDomainRequest): Future[Any]
  /**
   * Each entry pairs a broadcast domain with its IP space.
   */
  def broadcastDomains(credentials: Credentials): Future[Seq[IpSpaceAndBroadcastDomain]]

  def ipspaces(credentials: Credentials): Future[Seq[String]]

  /**
   * Takes the node name as a String and returns one VirtualMachineInstanceInfo for that node.
   */
  def virtualMachineAccountIdInfo(credentials: Credentials, node: String): Future[VirtualMachineInstanceInfo]
}
