/*
 * Sets up the network pieces a VPC needs to reach the NPS Vserver. It creates a tagged security
 * group with ingress rules, attaches a virtual private gateway to the VPC, and propagates that
 * gateway's routes into the route table serving the subnet. The mixing class supplies the logger,
 * AWS client, actor system and execution context, and the nested helpers reuse the credentials and
 * region. The group, gateway and route-table work start together, and propagation runs only after
 * all three succeed.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait VpcResources {

  val logger: Logger
  val awsClient: AwsProtocol

  implicit def actorSystem: ActorSystem

  implicit def ec: ExecutionContext

  /**
   * Yields the id of the gateway whose routes were propagated, whether an existing one was reused
   * or a new one was created.
   */
  def createVpcResources(credentials: AwsCredentials, region: String, vpcId: String, subnetId: String,
                         svmName: String, workingEnvironmentTags: Map[String, String]): Future[String] = {

    // The group name combines the Vserver name with a seconds timestamp, so runs in different
    // seconds get distinct names; the group is awaited in the listing before it is authorized and
    // then tagged.
    def createAndAuthorizeSecurityGroup(vpcId: String): Future[String] = {

      // Seconds since the epoch, used as the suffix of the group name
      val timestampNow = System.currentTimeMillis() / 1000

      val createSecurityGroup = awsClient.createSecurityGroup(credentials, region, CreateSecurityGroupRequest(
        s"NPS-Vserver-$svmName-access-" + timestampNow.toString, vpcId, "SSH and NFS access to the NPS Vserver"
      ))

      createSecurityGroup
        .flatMap(waitForSecurityGroup(_))
        .flatMap { securityGroup =>

          val authorizedSG = AuthorizeSecurityGroupRequest(securityGroup.securityGroupId,
            Seq(
              IpPermission("tcp", 22, 22, Seq("0.0.0.0/0")),
              IpPermission("icmp", -1, -1, Seq("0.0.0.0/0")),
              IpPermission("tcp", 80, 80, Seq("0.0.0.0/0")),
              IpPermission("udp", 111, 111, Seq("0.0.0.0/0")),
              IpPermission("tcp", 111, 111, Seq("0.0.0.0/0")),
              IpPermission("tcp", 139, 139, Seq("0.0.0.0/0")),
              IpPermission("udp", 161, 162, Seq("0.0.0.0/0")),
              IpPermission("tcp", 161, 162, Seq("0.0.0.0/0")),
              IpPermission("tcp", 443, 443, Seq("0.0.0.0/0")),
              IpPermission("tcp", 445, 445, Seq("0.0.0.0/0")),
              IpPermission("udp", 635, 635, Seq("0.0.0.0/0")),
              IpPermission("tcp", 635, 635, Seq("0.0.0.0/0")),
              IpPermission("tcp", 749, 749, Seq("0.0.0.0/0")),
              IpPermission("tcp", 2049, 2049, Seq("0.0.0.0/0")),
              IpPermission("udp", 2049, 2049, Seq("0.0.0.0/0")),
              IpPermission("tcp", 3260, 3260, Seq("0.0.0.0/0")),
              IpPermission("tcp", 4045, 4046, Seq("0.0.0.0/0")),
              IpPermission("udp", 4045, 4046, Seq("0.0.0.0/0")),
              IpPermission("tcp", 10000, 10000, Seq("0.0.0.0/0")),
              IpPermission("tcp", 11104, 11105, Seq("0.0.0.0/0"))
            ))

          // Tagging starts only after ingress succeeds; the tag call's own result is dropped and
          // the ingress result is passed on.
          awsClient.authorizeSecurityGroupIngress(credentials, region, authorizedSG) flatMap { result =>
            awsClient.createTags(credentials, region, CreateTagsRequest(Seq(securityGroup.securityGroupId), workingEnvironmentTags)).map(_ => result)
          }
        }
    }

    // A gateway is reused only if it lists an attachment to this VPC in the attached state; one
    // still attaching, or attached elsewhere, leads to creating and attaching a new gateway.
    def createAndAttachVgwIfNotExists(vpcId: String): Future[String] = {

      val regionGateways = awsClient.vpnGateways(credentials, region)

      val gateway = regionGateways.map { x =>
        // Matching relies on VpcAttachment equality, so both the VPC id and the attached state
        // must agree.
        x.find(y => y.vpcAttachments.contains(VpcAttachment(vpcId, VpcAttachmentStates.attached)))
      }

      gateway flatMap {
        case Some(vgw) =>
          logger.info(s"Existing VGW with id ${vgw.vpnGatewayId} was found in the VPC. Using it for connecting subnet $subnetId to NPS")
          Future(vgw.vpnGatewayId)
        case None =>
          logger.info(s"No VGW was found in VPC $vpcId for connecting subnet $subnetId to NPS - creating a new one")
          awsClient.createVpnGateway(credentials, region) flatMap { vgwId =>

            awsClient.attachVpnGateway(credentials, region, AttachVpnGatewayRequest(vgwId, vpcId)) flatMap { _ =>

              // The lookup yields Some only once the new gateway reports an attached attachment to
              // this VPC, so tagging and route propagation follow that state.
              val vgwMonitor = Workflow.monitor(
                awsClient.vpnGateways(credentials, region).map { vgws =>
                  vgws.find(vgw => vgw.vpnGatewayId == vgwId && vgw.vpcAttachments.contains(VpcAttachment(vpcId, VpcAttachmentStates.attached)))
                }, 5)

              vgwMonitor.flatMap { gateway =>
                awsClient.createTags(credentials, region, CreateTagsRequest(Seq(vgwId), workingEnvironmentTags)).map(_ => vgwId)
              }
            }
          }
      }
    }

    // The lookup yields None until the new group appears in the region's listing; Workflow.monitor
    // returns a future of the group itself.
    def waitForSecurityGroup(securityGroupId: String): Future[SecurityGroup] = {
      Workflow.monitor {
        awsClient.securityGroups(credentials, region).map { secGroups =>
          secGroups.find(secGroup => secGroup.securityGroupId == securityGroupId)
        }
      }
    }

    // Prefers the VPC's table explicitly associated with the subnet, otherwise its main table,
    // which serves subnets without their own association.
    def routeTableBySubnet(subnetId: String, vpcId: String): Future[String] = {

      awsClient.routeTables(credentials, region)
        .map(_.filter(_.vpcId == vpcId))
        .map(routeTables => {
          routeTables.find(rtbl => rtbl.associations.contains(subnetId)) match {
            case Some(routeTable) => routeTable.routeTableId
            // If the VPC has no main table, .get throws NoSuchElementException and the returned
            // future fails.
            case None => routeTables.find(rtbl => rtbl.isMainTable).get.routeTableId
          }
        })
    }

    def propagateRouteTable(routeTableId: String, vgwId: String): Future[String] = {
      val resultedKey = awsClient.propagateRouteTable(credentials, region, PropagateRouteTableRequest(routeTableId, vgwId))
      // andThen only logs; the value and any failure pass through unchanged.
      resultedKey andThen { case Success(_) => logger.info(s"Route table ${routeTableId} successfully propagated with vgw ${vgwId}") }
    }

    // These three futures start here, before the for-comprehension, so they run concurrently;
    // creating them inside it would run them one after another.
    val createSecurityGroup = createAndAuthorizeSecurityGroup(vpcId)
      .andThen { case Success(securityGroupId) =>
        logger.info(s"Security group with id $securityGroupId successfully created and authorized")
      }

    val createVgw = createAndAttachVgwIfNotExists(vpcId)
      .andThen { case Success(vgwId) => logger.info(s"VGW $vgwId successfully attached to VPC $vpcId") }

    val getRouteTableIdBySubnet = routeTableBySubnet(subnetId, vpcId)

    // If any of the three fails, propagation is skipped and that failure is returned; a group or
    // gateway already created is left in place.
    for {
      _ <- createSecurityGroup
      vgwId <- createVgw
      routeTableId <- getRouteTableIdBySubnet
      _ <- propagateRouteTable(routeTableId, vgwId)
    } yield vgwId
  }
}
