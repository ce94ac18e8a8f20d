package com.soltevo.oncloud.simplicator.server.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.common.storage.{Capacity, StorageEfficiencyPreferences}
import com.soltevo.oncloud.simplicator.client.zapi._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._

import scala.concurrent.{ExecutionContext, Future}
import scala.xml.{Elem, Node, NodeSeq}

trait ConcreteZapiService extends ZapiProtocol with TextConversion {
  val actorSystem: ActorSystem

  override def executionContext(): ExecutionContext = actorSystem.dispatcher

  val maxRecords = 100

  def ontapVersion(credentials: Credentials): Future[OntapVersion] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <system-get-version/>
                  </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[OntapVersion](credentials, request)(_ \\ "results") { info =>
      val numbers = "\\d+".r.findAllIn((info \ "version").text).map(_.toInt).toList.padTo(3, 0)
      OntapVersion(numbers(0), numbers(1), numbers(2))
    }.map(_.head)
  }

  def broadcastDomains(credentials: Credentials): Future[Seq[IpSpaceAndBroadcastDomain]] = {
    val request = <netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                    <net-port-broadcast-domain-get-iter>
                      <desired-attributes>
                        <net-port-broadcast-domain-info>
                            <broadcast-domain/>
                            <ipspace/>
                        </net-port-broadcast-domain-info>
                      </desired-attributes>
                    </net-port-broadcast-domain-get-iter>
                  </netapp>

    zapiCall[IpSpaceAndBroadcastDomain](credentials, request)(_ \\ "net-port-broadcast-domain-info") { info =>
      IpSpaceAndBroadcastDomain((info \ "ipspace").text, (info \ "broadcast-domain").text)
    }
  }

  def ipspaces(credentials: Credentials): Future[Seq[String]] = {
    val request = <netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                    <net-ipspaces-get-iter>
                      <desired-attributes>
                        <net-ipspaces-info>
                          <ipspace/>
                        </net-ipspaces-info>
                      </desired-attributes>
                    </net-ipspaces-get-iter>
                  </netapp>

    zapiCall[String](credentials, request)(_ \\ "net-ipspaces-info")(info => (info \ "ipspace").text)
  }

  def deleteBroadcastDomain(credentials: Credentials, deleteBroadcastDomainRequest: DeleteBroadcastDomainRequest): Future[Any] = {

    (this.post(credentials) _)(<netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-port-broadcast-domain-destroy>
                                   <broadcast-domain>{deleteBroadcastDomainRequest.name}</broadcast-domain>
                                   <ipspace>{deleteBroadcastDomainRequest.ipSpace}</ipspace>
                                 </net-port-broadcast-domain-destroy>
                               </netapp>)
  }

  override def deleteIpSpace(credentials: Credentials, name: String): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-ipspaces-destroy>
                                   <ipspace>{name}</ipspace>
                                 </net-ipspaces-destroy>
                               </netapp>)
  }

  def svms(credentials: Credentials): Future[Seq[SvmResponse]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <vserver-get-iter>
                      <desired-attributes>
                        <vserver-info>
                          <state/>
                          <vserver-name/>
                          <vserver-type/>
                          <allowed-protocols>
                            <protocol/>
                          </allowed-protocols>
                        </vserver-info>
                      </desired-attributes>
                    </vserver-get-iter>
                  </netapp>

    zapiCall[SvmResponse](credentials, request)(_ \\ "vserver-info") { info =>
      val svmType = (info \ "vserver-type").text match {
        case "admin"   => SvmTypes.admin
        case "node"    => SvmTypes.node
        case "cluster" => SvmTypes.cluster
        case "data"    => SvmTypes.data
        case "system"  => SvmTypes.system
      }
      val allowedProtocols = (info \ "allowed-protocols" \ "protocol").map(_.text).collect { case "nfs" => Protocols.nfs }
      SvmResponse((info \ "vserver-name").text, SvmStates.withName((info \ "state").text), svmType, allowedProtocols)
    }
  }

  def nodes(credentials: Credentials): Future[Seq[ClusterNode]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <system-node-get-iter>
                      <desired-attributes>
                        <node-details-info>
                          <node/>
                          <node-model/>
                          <is-node-healthy/>
                        </node-details-info>
                      </desired-attributes>
                    </system-node-get-iter>
                  </netapp>

    zapiCall[ClusterNode](credentials, request)(_ \\ "node-details-info") { info =>
      ClusterNode((info \ "node").text, (info \ "node-model").text, toBoolean((info \ "is-node-healthy").text))
    }
  }

  def aggregates(credentials: Credentials): Future[Seq[Aggregate]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <aggr-get-iter>
                      <desired-attributes>
                        <aggr-attributes>
                          <aggr-space-attributes>
                            <size-available/>
                            <size-total></size-total>
                          </aggr-space-attributes>
                          <aggr-raid-attributes>
                            <state/>
                          </aggr-raid-attributes>
                          <aggregate-name/>
                        </aggr-attributes>
                      </desired-attributes>
                    </aggr-get-iter>
                  </netapp>

    zapiCall[Aggregate](credentials, request)(_ \\ "aggr-attributes") { info =>
      def gigabytes(text: String) = Capacity(toLong(text) / Capacity.capacityUnits.GB.bytesFactor, Capacity.capacityUnits.GB)
      Aggregate((info \ "aggregate-name").text,
                gigabytes((info \ "aggr-space-attributes" \ "size-available").text),
                gigabytes((info \ "aggr-space-attributes" \ "size-total").text),
                (info \ "aggr-raid-attributes" \ "state").text)
    }
  }

  def deleteAggregate(credentials: Credentials, deleteAggregateRequest: DeleteAggregateRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <aggr-destroy>
                                   <aggregate>{deleteAggregateRequest.aggregateName}</aggregate>
                                 </aggr-destroy>
                               </netapp>)
  }

  def offlineAggregate(credentials: Credentials, offlineAggregateRequest: OfflineAggregateRequest): Future[Any] = {
      (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
        <aggr-offline>
          <aggregate>{offlineAggregateRequest.aggregateName}</aggregate>
          <unmount-volumes>false</unmount-volumes>
        </aggr-offline>
      </netapp>)
  }

  def lifs(credentials: Credentials, svmName: Option[String] = None): Future[Seq[LifResponse]] = {
    val request = <netapp vfiler={svmName.orNull} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
            <net-interface-get-iter>
              <desired-attributes>
                <net-interface-info>
                  <address/>
                  <data-protocols>
                    <data-protocol/>
                  </data-protocols>
                  <firewall-policy/>
                  <interface-name/>
                  <operational-status/>
                  <vserver/>
                  <role/>
                </net-interface-info>
              </desired-attributes>
            </net-interface-get-iter>
          </netapp>

    zapiCall[LifResponse](credentials, request) { response =>
      (response \\ "net-interface-info").filter(info => (info \ "role").text == "data")
    } { info =>
      LifResponse((info \ "interface-name").text,
                  (info \ "address").text,
                  LifStatuses.withName((info \ "operational-status").text),
                  (info \ "data-protocols" \ "data-protocol").map(_.text),
                  (info \ "firewall-policy").text,
                  (info \ "vserver").text,
                  LifRoles.data)
    }
  }

  def clusterLifs(credentials: Credentials): Future[Seq[LifResponse]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
            <net-interface-get-iter>
              <desired-attributes>
                <net-interface-info>
                  <address/>
                  <data-protocols>
                    <data-protocol/>
                  </data-protocols>
                  <firewall-policy/>
                  <interface-name/>
                  <operational-status/>
                  <vserver/>
                  <role/>
                </net-interface-info>
              </desired-attributes>
            </net-interface-get-iter>
          </netapp>

    zapiCall[LifResponse](credentials, request) { response =>
      (response \\ "net-interface-info").filter(info => (info \ "role").text == "cluster")
    } { info =>
      LifResponse((info \ "interface-name").text,
                  (info \ "address").text,
                  LifStatuses.withName((info \ "operational-status").text),
                  (info \ "data-protocols" \ "data-protocol").map(_.text),
                  (info \ "firewall-policy").text,
                  (info \ "vserver").text,
                  LifRoles.cluster)
    }
  }

  def vlanPortsByVlanId(credentials: Credentials, vlanId: Int): Future[Seq[VlanConfiguration]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <net-vlan-get-iter>
                      <desired-attributes>
                        <vlan-info>
                          <vlanid/>
                          <interface-name/>
                          <node/>
                        </vlan-info>
                      </desired-attributes>
                      <query>
                        <vlan-info>
                          <vlanid>{vlanId}</vlanid>
                        </vlan-info>
                      </query>
                    </net-vlan-get-iter>
                  </netapp>

    zapiCall[VlanConfiguration](credentials, request)(_ \\ "vlan-info") { info =>
      VlanConfiguration(toLong((info \ "vlanid").text).toInt, (info \ "interface-name").text, (info \ "node").text)
    }
  }

  def vlanPorts(credentials: Credentials): Future[Seq[VlanConfiguration]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <net-vlan-get-iter>
                      <desired-attributes>
                        <vlan-info>
                          <vlanid/>
                          <interface-name/>
                          <node/>
                        </vlan-info>
                      </desired-attributes>
                    </net-vlan-get-iter>
                  </netapp>

    zapiCall[VlanConfiguration](credentials, request)(_ \\ "vlan-info") { info =>
      VlanConfiguration(toLong((info \ "vlanid").text).toInt, (info \ "interface-name").text, (info \ "node").text)
    }
  }

  def physicalPorts(credentials: Credentials): Future[Seq[DetailedPort]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <net-port-get-iter>
                      <desired-attributes>
                        <net-port-info>
                          <port/>
                          <node/>
                          <link-status/>
                          <port-type/>
                          <role/>
                        </net-port-info>
                      </desired-attributes>
                      <query>
                        <net-port-info>
                            <port-type>physical</port-type>
                            <role>data</role>
                        </net-port-info>
                      </query>
                    </net-port-get-iter>
                  </netapp>

    zapiCall[DetailedPort](credentials, request)(_ \\ "net-port-info") { info =>
      DetailedPort((info \ "port").text, (info \ "node").text, (info \ "link-status").text,
                   (info \ "port-type").text, (info \ "role").text)
    }
  }

  def users(credentials: Credentials): Future[Seq[UserResponse]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <security-login-get-iter>
                      <desired-attributes>
                        <security-login-account-info>
                          <application/>
                          <authentication-method/>
                          <role-name/>
                          <user-name/>
                          <vserver/>
                        </security-login-account-info>
                      </desired-attributes>
                    </security-login-get-iter>
                  </netapp>

    zapiCall[UserResponse](credentials, request) { response =>
      (response \\ "security-login-account-info").filter(info => (info \ "application").text == "http" &&
        Set("password", "domain", "nsswitch").contains((info \ "authentication-method").text))
    } { info =>
      val authMethod = (info \ "authentication-method").text match {
        case "password" => AuthMethods.password
        case "domain"   => AuthMethods.domain
        case "nsswitch" => AuthMethods.nsswitch
      }
      UserResponse((info \ "user-name").text, Applications.http, authMethod, (info \ "role-name").text, (info \ "vserver").text)
    }
  }

  def nfsStatus(credentials: Credentials, svmName: String): Future[NfsStatuses.NfsStatus] = {
    val request = <netapp vfiler={svmName} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
            <nfs-status/>
          </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[NfsStatuses.NfsStatus](credentials, request)(_ \\ "results") { info =>
      if (toBoolean((info \ "is-enabled").text)) NfsStatuses.enabled else NfsStatuses.disabled
    }.map(_.headOption.getOrElse(NfsStatuses.disabled))
  }

  def routingGroupRoutes(credentials: Credentials): Future[Seq[RoutingGroupRouteResponse]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <net-routing-group-route-get-iter>
                      <desired-attributes>
                        <routing-group-route-info>
                          <destination-address/>
                          <gateway-address/>
                          <routing-group/>
                          <vserver/>
                        </routing-group-route-info>
                      </desired-attributes>
                    </net-routing-group-route-get-iter>
                  </netapp>

    zapiCall[RoutingGroupRouteResponse](credentials, request)(_ \\ "routing-group-route-info") { info =>
      RoutingGroupRouteResponse((info \ "routing-group").text, (info \ "destination-address").text,
                                (info \ "gateway-address").text, (info \ "vserver").text)
    }
  }

  def enableNfs(credentials: Credentials, svmName: String): Future[Elem] = {
    (this.post(credentials) _)(<netapp vfiler={svmName} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <nfs-enable/>
                               </netapp>)
  }

  def offlineVolume(credentials: Credentials, stopVolume: StopVolumeRequest): Future[Elem] = {
    (this.post(credentials) _)(<netapp vfiler={stopVolume.svm} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
      <volume-offline>
        <name>{stopVolume.name}</name>
      </volume-offline>
    </netapp>)
  }

  def destroyVolume(credentials: Credentials, removeVolume: RemoveVolumeRequest): Future[Elem] = {
    (this.post(credentials) _)(<netapp vfiler={removeVolume.svm} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
      <volume-destroy>
        <name>{removeVolume.name}</name>
      </volume-destroy>
    </netapp>)
  }

  def unmountVolume(credentials: Credentials, unmountVolume: UnmountVolumeRequest): Future[Elem] = {
    (this.post(credentials) _)(<netapp vfiler={unmountVolume.svm} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
      <volume-unmount>
        <volume-name>{unmountVolume.name}</volume-name>
        <force>{unmountVolume.force}</force>
      </volume-unmount>
    </netapp>)
  }

  def createUser(credentials: Credentials, createUserRequest: CreateUserRequest): Future[Elem] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <security-login-create>
                                   <application>{createUserRequest.application.toString}</application>
                                   <authentication-method>{createUserRequest.authMethod.toString}</authentication-method>
                                   <password>{createUserRequest.userCredentials.password}</password>
                                   <role-name>{createUserRequest.role}</role-name>
                                   <user-name>{createUserRequest.userCredentials.userName}</user-name>
                                   <vserver>{createUserRequest.svmName}</vserver>
                                 </security-login-create>
                               </netapp>)
  }

  def createSvm(credentials: Credentials, createSvmRequest: CreateSvmRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <vserver-create>
                                   <name-server-switch>
                                     <nsswitch>{createSvmRequest.nameServerSwitch.toString}</nsswitch>
                                   </name-server-switch>
                                   {
                                   if (createSvmRequest.ipSpace.isDefined) <ipspace>{createSvmRequest.ipSpace.get}</ipspace>
                                   }
                                   <root-volume>{createSvmRequest.rootVolume}</root-volume>
                                   <root-volume-aggregate>{createSvmRequest.rootVolumeAggregate}</root-volume-aggregate>
                                   <root-volume-security-style>{createSvmRequest.rootVolumeSecurityStyle.toString}</root-volume-security-style>
                                   <vserver-name>{createSvmRequest.svmName}</vserver-name>
                                 </vserver-create>
                               </netapp>)
  }

  def addRoutingGroupRoute(credentials: Credentials, addRoutingGroupRouteZapi: CreateRoutingGroupRouteRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-routing-group-route-create>
                                   <destination-address>{addRoutingGroupRouteZapi.destination}</destination-address>
                                   <gateway-address>{addRoutingGroupRouteZapi.gateway}</gateway-address>
                                   {
                                   if (addRoutingGroupRouteZapi.metric.isDefined) <metric>{addRoutingGroupRouteZapi.metric.get}</metric>
                                   }
                                   <routing-group>{addRoutingGroupRouteZapi.routingGroup}</routing-group>
                                   <vserver>{addRoutingGroupRouteZapi.svmName}</vserver>
                                 </net-routing-group-route-create>
                               </netapp>)
  }

  def addNetworkRoute(credentials: Credentials, createNetworkRouteRequest: CreateNetworkRouteRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin" vfiler={createNetworkRouteRequest.svmName}>
                                 <net-routes-create>
                                   <destination>{createNetworkRouteRequest.destination}</destination>
                                   <gateway>{createNetworkRouteRequest.gateway}</gateway>
                                   {
                                   if (createNetworkRouteRequest.metric.isDefined) <metric>{createNetworkRouteRequest.metric.get}</metric>
                                   }
                                 </net-routes-create>
                               </netapp>)
  }

  def createExportPolicy(credentials: Credentials, createExportPolicyRequest: CreateExportPolicyRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin" vfiler={createExportPolicyRequest.svmName}>
                                 <export-policy-create>
                                   <policy-name>{createExportPolicyRequest.exportPolicyName}</policy-name>
                                 </export-policy-create>
                               </netapp>)
  }

  def deleteExportPolicy(credentials: Credentials, deleteExportPolicyRequest: DeleteExportPolicyRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin" vfiler={deleteExportPolicyRequest.svmName}>
                                 <export-policy-destroy>
                                   <policy-name>{deleteExportPolicyRequest.exportPolicyName}</policy-name>
                                 </export-policy-destroy>
                               </netapp>)
  }

  def createExportRule(credentials: Credentials, createExportRuleRequest: CreateExportRuleRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin" vfiler={createExportRuleRequest.svmName}>
                                 <export-rule-create>
                                   <policy-name>{createExportRuleRequest.exportPolicyName}</policy-name>
                                   <client-match>{createExportRuleRequest.ip}</client-match>
                                   <ro-rule>
                                     <security-flavor>any</security-flavor>
                                   </ro-rule>
                                   <rw-rule>
                                     <security-flavor>any</security-flavor>
                                   </rw-rule>
                                   <super-user-security>
                                     <security-flavor>any</security-flavor>
                                   </super-user-security>
                                 </export-rule-create>
                               </netapp>)
  }

  def exportRules(credentials: Credentials): Future[Seq[ExportRule]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <export-rule-get-iter>
                      <desired-attributes>
                        <export-rule-info>
                          <client-match></client-match>
                          <policy-name></policy-name>
                          <vserver-name></vserver-name>
                        </export-rule-info>
                      </desired-attributes>
                    </export-rule-get-iter>
                  </netapp>

    zapiCall[ExportRule](credentials, request)(_ \\ "export-rule-info") { info =>
      ExportRule((info \ "vserver-name").text, (info \ "policy-name").text, (info \ "client-match").text)
    }
  }

  def createVlan(credentials: Credentials, createVlanRequest: CreateVlanPortRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-vlan-create>
                                   <vlan-info>
                                     <node>{createVlanRequest.homeNode}</node>
                                     <parent-interface>{createVlanRequest.homePort}</parent-interface>
                                     <vlanid>{createVlanRequest.vlanId}</vlanid>
                                   </vlan-info>
                                 </net-vlan-create>
                               </netapp>)
  }

  def deleteVlan(credentials: Credentials, deleteVlanRequest: DeleteVlanPortRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    val parentInterface = deleteVlanRequest.homePort.split('-').toList(0)
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-vlan-delete>
                                   <vlan-info>
                                     <node>{deleteVlanRequest.homeNode}</node>
                                     <parent-interface>{parentInterface}</parent-interface>
                                     <vlanid>{deleteVlanRequest.vlanId}</vlanid>
                                   </vlan-info>
                                 </net-vlan-delete>
                               </netapp>)
  }

  def destroySvm(credentials: Credentials, svmName: String): Future[Elem] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <vserver-destroy>
                                   <vserver-name>{svmName}</vserver-name>
                                 </vserver-destroy>
                               </netapp>)
  }

  def stopSvm(credentials: Credentials, svmName: String): Future[Elem] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <vserver-stop>
                                   <vserver-name>{svmName}</vserver-name>
                                 </vserver-stop>
                               </netapp>)
  }

  def cloneVolume(credentials: Credentials, cloneVolumeRequest: CloneVolumeRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" vfiler={cloneVolumeRequest.svm} xmlns="http://www.soltevo.com/filer/admin">
                        <volume-clone-create>
                          <parent-volume>{cloneVolumeRequest.parentVolume}</parent-volume>
                          <space-reserve>none</space-reserve>
                          <volume>{cloneVolumeRequest.volumeName}</volume>
                          <junction-active>true</junction-active>
                          <junction-path>/{cloneVolumeRequest.volumeName}</junction-path>
                        </volume-clone-create>
                      </netapp>)
  }

  def setSvmProtocols(credentials: Credentials, enableProtocolsZapi: EnableSvmProtocols): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <vserver-modify>
                                   <allowed-protocols>
                                     {enableProtocolsZapi.allowedProtocols.map(protocol => <protocol>{protocol.toString}</protocol>)}
                                   </allowed-protocols>
                                   <vserver-name>{enableProtocolsZapi.svmName}</vserver-name>
                                 </vserver-modify>
                               </netapp>)
  }

  def createLif(credentials: Credentials, createLifRequest: CreateLifRequest): Future[String] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <net-interface-create>
                      <address>{createLifRequest.ipAddress}</address>
                      <comment>{createLifRequest.role} Lif for SVM {createLifRequest.svmName}</comment>
                      {
                      if (createLifRequest.dataProtocols.nonEmpty) <data-protocols>{createLifRequest.dataProtocols.map(protocol => <data-protocol>{protocol.toString}</data-protocol>)}</data-protocols>
                      }{
                      if (createLifRequest.firewallPolicy.isDefined) <firewall-policy>{createLifRequest.firewallPolicy.get.toString}</firewall-policy>
                      }
                      <failover-policy>disabled</failover-policy>
                      <home-node>{createLifRequest.homeNode}</home-node>
                      <home-port>{createLifRequest.homePort}</home-port>
                      <interface-name>{createLifRequest.name}</interface-name>
                      <netmask>{createLifRequest.netmask}</netmask>
                      <return-record>true</return-record>
                      <role>{createLifRequest.role.toString}</role>
                      <vserver>{createLifRequest.svmName}</vserver>
                    </net-interface-create>
                  </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[String](credentials, request)(_ \\ "net-interface-info")(info => (info \ "interface-name").text).map(_.head)
  }

  // Posts the request and keeps following the next-tag of each response until all records are collected
  def zapiCall[T](credentials: Credentials, request: Elem)
                          (filter: (Node) => NodeSeq)
                          (builder: (Node) => T): Future[Seq[T]] = {
    import ZapiIterElem._

    implicit val ec = actorSystem.dispatcher

    def parseAndIter(accumulated: Seq[T], responseElem: Elem): Future[Seq[T]] = {
      val responses = accumulated ++ filter(responseElem).map(builder)
      responseElem.nextTag match {
        case None => Future.successful(responses)
        case Some(nextTag) =>
          (post(credentials) _)(request.withMaxResults(maxRecords).withNextTag(nextTag)) flatMap { responseElem =>
                                 parseAndIter(responses, responseElem)
                               }

      }
    }

    (post(credentials) _)(request.withMaxResults(maxRecords)) flatMap { responseElem =>
                           parseAndIter(Seq.empty, responseElem)
                         }
  }

  def post(credentials: Credentials)(content: Elem): Future[Elem]

  def snapshotPolicies(credentials: Credentials): Future[Seq[SnapshotPolicy]] = {
    implicit val ec = actorSystem.dispatcher
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <snapshot-policy-get-iter>
                    </snapshot-policy-get-iter>
                  </netapp>

    zapiCall[SnapshotPolicy](credentials, request)(_ \\ "snapshot-policy-info") { info =>
      val schedules = (info \\ "snapshot-schedule-info").map { schedule =>
        SnapshotPolicySchedule(Frequencies.withName((schedule \ "schedule").text), toLong((schedule \ "count").text).toInt)
      }
      SnapshotPolicy((info \ "policy").text, schedules, (info \ "comment").text)
    }
  }

  def createVolume(credentials: Credentials, request: CreateVolumeRequest): Future[String] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" vfiler={request.svmName} xmlns="http://www.soltevo.com/filer/admin">
                                 <volume-create>
                                   <volume>{request.volumeName}</volume>
                                   <size>{request.capacity.toBytes}</size>
                                   <containing-aggr-name>{request.aggregateName}</containing-aggr-name>
                                   <junction-path>/{request.volumeName}</junction-path>
                                   <snapshot-policy>{request.snapshotPolicy}</snapshot-policy>
                                   <export-policy>{request.exportPolicy}</export-policy>
                                   <space-reserve>{request.spaceReserve}</space-reserve>
                                   <unix-permissions>{request.unixPermissions}</unix-permissions>
                                   <volume-security-style>{request.securityStyle}</volume-security-style>
                                 </volume-create>
                               </netapp>).map(_ => request.volumeName)
  }

  def setVolumeAutoSize(credentials: Credentials, request: SetVolumeAutosizeRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.20" vfiler={request.svmName} xmlns="http://www.soltevo.com/filer/admin">
                                 <volume-autosize-set>
                                   <volume>{request.volumeName}</volume>
                                   <mode>grow</mode>
                                 </volume-autosize-set>
                               </netapp>)
  }

  def enableSis(credentials: Credentials, request: EnableVolumeSisRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" vfiler={request.svmName} xmlns="http://www.soltevo.com/filer/admin">
                                 <sis-enable>
                                   <path>/vol/{request.volumeName}</path>
                                 </sis-enable>
                               </netapp>)
  }

  def configureSis(credentials: Credentials, request: ConfigureVolumeSisRequest): Future[Elem] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" vfiler={request.svmName} xmlns="http://www.soltevo.com/filer/admin">
                                 <sis-set-config>
                                   <path>/vol/{request.volumeName}</path>
                                   <enable-compression>{request.compression}</enable-compression>
                                   <schedule>{request.schedule}</schedule>
                                 </sis-set-config>
                               </netapp>)
  }

  def volumes(credentials: Credentials, svmName: String, volumeName: Option[String] = None): Future[Seq[Volume]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <volume-get-iter>
                      <desired-attributes>
                        <volume-attributes>
                          <volume-id-attributes>
                            <name/>
                            <owning-vserver-name/>
                            <containing-aggregate-name/>
                            <junction-path/>
                          </volume-id-attributes>
                          <volume-space-attributes>
                            <size/>
                            <size-used/>
                            <space-guarantee/>
                          </volume-space-attributes>
                          <volume-state-attributes>
                            <is-node-root/>
                            <is-vserver-root/>
                            <state/>
                          </volume-state-attributes>
                          <volume-clone-attributes>
                            <volume-clone-parent-attributes>
                              <name/>
                            </volume-clone-parent-attributes>
                          </volume-clone-attributes>
                          <volume-sis-attributes>
                            <compression-space-saved/>
                            <deduplication-space-saved/>
                          </volume-sis-attributes>
                          <volume-snapshot-attributes>
                            <snapshot-policy/>
                          </volume-snapshot-attributes>
                          <volume-export-attributes>
                              <policy/>
                          </volume-export-attributes>
                        </volume-attributes>
                      </desired-attributes>
                      <query>
                        <volume-attributes>
                          <volume-id-attributes>
                            <owning-vserver-name>{svmName}</owning-vserver-name>
                            {if (volumeName.isDefined) <name>{volumeName.get}</name>}
                          </volume-id-attributes>
                        </volume-attributes>
                      </query>
                    </volume-get-iter>
                  </netapp>

    zapiCall[Volume](credentials, request)(_ \\ "volume-attributes") { info =>
      def gigabytes(text: String) = Capacity(toLong(text) / Capacity.capacityUnits.GB.bytesFactor, Capacity.capacityUnits.GB)
      val idAttributes = info \ "volume-id-attributes"
      val spaceAttributes = info \ "volume-space-attributes"
      val stateAttributes = info \ "volume-state-attributes"
      val sisAttributes = info \ "volume-sis-attributes"
      Volume((idAttributes \ "name").text,
             (idAttributes \ "owning-vserver-name").text,
             gigabytes((spaceAttributes \ "size").text),
             gigabytes((spaceAttributes \ "size-used").text),
             VolumeStates.withName((stateAttributes \ "state").text),
             toBoolean((stateAttributes \ "is-vserver-root").text),
             (idAttributes \ "junction-path").text,
             gigabytes((sisAttributes \ "compression-space-saved").text),
             gigabytes((sisAttributes \ "deduplication-space-saved").text),
             (spaceAttributes \ "space-guarantee").text == "none",
             (info \ "volume-snapshot-attributes" \ "snapshot-policy").text,
             (info \ "volume-export-attributes" \ "policy").text,
             (info \ "volume-clone-attributes" \ "volume-clone-parent-attributes" \ "name").text,
             (idAttributes \ "containing-aggregate-name").text)
    }
  }

  def modifySvmPassword(credentials: Credentials, modifySvmPasswordRequest: ModifySvmPasswordRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp vfiler={modifySvmPasswordRequest.svmName} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <security-login-modify-password>
                                   <new-password>{modifySvmPasswordRequest.newPassword}</new-password>
                                   <user-name>{modifySvmPasswordRequest.userName}</user-name>
                                 </security-login-modify-password>
                               </netapp>)
  }

  def createCluster(credentials: Credentials, createClusterRequest: CreateClusterRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <cluster-create>
                                   <cluster-name>{createClusterRequest.clusterName}</cluster-name>
                                   <license>CLUSTER_LICENSE_PLACEHOLDER</license>
                                 </cluster-create>
                               </netapp>)
  }

  def deleteLif(credentials: Credentials, deleteLifRequest: DeleteLifRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-interface-delete>
                                   <interface-name>{deleteLifRequest.lifName}</interface-name>
                                   <vserver>{deleteLifRequest.svmName}</vserver>
                                 </net-interface-delete>
                               </netapp>)
  }

  def assignDisks(credentials: Credentials, nodeName: String, diskName: String): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <disk-sanown-assign>
                                   <disk>{diskName}</disk>
                                   <owner>{nodeName}</owner>
                                 </disk-sanown-assign>
                               </netapp>)
  }

  def createAggregate(credentials: Credentials, createAggregateRequest: CreateAggregateRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <aggr-create>
                                   <aggregate>{createAggregateRequest.aggregateName}</aggregate>
                                   <disks>{createAggregateRequest.diskNames.map(diskName => <disk-info><name>{diskName}</name></disk-info>)}</disks>
                                   <striping>not_striped</striping>
                                 </aggr-create>
                               </netapp>)
  }

  def addDisksToAggregate(credentials: Credentials, addDisksToAggregateRequest: AddDisksToAggregateRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <aggr-add>
                                   <aggregate>{addDisksToAggregateRequest.aggregateName}</aggregate>
                                   <disks>{addDisksToAggregateRequest.diskNames.map(diskName => <disk-info><name>{diskName}</name></disk-info>)}</disks>
                                 </aggr-add>
                               </netapp>)
  }

  def addLicense(credentials: Credentials, addLicenseRequest: AddLicenseRequest): Future[Any] = {
    implicit val ec = actorSystem.dispatcher
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <license-v2-add>
                                   <codes>
                                     {addLicenseRequest.licenses.map(code => <license-code-v2>{code}</license-code-v2>)}
                                   </codes>
                                 </license-v2-add>
                               </netapp>)
  }

  def createBroadcastDomain(credentials: Credentials, createBroadcastDomainRequest: CreateBroadcastDomainRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-port-broadcast-domain-create>
                                   <broadcast-domain>{createBroadcastDomainRequest.name}</broadcast-domain>
                                   <ipspace>{createBroadcastDomainRequest.ipSpace}</ipspace>
                                   <mtu>{createBroadcastDomainRequest.mtu}</mtu>
                                   {if (createBroadcastDomainRequest.ports.nonEmpty) <ports>{createBroadcastDomainRequest.ports.map(port => <net-qualified-port-name>{port.node}:{port.name}</net-qualified-port-name>)}</ports>}
                                 </net-port-broadcast-domain-create>
                               </netapp>)
  }

  def createIpSpace(credentials: Credentials, name: String): Future[Any] = {
    (this.post(credentials) _)(<netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-ipspaces-create>
                                   <ipspace>{name}</ipspace>
                                 </net-ipspaces-create>
                               </netapp>)
  }

  def assignExportPolicy(credentials: Credentials, assignExportPolicyRequest: AssignExportPolicyRequest): Future[Any] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <volume-modify-iter>
                      <attributes>
                        <volume-attributes>
                          <volume-export-attributes>
                            <policy xmlns:q1="http://www.w3.org/2001/XMLSchema"
                                    xmlns:p6="http://www.w3.org/2001/XMLSchema-instance"
                                    p6:type="q1:string">{assignExportPolicyRequest.exportPolicyName}</policy>
                          </volume-export-attributes>
                        </volume-attributes>
                      </attributes>
                      <max-records>100</max-records>
                      <query>
                        <volume-attributes>
                          <volume-id-attributes>
                            <name xmlns:q2="http://www.w3.org/2001/XMLSchema"
                                  xmlns:p6="http://www.w3.org/2001/XMLSchema-instance"
                                  p6:type="q2:string">{assignExportPolicyRequest.volumeName}</name>
                            <owning-vserver-name xmlns:q3="http://www.w3.org/2001/XMLSchema"
                                                 xmlns:p6="http://www.w3.org/2001/XMLSchema-instance"
                                                 p6:type="q3:string">{assignExportPolicyRequest.svmName}</owning-vserver-name>
                          </volume-id-attributes>
                        </volume-attributes>
                      </query>
                      <return-failure-list>true</return-failure-list>
                      <return-success-list>true</return-success-list>
                    </volume-modify-iter>
                  </netapp>

    this.post(credentials)(request)
  }

  def systemInfo(credentials: Credentials): Future[SystemInfo]  = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                      <system-node-get-iter>
                        <desired-attributes>
                          <node-details-info>
                            <node-system-id></node-system-id>
                            <product-version></product-version>
                            <node-serial-number></node-serial-number>
                          </node-details-info>
                        </desired-attributes>
                      </system-node-get-iter>
                    </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[SystemInfo](credentials, request)(_ \\ "node-details-info") { info =>
      SystemInfo((info \ "node-system-id").text, (info \ "product-version").text, (info \ "node-serial-number").text)
    }.map(_.head)
  }

  def backupUrl(credentials: Credentials): Future[String] = {
    val request = <netapp version="1.0" xmlns="http://www.soltevo.com/filer/admin">
                    <config-backup-settings-get/>
                  </netapp>
    implicit val ec = actorSystem.dispatcher
    zapiCall[String](credentials, request)(_ \\ "config-backup-settings-info") { info =>
      (info \ "destination-url").text
    }.map(_.headOption.getOrElse(emptyString))
  }

  def modifyBackupUrl(credentials: Credentials, req: ModifyBackupSettingsRequest): Future[Any]  = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <config-backup-settings-modify>
                                   <destination-url>{req.url}</destination-url>
                                   <username-for-destination-url>{req.username}</username-for-destination-url>
                                 </config-backup-settings-modify>
                               </netapp>)
  }

  def setBackupPassword(credentials: Credentials, request: BackupSettingsPasswordRequest): Future[Any]  = {
    (this.post(credentials) _)(<netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <config-backup-settings-password-set>
                                   <password-for-destination-url>{request.password}</password-for-destination-url>
                                 </config-backup-settings-password-set>
                               </netapp>)
  }

  def disks(credentials: Credentials): Future[Seq[Disk]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <storage-disk-get-iter>
                      <desired-attributes>
                        <storage-disk-info>
                          <disk-name></disk-name>
                          <disk-ownership-info>
                            <owner-node-name/>
                          </disk-ownership-info>
                          <disk-raid-info>
                            <position></position>
                            <disk-aggregate-info>
                              <aggregate-name/>
                            </disk-aggregate-info>
                          </disk-raid-info>
                          <disk-paths>
                            <disk-path-info>
                              <vmdisk-hypervisor-file-name/>
                            </disk-path-info>
                          </disk-paths>
                        </storage-disk-info>
                      </desired-attributes>
                    </storage-disk-get-iter>
                  </netapp>

    zapiCall[Disk](credentials, request)(_ \\ "storage-disk-info") { info =>
      Disk((info \ "disk-name").text,
           (info \ "disk-raid-info" \ "position").text,
           (info \ "disk-ownership-info" \ "owner-node-name").text,
           (info \\ "vmdisk-hypervisor-file-name").text,
           (info \\ "aggregate-name").text)
    }
  }

  def clusterInfo(credentials: Credentials): Future[ClusterInfo] = {
    val request = <netapp version="1.0" xmlns="http://www.soltevo.com/filer/admin">
                    <cluster-identity-get/>
                  </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[ClusterInfo](credentials, request)(_ \\ "cluster-identity-info") { info =>
      ClusterInfo((info \ "cluster-serial-number").text, (info \ "cluster-name").text)
    }.map(_.head)
  }

  def clusterActive(credentials: Credentials): Future[ClusterActive] = {
    val request = <netapp version="1.0" xmlns="http://www.soltevo.com/filer/admin">
                    <cluster-create-join-progress-get/>
                  </netapp>

    implicit val ec = actorSystem.dispatcher
    zapiCall[ClusterActive](credentials, request)(_ \\ "attributes") { info =>
      ClusterActive(toBoolean((info \\ "is-complete").text))
    }.map(_.head)
  }

  def createSvmDns(credentials: Credentials, createSvmDnsRequest: CreateSvmDnsRequest): Future[Any] = {
    (this.post(credentials) _)(<netapp vfiler={createSvmDnsRequest.svmName} version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                                 <net-dns-create>
                                   <domains>
                                     {createSvmDnsRequest.domains.map(domain => <string>{domain}</string>)}
                                   </domains>
                                   <name-servers>
                                     <ip-address>{createSvmDnsRequest.ipAddress}</ip-address>
                                   </name-servers>
                                 </net-dns-create>
                               </netapp>)
  }

  def volumeSisPreferences(credentials: Credentials, volumeSisPreferencesRequest: VolumeSisPreferencesRequest): Future[StorageEfficiencyPreferences] = {
    implicit val ec = actorSystem.dispatcher
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <sis-get-iter>
                      <query>
                        <sis-status-info>
                          <path>/vol/{volumeSisPreferencesRequest.volumeName}</path>
                          <vserver>{volumeSisPreferencesRequest.svmName}</vserver>
                        </sis-status-info>
                      </query>
                    </sis-get-iter>
                  </netapp>

    zapiCall[StorageEfficiencyPreferences](credentials, request)(_ \\ "sis-status-info") { info =>
      StorageEfficiencyPreferences(deduplication = (info \ "state").text == "enabled",
                                   compression = toBoolean((info \ "is-compression-enabled").text))
    }.map(_.head)
  }

  def licenses(credentials: Credentials): Future[Seq[License]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <license-v2-list-info/>
                  </netapp>

    zapiCall[License](credentials, request)(_ \\ "license-v2-info") { info =>
      License((info \ "description").text, (info \ "expiration-time").text)
    }
  }

  def exportPolicies(credentials: Credentials): Future[Seq[ExportPolicy]] = {
    val request = <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
                    <export-policy-get-iter>
                      <desired-attributes>
                        <export-policy-info>
                          <policy-name></policy-name>
                          <vserver></vserver>
                        </export-policy-info>
                      </desired-attributes>
                    </export-policy-get-iter>
                  </netapp>

    zapiCall[ExportPolicy](credentials, request)(_ \\ "export-policy-info") { info =>
      ExportPolicy((info \ "policy-name").text, (info \ "vserver").text)
    }
  }

  def virtualMachineAccountIdInfo(credentials: Credentials, node: String): Future[VirtualMachineInstanceInfo] = {
    implicit val ec = actorSystem.dispatcher
    val request = <netapp version="1.30" xmlns="http://www.soltevo.com/filer/admin">
          <virtual-machine-get-info>
            <desired-attributes>
              <vm-instance-info>
                <account-id></account-id>
              </vm-instance-info>
            </desired-attributes>
            <node>{node}</node>
          </virtual-machine-get-info>
        </netapp>

    zapiCall[VirtualMachineInstanceInfo](credentials, request)(_ \\ "vm-instance-info") { info =>
      VirtualMachineInstanceInfo((info \ "account-id").text)
    }.map(_.head)
  }

  override def setAutoSupportProxy(credentials: Credentials, setAsupProxyRequest: AsupModifyProxyUrlRequest): Future[Any] = {
    this.post(credentials) {
      <netapp version="1.20" xmlns="http://www.soltevo.com/filer/admin">
        <autosupport-config-modify>
          <node-name>{setAsupProxyRequest.nodeName}</node-name>
          <proxy-url>{setAsupProxyRequest.proxyUrl}</proxy-url>
        </autosupport-config-modify>
      </netapp>
    }
  }

}
