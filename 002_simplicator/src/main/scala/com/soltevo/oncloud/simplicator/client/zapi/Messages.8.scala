package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity, StorageEfficiencyPreferences}
import spray.httpx.SprayJsonSupport
import spray.json._

object Messages {

  /**
   * SprayJsonSupport turns each implicit format here into a spray marshaller and unmarshaller, so
   * importing this object lets routes and clients send and receive these messages as JSON. Because
   * DefaultJsonProtocol does not mix in NullOptions, any Option field that is None is left out on
   * write, and a missing key reads back as None.
   */
  object JsonProtocol extends DefaultJsonProtocol with SprayJsonSupport {

    /**
     * Vals initialise top to bottom, and a format built by jsonFormatN picks up the formats of its
     * field types when it is created. A format used inside another message must therefore stay
     * above it. Moved below, it is either not found as an implicit or is still null when captured.
     */
    implicit val ipSpaceAndBroadcastDomainFormat = jsonFormat2(IpSpaceAndBroadcastDomain.apply)

    implicit val capacityFormat = jsonFormat2(Capacity.apply)

    /**
     * The N in jsonFormatN must equal the case class's field count. JSON keys are taken from the
     * field names, so renaming or reordering a field changes the wire format.
     */
    implicit val volumeFormat = jsonFormat14(Volume.apply)
    implicit val clusterNodeFormat = jsonFormat3(ClusterNode.apply)
    implicit val storageEfficiencyFormat = jsonFormat3(StorageEfficiencyPreferences.apply)
    implicit val credentialsFormat = jsonFormat3(Credentials.apply)
    implicit val svmCredentialsFormat = jsonFormat2(SvmCredentials.apply)
    implicit val aggregateFormat = jsonFormat4(Aggregate.apply)
    implicit val exportPolicyFormat = jsonFormat2(ExportPolicy.apply)
    implicit val exportRuleFormat = jsonFormat3(ExportRule.apply)
    implicit val vlanConfigurationFormat = jsonFormat3(VlanConfiguration.apply)
    implicit val createVlanRequestFormat = jsonFormat3(CreateVlanPortRequest.apply)
    implicit val deleteVlanRequestFormat = jsonFormat3(DeleteVlanPortRequest.apply)
    implicit val svmProtocolFormat = jsonFormat3(SvmProtocol.apply)
    implicit val stopVolumeFormat = jsonFormat2(StopVolumeRequest.apply)
    implicit val removeVolumeFormat = jsonFormat2(RemoveVolumeRequest.apply)
    implicit val svmVolumesFormat = jsonFormat1(GetSvmVolumes.apply)
    implicit val unmountVolumeFormat = jsonFormat3(UnmountVolumeRequest.apply)

    implicit val svmResponseFormat = jsonFormat4(SvmResponse.apply)
    implicit val stopSvmRequestFormat = jsonFormat1(StopSvmRequest.apply)
    implicit val removeSvmRequestFormat = jsonFormat1(RemoveSvmRequest.apply)
    implicit val lifRequestFormat = jsonFormat1(LifRequest.apply)
    implicit val modifyBackupSettingsRequestFormat = jsonFormat2(ModifyBackupSettingsRequest.apply)
    implicit val backupSettingsPasswordRequestFormat = jsonFormat1(BackupSettingsPasswordRequest.apply)

    implicit val lifResponseFormat = jsonFormat7(LifResponse.apply)
    implicit val portResponseFormat = jsonFormat2(Port.apply)
    implicit val detailedPortResponseFormat = jsonFormat5(DetailedPort.apply)
    implicit val createLifRequestFormat = jsonFormat9(CreateLifRequest.apply)
    implicit val createNetworkRouteRequestFormat = jsonFormat4(CreateNetworkRouteRequest.apply)
    implicit val addRoutingGroupRouteFormat = jsonFormat5(CreateRoutingGroupRouteRequest.apply)
    implicit val createSvmRequestFormat = jsonFormat9(CreateSvmRequest.apply)
    implicit val enableProtocolsFormat = jsonFormat2(EnableSvmProtocols.apply)
    implicit val findVlanConfigurationsFormat = jsonFormat1(FindVlanConfigurations.apply)
    implicit val createUserRequestFormat = jsonFormat5(CreateUserRequest.apply)

    implicit val snapshotPolicyScheduleFormat = jsonFormat2(SnapshotPolicySchedule.apply)
    implicit val snapshotPolicyFormat = jsonFormat3(SnapshotPolicy.apply)

    implicit val createVolumeFormat = jsonFormat10(CreateVolumeRequest.apply)

    implicit val setVolumeAutosizeFormat = jsonFormat2(SetVolumeAutosizeRequest.apply)
    implicit val clusterInfoFormat = jsonFormat2(ClusterInfo.apply)
    implicit val clusterActiveFormat = jsonFormat1(ClusterActive.apply)
    implicit val systemInfoFormat = jsonFormat3(SystemInfo.apply)
    implicit val ontapVersionFormat = jsonFormat3(OntapVersion.apply)
    implicit val createBroadcastDomainRequestFormat = jsonFormat4(CreateBroadcastDomainRequest.apply)
    implicit val deleteBroadcastDomainRequestFormat = jsonFormat2(DeleteBroadcastDomainRequest.apply)
    implicit val volumeEfficiencyRequestFormat = jsonFormat3(VolumeEfficiencyRequest.apply)
    implicit val enableVolumeSisRequestFormat = jsonFormat2(EnableVolumeSisRequest.apply)
    implicit val ConfigureVolumeSisRequestFormat = jsonFormat4(ConfigureVolumeSisRequest.apply)

    implicit val userResponseFormat = jsonFormat5(UserResponse.apply)
    implicit val routingGroupRouteResponseFormat = jsonFormat4(RoutingGroupRouteResponse.apply)
    implicit val createExportPolicyRequestFormat = jsonFormat2(CreateExportPolicyRequest.apply)
    implicit val deleteExportPolicyRequestFormat = jsonFormat2(DeleteExportPolicyRequest.apply)
    implicit val createExportRuleRequestFormat = jsonFormat3(CreateExportRuleRequest.apply)
    implicit val modifySvmPasswordRequestFormat = jsonFormat3(ModifySvmPasswordRequest.apply)
    implicit val createClusterRequestFormat = jsonFormat1(CreateClusterRequest.apply)
    implicit val deleteLifRequestFormat = jsonFormat2(DeleteLifRequest.apply)
    implicit val createAggregateRequestFormat = jsonFormat2(CreateAggregateRequest.apply)
    implicit val deleteAggregateRequestFormat = jsonFormat1(DeleteAggregateRequest.apply)
    implicit val offlineAggregateRequestFormat = jsonFormat1(OfflineAggregateRequest.apply)
    implicit val addDisksToAggregateRequestFormat = jsonFormat2(AddDisksToAggregateRequest.apply)
    implicit val addLicenseRequestFormat = jsonFormat1(AddLicenseRequest.apply)
    implicit val diskFormat = jsonFormat5(Disk.apply)
    implicit val createSvmDnsRequestFormat = jsonFormat3(CreateSvmDnsRequest.apply)
    implicit val volumeSisPreferencesRequestFormat = jsonFormat2(VolumeSisPreferencesRequest.apply)
    /**
     * Passing the companion without .apply compiles only while the case class has no explicit
     * companion object. Once one is declared, it no longer extends FunctionN and these lines must
     * switch to .apply.
     */
    implicit val cloneVolumeRequestFormat = jsonFormat3(CloneVolumeRequest)
    implicit val licenseFormat = jsonFormat2(License)
    implicit val assignExportPolicyRequestFormat = jsonFormat3(AssignExportPolicyRequest)
    implicit val asupModifyProxyRequestFormat = jsonFormat2(AsupModifyProxyUrlRequest)
    implicit val virtualMachineInstanceInfoFormat = jsonFormat1(VirtualMachineInstanceInfo.apply)
  }

}
