/*
 * Forwards storage-cluster management operations as HTTP calls to a REST service rooted at
 * settings.uri, using spray-client pipelines that run on the actor system's dispatcher. Every call
 * builds a fresh pipeline from its own credentials: the target's address and login are added to
 * the request as headers, the request is sent, and the response is handled in one of two ways.
 * Queries unmarshal the body into a typed result, while commands keep only the raw HttpResponse.
 * Nearly every operation runs inside audit from AuditSupport, keyed by the credentials and by
 * either a label from the companion object with named values or the request message itself. Each
 * future passes through handleErrors from RestClient, and no call relies on an earlier one having
 * run.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.AuditService
import com.soltevo.oncloud.simplicator.client.AuditSupport
import com.soltevo.oncloud.simplicator.client.AuditSupport.DestinationIdentifierCredentials
import com.soltevo.oncloud.simplicator.client.RestClient
import akka.actor.ActorSystem
import spray.httpx.marshalling.Marshaller._
import spray.client.pipelining._
import scala.concurrent.Future
import scala.concurrent.ExecutionContext
import com.soltevo.oncloud.simplicator.client.common.storage.StorageEfficiencyPreferences
import spray.http.HttpRequest
import spray.http.HttpResponse
import spray.http.Uri

/**
 * Needs an AuditService for the audit wrapper, an implicit ActorSystem whose dispatcher runs every
 * future, and SimplicatorSettings whose uri is the base of every request URL built below.
 */
class RestZapiClient(val auditService: AuditService)(implicit val system: ActorSystem, settings: SimplicatorSettings) 
  extends ZapiProtocol with RestClient with AuditSupport {
  import RestZapiClient._
  import Messages._
  import Messages.JsonProtocol._
  import system.dispatcher

  /**
   * Hands the actor system's dispatcher to the mixed-in traits that ask for an ExecutionContext,
   * the same dispatcher that is imported implicitly above for sendReceive and the futures.
   */
  override def executionContext(): ExecutionContext = dispatcher
  
  /**
   * Query pattern: spray's unmarshal step fails the future when the status is not a success or
   * when the JSON body cannot be read as the declared type, here a sequence of plain strings.
   */
  def ipspaces(credentials: Credentials): Future[Seq[String]] = {
    audit(credentials, DESCRIBE_IPSPACES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[String]]
      pipeline {
        // withPath replaces any path that settings.uri already has but keeps its scheme, authority
        // and query, so a base whose path is /x still ends up at /zapi/ip-spaces.
        Get(settings.uri.withPath(Uri.Path("/zapi/ip-spaces")))
      } handleErrors
    }
  }
  
  /**
   * Same query pattern as ipspaces, with each element read as an IpSpaceAndBroadcastDomain.
   */
  def broadcastDomains(credentials: Credentials): Future[Seq[Messages.IpSpaceAndBroadcastDomain]] = {
    audit(credentials, DESCRIBE_BROADCAST_DOMAINS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.IpSpaceAndBroadcastDomain]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/broadcast-domains")))
      } handleErrors
    }
  }
  
  /**
   * Command pattern: noResponsePipeline unmarshals to HttpResponse, so a success status yields the
   * response itself and its body is never parsed into a domain type.
   */
  def deleteBroadcastDomain(credentials: Credentials, deleteBroadcastDomainRequest: Messages.DeleteBroadcastDomainRequest): Future[Any] = {
    audit(credentials, deleteBroadcastDomainRequest) {
      noResponsePipeline(credentials) {
        // The request message is the audit subject and is also marshalled as the DELETE body, with
        // nothing added to the path.
        Delete(settings.uri.withPath(Uri.Path("/zapi/broadcast-domains")), deleteBroadcastDomainRequest)
      } handleErrors
    }
  }
  
  def deleteIpSpace(credentials: Credentials, name: String): Future[Any] = {
    // With no request message, the call is audited under a companion label and the name is passed
    // as a named value.
    audit(credentials, DELETE_IPSPACE, "name" -> name) {
      noResponsePipeline(credentials) {
        // The bare name string is sent as the DELETE body rather than in the path, whereas
        // destroySvm puts its name in the path instead.
        Delete(settings.uri.withPath(Uri.Path("/zapi/ip-spaces")), name)
      } handleErrors
    }
  }
  
  /**
   * The version comes back as a structured OntapVersion message, not as a plain string.
   */
  def ontapVersion(credentials: Credentials): Future[Messages.OntapVersion] = {
    audit(credentials, GET_ONTAP_VERSION) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.OntapVersion]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/ontap-version")))
      } handleErrors
    }
  }
  
  /**
   * Creation and deletion of broadcast domains share the /zapi/broadcast-domains path and differ
   * only by POST versus DELETE.
   */
  def createBroadcastDomain(credentials: Credentials, createBroadcastDomainRequest: Messages.CreateBroadcastDomainRequest): Future[Any] = {
    audit(credentials, createBroadcastDomainRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/broadcast-domains")), createBroadcastDomainRequest)
      } handleErrors
    }
  }
  
  def createIpSpace(credentials: Credentials, name: String): Future[Any] = {
    audit(credentials, CREATE_IPSPACE, "name" -> name) {
      noResponsePipeline(credentials) {
        // Mirrors deleteIpSpace on the same path: the bare name is the POST body.
        Post(settings.uri.withPath(Uri.Path("/zapi/ip-spaces")), name)
      } handleErrors
    }
  }

  // The ZAPI target and its login travel as request headers
  val addZapiCredentials = (credentials: Credentials) => {
    // Each addHeader is a request transformer, and ~> chains them left to right. A new chain is
    // built for each call from that call's credentials, so requests made with different
    // credentials never share headers.
    addHeader("zapi_ip", credentials.ip) ~>
    addHeader("zapi_username", credentials.userName) ~>
    addHeader("zapi_password", credentials.password)
  }

  // For calls whose response body is not read
  def noResponsePipeline(credentials: Credentials): HttpRequest => Future[Any] = (
    addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[HttpResponse]
  )
  
  override def setAutoSupportProxy(credentials: Credentials, setAsupProxy: AsupModifyProxyUrlRequest): Future[Any] = {
    audit(credentials, setAsupProxy) {
      // apply is written out here, but it behaves the same as the plain block application that the
      // other commands use.
      noResponsePipeline(credentials).apply {
        Put(settings.uri.withPath(Uri.Path("/zapi/autosupport")), setAsupProxy)
      } handleErrors
    }
  }
  
  def vlanPortsByVlanId(credentials: Credentials, vlanId: Int): Future[Seq[VlanConfiguration]] = {
    audit(credentials, DESCRIBE_VLANS, "vlanId" -> vlanId) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[VlanConfiguration]]
      pipeline {
        // The numeric id is sent as a query parameter, so vlanId 42 gives /zapi/vlans?vlanId=42;
        // the id is also passed to audit as a named value.
        Get(settings.uri.withPath(Uri.Path("/zapi/vlans")).withQuery(("vlanId", vlanId.toString())))
      } handleErrors
    }
  }
  
  def vlanPorts(credentials: Credentials): Future[Seq[VlanConfiguration]] = {
    audit(credentials, DESCRIBE_VLANS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[VlanConfiguration]]
      pipeline {
        // The unfiltered listing reads /zapi/vlan_ports, not /zapi/vlans, yet it shares the
        // DESCRIBE_VLANS label with the filtered call.
        Get(settings.uri.withPath(Uri.Path("/zapi/vlan_ports")))
      } handleErrors
    }
  }
  
  def createVlan(credentials: Credentials, createVlanRequest: CreateVlanPortRequest): Future[Any] = {
    audit(credentials, createVlanRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/vlans")), createVlanRequest)
      } handleErrors
    }
  }
  
  def deleteVlan(credentials: Credentials, deleteVlanRequest: DeleteVlanPortRequest): Future[Any] = {
    audit(credentials, deleteVlanRequest) {
      noResponsePipeline(credentials) {
        Delete(settings.uri.withPath(Uri.Path("/zapi/vlans")), deleteVlanRequest)
      } handleErrors
    }
  }
   
  /**
   * Plain network routes are posted to /zapi/network-routes, while routing-group routes in
   * addRoutingGroupRoute go to /zapi/routes.
   */
  def addNetworkRoute(credentials: Credentials, createNetworkRouteRequest: Messages.CreateNetworkRouteRequest): Future[Any] = {
    audit(credentials, createNetworkRouteRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/network-routes")), createNetworkRouteRequest)
      } handleErrors
    }
  }
  
  def addRoutingGroupRoute(credentials: Credentials, addRoutingGroupRouteZapi: Messages.CreateRoutingGroupRouteRequest): Future[Any] = {
    audit(credentials, addRoutingGroupRouteZapi) {
      noResponsePipeline(credentials) {
        // No routing-group name goes into the path; the whole request message identifies the
        // route.
        Post(settings.uri.withPath(Uri.Path("/zapi/routes")), addRoutingGroupRouteZapi)
      } handleErrors
    }
  }
  
  /**
   * The result is read as a List rather than a Seq, so callers get List operations directly.
   */
  def snapshotPolicies(credentials: Credentials): Future[List[SnapshotPolicy]] = {
    audit(credentials, DESCRIBE_SNAPSHOT_POLICIES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[SnapshotPolicy]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/snapshot-policies")))
      } handleErrors
    }
  }
  
  def routingGroupRoutes(credentials: Credentials): Future[List[RoutingGroupRouteResponse]] = {
    audit(credentials, GET_ROUTING_GROUP_ROUTES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[RoutingGroupRouteResponse]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/routing_group_routes")))
      } handleErrors
    }
  }
  
  def createExportRule(credentials: Credentials, createExportRuleRequest: Messages.CreateExportRuleRequest): Future[Any] = {
    audit(credentials, createExportRuleRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/export-rules")), createExportRuleRequest)
      } handleErrors
    }
  }
  
  def exportRules(credentials: Credentials): Future[List[Messages.ExportRule]] = {
    // This listing is not wrapped in audit: the pipeline's future goes through handleErrors and is
    // returned as is.
    val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.ExportRule]]
    pipeline {
      Get(settings.uri.withPath(Uri.Path("/zapi/export-rules")))
    } handleErrors
  }
  
  /**
   * The license request is both the audit subject and the POST body; the reply body is ignored.
   */
  def addLicense(credentials: Credentials, addLicenseRequest: AddLicenseRequest): Future[Any] = {
    audit(credentials, addLicenseRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/licenses")), addLicenseRequest)
      } handleErrors
    }
  }
  
  /**
   * The type annotation names SystemInfo while the unmarshaller names Messages.SystemInfo; through
   * the Messages._ import both refer to the same type.
   */
  def systemInfo(credentials: Credentials): Future[SystemInfo] = {
    audit(credentials, GET_SYSTEM_INFO) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.SystemInfo]
      pipeline { 
        Get(settings.uri.withPath(Uri.Path("/zapi/system-info")))
      } handleErrors
    }
  }
  
  def backupUrl(credentials: Credentials): Future[String] = {
    audit(credentials, GET_BACKUP_URL) {
      // The backup URL is taken from the whole response body as a String.
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[String]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/backup-url")))
      } handleErrors
    }
  }
  
  def modifyBackupUrl(credentials: Credentials, modifyBackupSettingsRequest: ModifyBackupSettingsRequest): Future[Any] = {
    audit(credentials, modifyBackupSettingsRequest) {
      noResponsePipeline(credentials) {
        // Reading and changing the backup URL use the same /zapi/backup-url path and differ only
        // by GET versus PUT.
        Put(settings.uri.withPath(Uri.Path("/zapi/backup-url")), modifyBackupSettingsRequest)
      } handleErrors
    }
  }
  
  def setBackupPassword(credentials: Credentials, backupSettingsPasswordRequest: BackupSettingsPasswordRequest): Future[Any] = {
    audit(credentials, backupSettingsPasswordRequest) {
      noResponsePipeline(credentials) {
        // The password travels inside the marshalled request message as a PUT body, not in a
        // header or the query.
        Put(settings.uri.withPath(Uri.Path("/zapi/backup-password")), backupSettingsPasswordRequest)
      } handleErrors
    }
  }
  
  def licenses(credentials: Credentials): Future[Seq[License]] = {
    audit(credentials, GET_LICENSES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.License]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/licenses")))
      } handleErrors
    }
  }
  
  def virtualMachineAccountIdInfo(credentials: Credentials, node: String): Future[VirtualMachineInstanceInfo] = {
    audit(credentials, GET_VIRTUAL_MACHINE_INSTANCE_INFO, "node" -> node) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.VirtualMachineInstanceInfo]
      pipeline {
        // The node name is the only selector, sent as the node query parameter and also recorded
        // as a named audit value.
        Get(settings.uri.withPath(Uri.Path("/zapi/virtual-machine-instance-info")).withQuery(("node", node)))
      } handleErrors
    }
  }
  
  def createExportPolicy(credentials: Credentials, createExportPolicyRequest: Messages.CreateExportPolicyRequest): Future[Any] = {
    audit(credentials, createExportPolicyRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/export-policies")), createExportPolicyRequest)
      } handleErrors
    }
  }
  
  def exportPolicies(credentials: Credentials): Future[List[Messages.ExportPolicy]] = {
    // Like exportRules, this listing runs without the audit wrapper.
    val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.ExportPolicy]]
    pipeline {
      Get(settings.uri.withPath(Uri.Path("/zapi/export-policies")))
    } handleErrors
  }
  
  def deleteExportPolicy(credentials: Credentials, deleteExportPolicyRequest: DeleteExportPolicyRequest): Future[Any] = {
    audit(credentials, deleteExportPolicyRequest) {
      noResponsePipeline(credentials) {
        Delete(settings.uri.withPath(Uri.Path("/zapi/export-policies")), deleteExportPolicyRequest)
      } handleErrors
    }
  }
  
  /**
   * A cluster is created by POST to /zapi/clusters, the same path that clusterInfo reads with GET.
   */
  def createCluster(credentials: Credentials, createClusterRequest: Messages.CreateClusterRequest): Future[Any] = {
    audit(credentials, createClusterRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/clusters")), createClusterRequest)
      } handleErrors
    }
  }
  
  def clusterInfo(credentials: Credentials): Future[Messages.ClusterInfo] = {
    audit(credentials, GET_CLUSTER_INFO) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.ClusterInfo]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/clusters")))
      } handleErrors
    }
  }
  
  def clusterActive(credentials: Credentials): Future[Messages.ClusterActive] = {
    audit(credentials, IS_CLUSTER_AVAILABLE) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.ClusterActive]
      pipeline {
        // Availability has its own sub-path and is read as a ClusterActive message, separate from
        // the full ClusterInfo.
        Get(settings.uri.withPath(Uri.Path("/zapi/clusters/available")))
      } handleErrors
    }
  }
  
  /**
   * Nodes are listed from /zapi/nodes rather than under the cluster path.
   */
  def nodes(credentials: Credentials): Future[Seq[Messages.ClusterNode]] = {
    audit(credentials, GET_CLUSTER_NODES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.ClusterNode]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/nodes")))
      } handleErrors
    }
  }
  
  def createLif(credentials: Credentials, createLifRequest: Messages.CreateLifRequest): Future[String] = {
    audit(credentials, createLifRequest) {
      // Unlike the other create commands, this one reads the reply body and returns it as a
      // String.
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[String]
      pipeline {
        Post(settings.uri.withPath(Uri.Path("/zapi/lifs")), createLifRequest)
      } handleErrors
    }
  }
  
  def lifs(credentials: Credentials, svmName: Option[String] = None): Future[Seq[Messages.LifResponse]] = {
    // The Option itself is passed to audit, so None is handed over as None rather than left out.
    audit(credentials, DESCRIBE_LIFS, "svmName" -> svmName) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.LifResponse]]
      svmName match {
        case Some(svm) =>
          pipeline {
            // withQuery on the base uri replaces any query it already has, and the withPath that
            // follows keeps it, so Some("svm1") gives /zapi/lifs?svm_name=svm1.
            Get(settings.uri.withQuery(("svm_name", svm)).withPath(Uri.Path("/zapi/lifs")))
          } handleErrors
        // Without a filter, the base uri's own query, if it has one, is kept unchanged.
        case None => 
          pipeline {
            Get(settings.uri.withPath(Uri.Path("/zapi/lifs")))
          } handleErrors
      }
    }
  }
  
  def physicalPorts(credentials: Credentials): Future[List[Messages.DetailedPort]] = {
    audit(credentials, DESCRIBE_PORTS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.DetailedPort]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/physical_ports")))
      } handleErrors
    }
  }

  def deleteLif(credentials: Credentials, deleteLifRequest: Messages.DeleteLifRequest): Future[Any] = {
    audit(credentials, deleteLifRequest) {
      noResponsePipeline(credentials) {
        Delete(settings.uri.withPath(Uri.Path("/zapi/lifs")), deleteLifRequest)
      } handleErrors
    }
  }
  
  def createSvm(credentials: Credentials, createSvmRequest: Messages.CreateSvmRequest): Future[Any] = {
    audit(credentials, createSvmRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/svms")), createSvmRequest)
      } handleErrors
    }
  }
  
  def destroySvm(credentials: Credentials, svmName: String): Future[Any] = {
    audit(credentials, DESTROY_SVM, "svmName" -> svmName) {
      noResponsePipeline(credentials) {
        // The SVM name is added as one extra path segment, so svm1 gives DELETE /zapi/svms/svm1
        // with no body.
        Delete(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName))
      } handleErrors
    }
  }
  
  def stopSvm(credentials: Credentials, svmName: String): Future[Any] = {
    audit(credentials, STOP_SVM, "svmName" -> svmName) {
      noResponsePipeline(credentials) {
        // A bodiless PUT in which the trailing stop segment names the action.
        Put(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName / "stop"))
      } handleErrors
    }
  }
  
  def setSvmProtocols(credentials: Credentials, enableProtocols: EnableSvmProtocols): Future[Any] = {
    audit(credentials, enableProtocols) {
      noResponsePipeline(credentials) {
        // The path segment is read from the message's svmName, and the whole message is also sent
        // as the PUT body.
        Put(settings.uri.withPath(Uri.Path("/zapi/svms") / enableProtocols.svmName / "protocols"), enableProtocols)
      } handleErrors
    }
  }
  
  def nfsStatus(credentials: Credentials, svmName: String): Future[Messages.NfsStatuses.NfsStatus] = {
    audit(credentials, GET_NFS_STATUS, "svmName" -> svmName) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Messages.NfsStatuses.NfsStatus]
      pipeline {
        // The status is read as a Messages.NfsStatuses.NfsStatus from the SVM's nfs_status
        // sub-path.
        Get(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName / "nfs_status"))
      } handleErrors
    }
  }
  
  def modifySvmPassword(credentials: Credentials, modifySvmPasswordRequest: Messages.ModifySvmPasswordRequest): Future[Any] = {
    audit(credentials, modifySvmPasswordRequest) {
      noResponsePipeline(credentials) {
        // Like setSvmProtocols, the SVM name comes from the message for the path while the full
        // message is the body.
        Put(settings.uri.withPath(Uri.Path("/zapi/svms") / modifySvmPasswordRequest.svmName / "modify_password"), modifySvmPasswordRequest)
      } handleErrors
    }
  }
  
  /**
   * Lists every SVM without a filter; svm_name filtering appears only in lifs and
   * volumeSisPreferences.
   */
  def svms(credentials: Credentials): Future[List[Messages.SvmResponse]] = {
    audit(credentials, DESCRIBE_SVMS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.SvmResponse]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/svms")))
      } handleErrors
    }
  }
  
  def enableNfs(credentials: Credentials, svmName: String): Future[Any] = {
    audit(credentials, ENABLE_NFS, "svmName" -> svmName) {
      noResponsePipeline(credentials) {
        // Targets the same protocols path as setSvmProtocols, but uses POST and a body built here
        // from the SVM name, the string nfs and true.
        Post(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName / "protocols"), SvmProtocol(svmName, "nfs", true))
      } handleErrors
    }
  }

  // Audit suffix telling whether the volume listing is filtered by name
  val fVolName = (volName: Option[String]) => volName map (_ => "with filter") getOrElse("")
  
  def volumes(credentials: Credentials, svmName: String, volumeName: Option[String]): Future[Seq[Messages.Volume]] = {
    // The label is GET_SVM_VOLUMES, a space and fVolName's suffix: Some("vol1") gives "Get SVM
    // volumes with filter", and None gives "Get SVM volumes " with a trailing space.
    audit(credentials, s"${GET_SVM_VOLUMES} ${fVolName(volumeName)}", "svmName" -> svmName, "volumeName" -> volumeName) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.Volume]]
      volumeName match {
        case Some(name) => pipeline {
          // A name filter becomes the volumeName query parameter added after the SVM's volumes
          // path.
          Get(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName / "volumes").withQuery(("volumeName", name)))
        } handleErrors
        // With no filter, the path is the same and no query is added.
        case None => pipeline {
          Get(settings.uri.withPath(Uri.Path("/zapi/svms") / svmName / "volumes"))
        } handleErrors
      }
    }
  }
  
  def createSvmDns(credentials: Credentials, createSvmDnsRequest: Messages.CreateSvmDnsRequest): Future[Any] = {
    audit(credentials, createSvmDnsRequest) {
      noResponsePipeline(credentials) {
        Put(settings.uri.withPath(Uri.Path("/zapi/svms") / createSvmDnsRequest.svmName / "create_dns"), createSvmDnsRequest)
      } handleErrors
    }
  }
  
  /**
   * Users are listed at the cluster level, and the call takes no SVM name.
   */
  def users(credentials: Credentials): Future[List[Messages.UserResponse]] = {
    audit(credentials, DESCRIBE_USERS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[List[Messages.UserResponse]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/users")))
      } handleErrors
    }
  }
  
  def createUser(credentials: Credentials, createUserRequest: Messages.CreateUserRequest): Future[Any] = {
    audit(credentials, createUserRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/users")), createUserRequest)
      } handleErrors
    }
  }
  
  /**
   * The aggregate is created by POST to the collection path, while the later aggregate commands
   * put the name in the path.
   */
  def createAggregate(credentials: Credentials, createAggregateRequest: Messages.CreateAggregateRequest): Future[Any] = {
    audit(credentials, createAggregateRequest) {
      noResponsePipeline(credentials) {
        Post(settings.uri.withPath(Uri.Path("/zapi/aggregates")), createAggregateRequest)
      } handleErrors
    }
  }
  
  def deleteAggregate(credentials: Credentials, deleteAggregateRequest: Messages.DeleteAggregateRequest): Future[Any] = {
    audit(credentials, deleteAggregateRequest) {
      noResponsePipeline(credentials) {
        // The aggregate name from the message becomes a path segment, and the full message is also
        // marshalled as the DELETE body.
        Delete(settings.uri.withPath(Uri.Path("/zapi/aggregates") / deleteAggregateRequest.aggregateName), deleteAggregateRequest)
      } handleErrors
    }
  }
  
  def offlineAggregate(credentials: Credentials, offlineAggregateRequest: Messages.OfflineAggregateRequest): Future[Any] = {
    audit(credentials, offlineAggregateRequest) {
      noResponsePipeline(credentials) {
        // A PUT to the aggregate's offline sub-path that carries the request as its body.
        Put(settings.uri.withPath(Uri.Path("/zapi/aggregates") / offlineAggregateRequest.aggregateName / "offline"), offlineAggregateRequest)
      } handleErrors
    }
  } 
  
  def addDisksToAggregate(credentials: Credentials, addDisksToAggregateRequest: Messages.AddDisksToAggregateRequest): Future[Any] = {
    audit(credentials, addDisksToAggregateRequest) {
      noResponsePipeline(credentials) {
        // Disks are added by PUT to the aggregate's disks sub-path, with the request body listing
        // what to add.
        Put(settings.uri.withPath(Uri.Path("/zapi/aggregates") / addDisksToAggregateRequest.aggregateName / "disks"), addDisksToAggregateRequest)
      } handleErrors
    }
  }
  
  def aggregates(credentials: Credentials): Future[Seq[Messages.Aggregate]] = {
    audit(credentials, DESCRIBE_AGGREGATES) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.Aggregate]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/aggregates")))
      } handleErrors
    }
  }
  
  def assignDisks(credentials: Credentials, nodeName: String, diskName: String): Future[Any] = {
    audit(credentials, ASSIGN_DISKS, "nodeName" -> nodeName, "diskName" -> diskName) {
      noResponsePipeline(credentials) {
        // The disk is addressed in the path, and the node to assign it to is the POST body as a
        // plain string; both names are audited as named values.
        Post(settings.uri.withPath(Uri.Path("/zapi/disks") / diskName / "assign"), nodeName)
      } handleErrors
    }
  }
  
  def disks(credentials: Credentials): Future[Seq[Messages.Disk]] = {
    audit(credentials, GET_DISKS) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[Seq[Messages.Disk]]
      pipeline {
        Get(settings.uri.withPath(Uri.Path("/zapi/disks")))
      } handleErrors
    }
  }
  
  def offlineVolume(credentials: Credentials, stopVolume: Messages.StopVolumeRequest): Future[Any] = {
    audit(credentials, stopVolume) {
      noResponsePipeline(credentials) {
        // The volume's name from the message forms the path, and offline is the action segment.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / stopVolume.name / "offline"), stopVolume)
      } handleErrors
    }
  }  
  
  def unmountVolume(credentials: Credentials, unmountVolume: Messages.UnmountVolumeRequest): Future[Any] = {
    audit(credentials, unmountVolume) {
      noResponsePipeline(credentials) {
        // Same shape as offlineVolume, with unmount as the action segment.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / unmountVolume.name / "unmount"), unmountVolume)
      } handleErrors
    }
  }
  
  def assignExportPolicy(credentials: Credentials, assignExportPolicyRequest: Messages.AssignExportPolicyRequest): Future[Any] = {
    audit(credentials, assignExportPolicyRequest) {
      noResponsePipeline(credentials) {
        // Addressed by the message's volumeName field, whereas offline and unmount use a field
        // called name.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / assignExportPolicyRequest.volumeName / "export-policy"), assignExportPolicyRequest)
      } handleErrors
    }
  }
  
  def destroyVolume(credentials: Credentials, removeVolume: Messages.RemoveVolumeRequest): Future[Any] = {
    audit(credentials, removeVolume) {
      noResponsePipeline(credentials) {
        // The volume name appears in the path, and the full removal message is sent as the DELETE
        // body.
        Delete(settings.uri.withPath(Uri.Path("/zapi/volumes") / removeVolume.name), removeVolume)
      } handleErrors
    }
  }
  
  def createVolume(credentials: Credentials, createVolumeRequest: Messages.CreateVolumeRequest): Future[String] = {
    audit(credentials, createVolumeRequest) {
      // Like createLif, the reply body is returned as a String; the new volume's name is in the
      // path as well as the body.
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[String]
      pipeline {
        Post(settings.uri.withPath(Uri.Path("/zapi/volumes") / createVolumeRequest.volumeName), createVolumeRequest)
      } handleErrors
    }
  }
  
  def enableSis(credentials: Credentials, request: Messages.EnableVolumeSisRequest): Future[Any] = {
    audit(credentials, request) {
      noResponsePipeline(credentials) {
        // Enable and configure are sibling sub-paths under the volume's efficiency segment, and
        // each takes its own request message as the PUT body.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / request.volumeName / "efficiency" / "enable"), request)
      } handleErrors
    }
  }
  
  def configureSis(credentials: Credentials, request: Messages.ConfigureVolumeSisRequest): Future[Any] = {
    audit(credentials, request) {
      noResponsePipeline(credentials) {
        // Sent as a PUT to the configure sub-path under efficiency, with the configuration request
        // as the body.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / request.volumeName / "efficiency" / "configure"), request)
      } handleErrors
    }
  }

  def volumeSisPreferences(credentials: Credentials, request: Messages.VolumeSisPreferencesRequest): Future[StorageEfficiencyPreferences] = {
    audit(credentials, request) {
      val pipeline = addZapiCredentials(credentials) ~> sendReceive ~> unmarshal[StorageEfficiencyPreferences]
      pipeline {
        // A GET that still carries the request message as a body. The SVM name is also copied into
        // the svm_name query parameter and the volume name into the path, and the reply is parsed
        // as StorageEfficiencyPreferences.
        Get(settings.uri.withQuery(("svm_name", request.svmName)).withPath(Uri.Path("/zapi/volumes") / request.volumeName / "efficiency"), request)
      } handleErrors
    }
  }
  
  def cloneVolume(credentials: Credentials, cloneVolumeRequest: Messages.CloneVolumeRequest): Future[Any] = {
    audit(credentials, cloneVolumeRequest) {
      noResponsePipeline(credentials) {
        // The clone is addressed under the parent volume's name, not under the new clone's name.
        Post(settings.uri.withPath(Uri.Path("/zapi/volumes") / cloneVolumeRequest.parentVolume / "clone"), cloneVolumeRequest)
      } handleErrors
    }
  }
  
  def setVolumeAutoSize(credentials: Credentials, request: Messages.SetVolumeAutosizeRequest): Future[Any] = {
    audit(credentials, request) {
      noResponsePipeline(credentials) {
        // A PUT to the volume's autosize sub-path, with the autosize settings as the body.
        Put(settings.uri.withPath(Uri.Path("/zapi/volumes") / request.volumeName / "autosize"), request)
      } handleErrors
    }
  }
}

/**
 * Action labels for audit calls that have no request message; each is a fixed string, and volumes
 * alone adds a suffix to its label.
 */
object RestZapiClient {
  val DESCRIBE_AGGREGATES = "Describe Aggregates"
  val DESCRIBE_IPSPACES = "Describe IP Spaces"
  val DESCRIBE_BROADCAST_DOMAINS = "Describe Broadcast Domains"
  val DESCRIBE_VLANS = "Describe VLANs"
  val DESCRIBE_SVMS = "Describe SVMs"
  val DESTROY_SVM = "Destroy SVM"
  val STOP_SVM = "Stop SVM"
  val DESCRIBE_LIFS = "Describe LIFs"
  val DESCRIBE_PORTS = "Describe Ports"
  val DESCRIBE_USERS = "Describe Users"
  val GET_NFS_STATUS = "Get NFS status"
  val ENABLE_NFS = "Enable NFS"
  val GET_ROUTING_GROUP_ROUTES = "Get Routing-Group Routes"
  val GET_DISKS = "Get Disks"
  val GET_EXPORT_POLICIES = "Get Export Policies"
  val GET_EXPORT_RULES = "Get Export Rules"
  val DESCRIBE_SNAPSHOT_POLICIES = "Describe Snapshot policies"
  /**
   * Combined with fVolName's suffix in volumes, this label tells filtered and unfiltered listings
   * apart.
   */
  val GET_SVM_VOLUMES = "Get SVM volumes"
  val GET_CLUSTER_VOLUMES = "Get Cluster Volumes"
  val ASSIGN_DISKS = "Assign Disks"
  val GET_CLUSTER_INFO = "Get Cluster Info"
  val IS_CLUSTER_AVAILABLE = "Is Cluster Available"
  val GET_SYSTEM_INFO = "Get System Info"
  val GET_ONTAP_VERSION = "Get Data Ontap Version"
  val GET_BACKUP_URL = "Get Backup Url"
  val SET_BACKUP_URL = "Set Backup Url"
  val GET_CLUSTER_NODES = "Get Cluster Nodes"
  val MODIFY_BACKUP_URL = "Modify Backup Url"
  val SET_BACKUP_PASSWORD = "Set Backup Password"
  val GET_LICENSES = "Get Licenses"
  val CREATE_IPSPACE = "Create IP Space"
  val DELETE_IPSPACE = "Delete IP Space"
  val GET_VIRTUAL_MACHINE_INSTANCE_INFO = "Get Virtual Machine Instance Info"
}
