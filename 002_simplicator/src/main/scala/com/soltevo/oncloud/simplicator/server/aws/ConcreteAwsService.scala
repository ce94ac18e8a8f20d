/*
 * Implements the AwsProtocol operations against live AWS by calling the AWS Java SDK for EC2,
 * CloudFormation, Direct Connect, S3 and IAM and converting SDK results into the Messages case
 * classes. Most operations first get a newly built client inside a Future on the mixed-in
 * ExecutionContext, then map the blocking SDK call over it, so SDK exceptions surface as failed
 * futures rather than thrown ones. Every client is configured by clientConfiguration from the
 * application config and the optional proxy. State strings from the SDK become protocol enums by
 * wrapping them in JsString and running the JsonProtocol readers. Single-resource lookups turn
 * specific not-found error codes into None.
 */
package com.soltevo.oncloud.simplicator.server.aws

import java.net.URI
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.{List => JList}

import akka.actor.ActorSystem
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient
import com.amazonaws.services.cloudformation.model.{DeleteStackRequest, DescribeStackEventsRequest, DescribeStacksRequest, Parameter, ValidateTemplateRequest}
import com.amazonaws.services.directconnect.AmazonDirectConnectClient
import com.amazonaws.services.directconnect.model.{AllocatePrivateVirtualInterfaceRequest, ConfirmPrivateVirtualInterfaceRequest, DeleteVirtualInterfaceRequest}
import com.amazonaws.services.ec2.AmazonEC2Client
import com.amazonaws.services.ec2.model.{CreateVpnGatewayRequest, DeleteSnapshotRequest, DeleteVpnGatewayRequest, DescribeDhcpOptionsRequest, DescribeInstanceAttributeRequest, DescribeKeyPairsRequest, DescribeSubnetsRequest, DescribeVpcsRequest, EbsInstanceBlockDeviceSpecification, EnableVgwRoutePropagationRequest, GetConsoleOutputRequest, InstanceAttributeName, InstanceBlockDeviceMapping, InstanceBlockDeviceMappingSpecification, InstanceNetworkInterfaceSpecification, InstanceStateName, IpPermission, ModifyInstanceAttributeRequest, Route, RouteTableAssociation, RunInstancesRequest, Tag, TerminateInstancesRequest, Volume}
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.GetObjectRequest
import com.amazonaws.{AmazonClientException, AmazonServiceException, AmazonWebServiceClient, ClientConfiguration}
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.{AwsProtocol, Filter}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.typesafe.config.ConfigFactory
import spray.json._

import scala.collection.JavaConversions._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Mixin that supplies the concrete AWS side of AwsProtocol; the mixing class must provide the
 * actor system, the execution context and the proxy before any operation is called.
 */
trait ConcreteAwsService extends AwsProtocol {

  implicit val actorSystem: ActorSystem
  /**
   * Every Future in this trait runs on this context, including the blocking SDK calls, so those
   * calls hold its threads for the length of each request.
   */
  implicit val ec: ExecutionContext
  /**
   * Read by clientConfiguration on every client build; a URI whose host is null or empty leaves
   * the client without a proxy.
   */
  val proxy: Option[URI]

  import JsonProtocol._

  /**
   * Lists the names of the regions that RegionUtils reports as offering EC2; it needs no
   * credentials and builds no client.
   */
  override def regions(): Future[Seq[String]] = Future {
    import com.amazonaws.regions.RegionUtils
    RegionUtils.getRegionsForService("ec2").map {
      _.getName
    }
  }

  /**
   * Maps each zone reported by describeAvailabilityZones to its name, for the region the client
   * was built for.
   */
  override def availabilityZones(credentials: AwsCredentials, region: String): Future[Seq[String]] = {
    awsEc2(credentials, region).map {
      _.describeAvailabilityZones().getAvailabilityZones.map {_.getZoneName}
    }
  }

  /**
   * Asks EC2 for the status of the one requested instance id and converts each returned status
   * into an InstanceStatusResponse with the instance state, instance status and system status read
   * through the JSON formats.
   */
  override def instanceStatus(credentials: AwsCredentials, region: String, instanceStatusRequest: DescribeInstanceStatusRequest) : Future[InstanceStatusResponse] = {

      val instanceStatusesF = awsEc2(credentials, region).map(_.describeInstanceStatus(
        new com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest()
          .withInstanceIds(instanceStatusRequest.instanceId)).getInstanceStatuses.map(
        state => InstanceStatusResponse(state.getInstanceId,
          InstanceStateFormat.read(JsString(state.getInstanceState.getName)),
          InstanceStatusFormat.read(JsString(state.getInstanceStatus.getStatus)),
          InstanceStatusFormat.read(JsString(state.getSystemStatus.getStatus)))).toSeq)
    // Folds the result list into one answer: zero entries means the call reported nothing for this
    // instance, more than one is treated as an error.
    instanceStatusesF.map {
      // An instance absent from the status result is reported as stopped, with both status fields
      // not-applicable.
      case Seq() => InstanceStatusResponse(instanceStatusRequest.instanceId, InstanceStates.stopped, InstanceStatuses.`not-applicable`, InstanceStatuses.`not-applicable`)

      case Seq(status: InstanceStatusResponse) => status

      case _ => throw new SimplicatorException(s"Problem getting instance status $instanceStatusRequest", None)
    }

  }
  /**
   * Derives the account id from the ARN of the IAM user behind the credentials: the text after
   * "iam::" up to the next colon. For example "arn:aws:iam::123456789012:user/name" yields
   * "123456789012".
   */
  override def accountId(credentials: AwsCredentials, region: String) = {
    awsIdentityManagement(credentials, region)
      .map { _.getUser.getUser.getArn }
      .map { arn => arn.substring(arn.indexOf("iam::") + "iam::".length()).split(':')(0) }
  }

  /**
   * Returns every VPC visible to the credentials in the region, with tags flattened to a map and
   * the default flag and DHCP options id kept.
   */
  override def vpcs(credentials: AwsCredentials, region: String): Future[Seq[Vpc]] = {
    awsEc2(credentials, region)
      .map { _.describeVpcs().getVpcs.map { vpc =>
      Vpc(vpc.getVpcId, VpcStateFormat.read(JsString(vpc.getState)), vpc.getCidrBlock, tags(vpc.getTags), vpc.isDefault, vpc.getDhcpOptionsId)
      }}
  }

  /**
   * Looks up one VPC by id; EC2 answers an unknown id with the error code InvalidVpcID.NotFound,
   * which is recovered into None, while every other failure stays a failed future.
   */
  override def vpcById(credentials: AwsCredentials, region: String, vpcId: String): Future[Option[Vpc]] = {
    awsEc2(credentials, region)
      .map {_.describeVpcs(new DescribeVpcsRequest().withVpcIds(vpcId)).getVpcs.map { vpc =>
          Vpc(vpc.getVpcId, VpcStateFormat.read(JsString(vpc.getState)), vpc.getCidrBlock, tags(vpc.getTags), vpc.isDefault, vpc.getDhcpOptionsId)
        }.headOption
      }.recoverWith {case e: AmazonServiceException if "InvalidVpcID.NotFound".equals(e.getErrorCode) => Future{None}}

  }

  /**
   * Returns every subnet in the region with its VPC, CIDR block, zone, tags and count of free IP
   * addresses.
   */
  override def subnets(credentials: AwsCredentials, region: String): Future[Seq[Subnet]] = {
    awsEc2(credentials, region)
      .map { _.describeSubnets().getSubnets.map { subnet =>
      Subnet(subnet.getSubnetId, SubnetStateFormat.read(JsString(subnet.getState)), subnet.getVpcId, subnet.getCidrBlock, subnet.getAvailabilityZone, tags(subnet.getTags), subnet.getAvailableIpAddressCount)
    }}
  }

  /**
   * Looks up one subnet by id; the InvalidSubnetID.NotFound error code becomes None, any other
   * error fails the future.
   */
  override def subnet(credentials: AwsCredentials, region: String, subnetId: String): Future[Option[Subnet]] = {
    awsEc2(credentials, region)
      .map { _.describeSubnets(new DescribeSubnetsRequest().withSubnetIds(subnetId)).getSubnets.map { subnet =>
         Subnet(subnet.getSubnetId, SubnetStateFormat.read(JsString(subnet.getState)), subnet.getVpcId, subnet.getCidrBlock, subnet.getAvailabilityZone, tags(subnet.getTags), subnet.getAvailableIpAddressCount)
    }.headOption }.recoverWith {case e: AmazonServiceException if "InvalidSubnetID.NotFound".equals(e.getErrorCode) => Future{None}}

  }

  /**
   * Creates a security group in the given VPC with the requested name and description and yields
   * the id EC2 assigns to it.
   */
  override def createSecurityGroup(credentials: AwsCredentials, region: String, createSecurityGroupRequest: CreateSecurityGroupRequest) = {
    awsEc2(credentials, region).map {_.createSecurityGroup(
      new com.amazonaws.services.ec2.model.CreateSecurityGroupRequest()
        .withGroupName(createSecurityGroupRequest.name)
        .withDescription(createSecurityGroupRequest.description)
        .withVpcId(createSecurityGroupRequest.vpcId)
        .withDescription(createSecurityGroupRequest.description)).getGroupId}
  }

  /**
   * Converts each protocol permission into an SDK IpPermission with the same ports, protocol and
   * IP ranges before any client is built.
   */
  override def authorizeSecurityGroupIngress(credentials: AwsCredentials, region: String, authorizeSecurityIngressRequest: AuthorizeSecurityGroupRequest) = {

    val ipRanges = authorizeSecurityIngressRequest.ipPermissions.map { ipPermission =>
      new IpPermission().withFromPort(ipPermission.fromPort).withToPort(ipPermission.toPort).withIpProtocol(ipPermission.ipProtocol).withIpRanges(ipPermission.ipRanges)

    }
        // Adds all converted permissions to the group in one request and yields the group id from
        // the request itself, since the SDK call returns no id.
        awsEc2(credentials, region)
          .map {
          _.authorizeSecurityGroupIngress(
            new com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest()
              .withGroupId(authorizeSecurityIngressRequest.securityGroupId)
              .withIpPermissions(ipRanges))}
          .map { _ => authorizeSecurityIngressRequest.securityGroupId }
  }

  /**
   * Lists VPN gateways; a gateway may report no availability zone, so a null zone becomes None,
   * and each VPC attachment keeps its VPC id and state.
   */
  override def vpnGateways(credentials: AwsCredentials, region: String): Future[Seq[VpnGateway]] = {
    awsEc2(credentials, region)
      .map {
      _.describeVpnGateways().getVpnGateways.map { vpnGateway =>
        VpnGateway(
          vpnGateway.getVpnGatewayId,
          Option(vpnGateway.getAvailabilityZone),
          VpnGatewayStateFormat.read(JsString(vpnGateway.getState)),
          vpnGateway.getVpcAttachments.map { vpcAttachment =>
            VpcAttachment(vpcAttachment.getVpcId, VpcAttachmentStateFormat.read(JsString(vpcAttachment.getState)))},
          tags(vpnGateway.getTags))
        }
      }
  }

  /**
   * Lists route tables and maps each to a RouteTable with its subnet associations, the virtual
   * gateways propagating into it, tags, routes and a main-table flag.
   */
  override def routeTables(credentials: AwsCredentials, region: String): Future[Seq[RouteTable]] = {
    awsEc2(credentials, region)
      .map {
      _.describeRouteTables().getRouteTables.map { routeTable =>

        // Reduces an association to its subnet id; the caller only passes associations that have
        // one.
        def toAssociation(association: RouteTableAssociation) : String = {
          association.getSubnetId
        }
        // A route may have no gateway id (for example one that targets something other than a
        // gateway), so it is wrapped in Option.
        def toRoute(route: Route) : com.soltevo.oncloud.simplicator.client.aws.Messages.Route= {
          com.soltevo.oncloud.simplicator.client.aws.Messages.Route(Option(route.getGatewayId), route.getDestinationCidrBlock, RouteStateFormat.read(JsString(route.getState)))
        }

        // Associations without a subnet id are dropped before mapping, so the list holds only
        // explicit subnet associations; the main flag is set when any association reports main,
        // and comparing with Boolean.TRUE keeps a null main value as false.
        RouteTable(routeTable.getRouteTableId,
          routeTable.getVpcId,
          routeTable.getAssociations.filter(association => Option(association.getSubnetId).isDefined).map(toAssociation),
          routeTable.getPropagatingVgws.map { propagatingVgw => propagatingVgw.getGatewayId},
          tags(routeTable.getTags),
          routeTable.getRoutes.map(toRoute),
          routeTable.getAssociations.exists{ rt => java.lang.Boolean.TRUE == rt.getMain}
        )
      }}

  }

  /**
   * Turns on route propagation from the virtual private gateway into the route table and yields
   * the gateway id taken from the request.
   */
  override def propagateRouteTable(credentials: AwsCredentials, region: String, propagateRouteTableRequest: PropagateRouteTableRequest) = {
    awsEc2(credentials, region)
      .map {
      _.enableVgwRoutePropagation(new EnableVgwRoutePropagationRequest().withGatewayId(propagateRouteTableRequest.vgwId).withRouteTableId(propagateRouteTableRequest.routeTableId))
    }.map { _ => propagateRouteTableRequest.vgwId }
  }

  /**
   * Lists security groups with ingress and egress rules converted through toPermission; a group
   * outside any VPC gets None for its VPC id.
   */
  override def securityGroups(credentials: AwsCredentials, region: String): Future[Seq[SecurityGroup]] = {
    awsEc2(credentials, region)
      .map {
      _.describeSecurityGroups().getSecurityGroups.map { securityGroup =>

        // Copies one SDK rule into the protocol's IpPermission; a rule with a null from or to port
        // gets -1 in that field so the Int fields are always filled.
        def toPermission(ipPermission: IpPermission) : com.soltevo.oncloud.simplicator.client.aws.Messages.IpPermission = {
          com.soltevo.oncloud.simplicator.client.aws.Messages.IpPermission(ipPermission.getIpProtocol,
            if (Option(ipPermission.getFromPort).isEmpty) { -1 } else { ipPermission.getFromPort },
            if (Option(ipPermission.getToPort).isEmpty) { -1 } else { ipPermission.getToPort },
            ipPermission.getIpRanges.map( ipRange => ipRange))
        }

        SecurityGroup(securityGroup.getGroupId,
          securityGroup.getDescription,
          Option(securityGroup.getVpcId),
          securityGroup.getIpPermissions.map(toPermission),
          securityGroup.getIpPermissionsEgress.map(toPermission),
          tags(securityGroup.getTags),
          securityGroup.getGroupName)
      }
    }
  }

  /**
   * Lists the Direct Connect connections of the account in the region with name, state, location
   * and bandwidth.
   */
  override def connections(credentials: AwsCredentials, region: String): Future[Seq[ConnectionResponse]] = {
    awsDirectConnect(credentials, region)
      .map {
      _.describeConnections().getConnections.map { connection =>
        ConnectionResponse(connection.getConnectionId,
          connection.getConnectionName,
          ConnectionStateFormat.read(JsString(connection.getConnectionState)),
          connection.getLocation,
          connection.getBandwidth)
      }
    }
  }

  /**
   * Lists Direct Connect virtual interfaces; only the virtual gateway id is wrapped in Option, the
   * other fields are copied as the SDK returns them.
   */
  override def virtualInterfaces(credentials: AwsCredentials, region: String): Future[Seq[VirtualInterface]] = {
    awsDirectConnect(credentials, region)
      .map {
        _.describeVirtualInterfaces().getVirtualInterfaces.map { vi =>
          VirtualInterface(
            vi.getVirtualInterfaceId,
            vi.getVlan,
            vi.getVirtualInterfaceState,
            Option(vi.getVirtualGatewayId),
            vi.getAmazonAddress, // TODO : check if optional
            vi.getCustomerAddress, // TODO : check if optional
            vi.getVirtualInterfaceType,
            vi.getConnectionId)
        }
      }
  }

  /**
   * Lists instances, optionally narrowed by one server-side EC2 filter built from the key and the
   * single value of the given Filter.
   */
  override def instances(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[Instance]] = {

    val describeInstancesResultF =  filter match {
      case Some(filterVal) =>
        awsEc2(credentials, region).map(_.describeInstances(
          new com.amazonaws.services.ec2.model.DescribeInstancesRequest()
            .withFilters(new com.amazonaws.services.ec2.model.Filter(filterVal.key).withValues(filterVal.value))
        ))

      case None =>
        awsEc2(credentials, region).map(_.describeInstances())

    }

    // Flattens all reservations into one list and keeps only instances that are not terminated and
    // have a VPC id, so instances outside any VPC never appear.
    describeInstancesResultF map {
      _.getReservations.flatMap {_.getInstances.filter { i => i.getState.getName != InstanceStateName.Terminated.toString && i.getVpcId != null}.map { instance =>
        // The second field is the value of the Name tag as an Option; public IP and public DNS
        // name may be null and are wrapped, private ones are copied directly.
        Instance(
          instance.getInstanceId,
          tags(instance.getTags).get("Name"), // TODO what to do when there is no Name tag available
          instance.getVpcId,
          InstanceStateFormat.read(JsString(instance.getState.getName)),
          instance.getInstanceType,
          instance.getImageId,
          Option(instance.getPublicIpAddress),
          instance.getPrivateIpAddress,
          Option(instance.getPublicDnsName),
          instance.getPrivateDnsName,
          instance.getSubnetId,
          instance.getProductCodes.map { code => ProductCode(code.getProductCodeId, ProductCodeTypeFormat.read(JsString(code.getProductCodeType)))},
          tags(instance.getTags),
          instance.getBlockDeviceMappings match {
            // An instance with no block device mappings gets None rather than an empty list;
            // otherwise the device names are listed in SDK order.
            case mappings if mappings.isEmpty => None
            case _ => Some(instance.getBlockDeviceMappings.map(mapping => mapping.getDeviceName))
          })
      }
      }
    }
  }

  /**
   * Allocates a private virtual interface on a Direct Connect connection for the given owner
   * account, with the requested addresses, ASN, auth key and VLAN, and yields the new interface
   * id.
   */
  override def allocateVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceRequest: VirtualInterfaceRequest): Future[String] = {
          awsDirectConnect(credentials, region)
            .map {
            _.allocatePrivateVirtualInterface(
              new AllocatePrivateVirtualInterfaceRequest()
                .withOwnerAccount(virtualInterfaceRequest.accountId)
                .withConnectionId(virtualInterfaceRequest.connectionId)
                .withNewPrivateVirtualInterfaceAllocation(new com.amazonaws.services.directconnect.model.NewPrivateVirtualInterfaceAllocation()
                  .withAmazonAddress(virtualInterfaceRequest.amazonAddress)
                  .withAsn(virtualInterfaceRequest.asn)
                  .withAuthKey(virtualInterfaceRequest.authKey)
                  .withCustomerAddress(virtualInterfaceRequest.customerAddress)
                  .withVirtualInterfaceName(virtualInterfaceRequest.accountId)
                  .withVlan(virtualInterfaceRequest.vlan)
                )
            )
          }.map(_.getVirtualInterfaceId)
  }

  /**
   * Accepts an allocated private virtual interface by binding it to the given virtual gateway and
   * yields the interface state the SDK reports after the call.
   */
  override def confirmPrivateVirtualInterface(credentials: AwsCredentials, region: String, confirmVirtualInterfaceRequest: ConfirmVirtualInterfaceRequest): Future[String] = {
    awsDirectConnect(credentials, region)
      .map {
      _.confirmPrivateVirtualInterface(
        new ConfirmPrivateVirtualInterfaceRequest()
          .withVirtualGatewayId(confirmVirtualInterfaceRequest.virtualGatewayId)
          .withVirtualInterfaceId(confirmVirtualInterfaceRequest.virtualInterfaceId)
      )
    }.map(_.getVirtualInterfaceState)
  }

  /**
   * Describes all stacks; outputs become a key-to-value map, the creation time becomes its epoch
   * milliseconds as a string and parameters go through parameters.
   */
  override def stacks(credentials: AwsCredentials, region: String): Future[Seq[Stack]] = {
    awsCloudFormation(credentials, region)
      .map { _.describeStacks(new DescribeStacksRequest()).getStacks.map(
      stack => Stack(stack.getStackId,
        stack.getStackName,
        stack.getDescription,
        StackStatusFormat.read(JsString(stack.getStackStatus)),
        stack.getStackStatusReason,
        stack.getOutputs.map(t => t.getOutputKey -> t.getOutputValue).toMap,
        stack.getCreationTime.getTime.toString,
        parameters(stack.getParameters))
    )}
  }

  /**
   * Describes one stack by name or id; CloudFormation reports a missing stack as a client-type
   * ValidationError, which is recovered into None, and the first returned stack is used when there
   * are several.
   */
  override def stack(credentials: AwsCredentials, region: String, nameOrId: String) = {
    awsCloudFormation(credentials, region)
      .map { _.describeStacks(new DescribeStacksRequest().withStackName(nameOrId)).getStacks.map(
      stack => Stack(stack.getStackId,
        stack.getStackName,
        stack.getDescription,
        StackStatusFormat.read(JsString(stack.getStackStatus)),
        stack.getStackStatusReason,
        stack.getOutputs.map(t => t.getOutputKey -> t.getOutputValue).toMap,
        stack.getCreationTime.getTime.toString,
        parameters(stack.getParameters))
    ).headOption
    }.recoverWith {case e: AmazonServiceException if e.getErrorType == AmazonServiceException.ErrorType.Client && "ValidationError".equals(e.getErrorCode) => Future{None}}
  }

  /**
   * Deletes a virtual interface by id and yields the state the SDK reports for it after the
   * request.
   */
  override def deleteVirtualInterface(credentials: AwsCredentials, region: String, virtualInterfaceId: String): Future[String] = {
    awsDirectConnect(credentials, region)
      .map { _.deleteVirtualInterface(new DeleteVirtualInterfaceRequest().withVirtualInterfaceId(virtualInterfaceId)) }
      .map { x => x.getVirtualInterfaceState }
  }

  /**
   * Creates a CloudFormation stack after validating its template, and yields the escaped name
   * under which the stack was created.
   */
  override def createStack(credentials: AwsCredentials, region: String, createStackRequest: CreateStackRequest) = {
    val client = awsCloudFormation(credentials, region)
    // Names are escaped before use, so a requested name "my_stack" is created as "my-stack";
    // deleteStack and stackEvents apply the same escaping to match it.
    val escapedStackName = escapeStackName(createStackRequest.name)
    // Each parameter map entry becomes one CloudFormation Parameter with its key and value.
    val request = new com.amazonaws.services.cloudformation.model.CreateStackRequest()
      .withStackName(escapedStackName)
      .withTemplateBody(createStackRequest.template)
      .withDisableRollback(createStackRequest.disableRollback)
      .withParameters(createStackRequest.parameters.map { entry =>
      new com.amazonaws.services.cloudformation.model.Parameter()
        .withParameterKey(entry._1)
        .withParameterValue(entry._2)
    })
    // A None timeout leaves the request without a timeout; a given one is converted to whole
    // minutes, so any fraction of a minute is dropped.
    createStackRequest.timeout.fold() { t => request.withTimeoutInMinutes(t.toMinutes.toInt) }
    // validate the template before creating the stack
    client.map {_.validateTemplate(new ValidateTemplateRequest().withTemplateBody(createStackRequest.template))}
      .flatMap { _ => client.map {_.createStack(request)} }
      .map { _ => escapedStackName}
  }

  /**
   * Deletes the stack under the escaped form of the name, the same form createStack used, and
   * yields that escaped name.
   */
  override def deleteStack(credentials: AwsCredentials, region: String, name: String) = {
    val client = awsCloudFormation(credentials, region)
    val escapedStackName = escapeStackName(name)
    client.map {_.deleteStack(new DeleteStackRequest().withStackName(escapedStackName))}
      .map {_ => escapedStackName}
  }

  /**
   * Lists the events of a stack addressed by its escaped name, with resource id, type and status;
   * a null status reason becomes an empty string.
   */
  override def stackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]] = {
    awsCloudFormation(credentials, region)
      .map {_.describeStackEvents(new DescribeStackEventsRequest().withStackName(escapeStackName(stackName))).getStackEvents.map(
      event =>
        com.soltevo.oncloud.simplicator.client.aws.Messages.StackEvent(
          event.getPhysicalResourceId,
          event.getResourceType,
          ResourceStatusFormat.read(JsString(event.getResourceStatus)),
          if (event.getResourceStatusReason == null) "" else event.getResourceStatusReason
        )
    ).toIndexedSeq
    }
  }

  /**
   * Lists network interfaces, optionally narrowed by one EC2 filter built from the Filter key and
   * value.
   */
  override def networkInterfaces(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[NetworkInterface]] = {
    val describeNetworkInterfacesResultF =
    filter match {
      case Some(filterVal) =>
        awsEc2(credentials, region).map(_.describeNetworkInterfaces(
          new com.amazonaws.services.ec2.model.DescribeNetworkInterfacesRequest()
            .withFilters(new com.amazonaws.services.ec2.model.Filter(filterVal.key).withValues(filterVal.value))))

      case None =>
        awsEc2(credentials, region) map {
          _.describeNetworkInterfaces()
        }
    }
    // Each interface maps to a NetworkInterface; when it has no attachment both the attached
    // instance id and the device index are None.
    describeNetworkInterfacesResultF map {
      _.getNetworkInterfaces.map { networkInterface =>
        com.soltevo.oncloud.simplicator.client.aws.Messages.NetworkInterface(
          networkInterface.getNetworkInterfaceId,
          networkInterface.getDescription,
          NetworkInterfaceStatusFormat.read(JsString(networkInterface.getStatus)),
          networkInterface.getSubnetId,
          networkInterface.getVpcId,
          if (networkInterface.getAttachment == null)
            None
          else
            Some(networkInterface.getAttachment.getInstanceId),
          networkInterface.getPrivateIpAddresses.map{ privateIpAddress =>
            // Every private address is kept with its primary flag, so the primary address can be
            // told apart from secondary ones.
            com.soltevo.oncloud.simplicator.client.aws.Messages
              .PrivateIpAddress(privateIpAddress.getPrivateIpAddress, privateIpAddress.getPrimary)}.toSeq,
          tags(networkInterface.getTagSet),
          if (networkInterface.getAttachment == null)
            None
          else
            /* unbox the Integer and then get the Int out of Integer */
            Some(networkInterface.getAttachment.getDeviceIndex.intValue())
        )
      }
    }
  }

  /**
   * Lists EBS volumes, optionally narrowed by one EC2 filter, and maps each to a Volume with its
   * size as a capacity in GB, state, first attachment, tags, type and encryption flag.
   */
  override def ebsVolumes(credentials: AwsCredentials, region: String, filter: Option[Filter] = None): Future[Seq[com.soltevo.oncloud.simplicator.client.aws.Messages.Volume]] = {
    val describeVolumesResultF = filter match {
      case Some(filterVal) =>
        awsEc2(credentials, region).map(_.describeVolumes(
          new com.amazonaws.services.ec2.model.DescribeVolumesRequest()
            .withFilters(new com.amazonaws.services.ec2.model.Filter(filterVal.key).withValues(filterVal.value))))

      case None =>
        awsEc2(credentials, region) map {
          _.describeVolumes()
        }
    }

    describeVolumesResultF map {
      _.getVolumes
        .map { volume =>
          com.soltevo.oncloud.simplicator.client.aws.Messages.Volume(
            volume.getVolumeId,
            Capacity(volume.getSize.toLong, GB),
            VolumeStateFormat.read(JsString(volume.getState)),
            volumeAttachments(volume),
            tags(volume.getTags),
            volume.getVolumeType,
            volume.getEncrypted)
        }
    }
  }

  /**
   * Reports only the first attachment of a volume, with its instance, state and device; a volume
   * without attachments gets None.
   */
  def volumeAttachments(volume: Volume) = {
    if (volume.getAttachments.isEmpty) {
      None
    } else {
      Some(
        com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeAttachment(
          volume.getAttachments.head.getInstanceId,
          VolumeAttachmentStateFormat.read(JsString(volume.getAttachments.head.getState)),
          volume.getAttachments.head.getDevice
        ))
    }
  }

  /**
   * Creates an EBS volume; the request is built before the client so the size conversion and type
   * mapping run on the calling thread.
   */
  override def createEbsVolume(credentials: AwsCredentials, region: String, createVolumeRequest: CreateEbsVolumeRequest) = {
    val request = new com.amazonaws.services.ec2.model.CreateVolumeRequest()
    // The capacity is converted to GB and then to Int because the SDK takes the size as an integer
    // in GB; the volume type uses the same string that VolumeTypeFormat writes to JSON.
    request.withAvailabilityZone(createVolumeRequest.availabilityZone)
      .withSize(createVolumeRequest.size.convertTo(GB).size.toInt)
      .withVolumeType(VolumeTypeFormat.write(createVolumeRequest.volumeType).value)
      .withEncrypted(createVolumeRequest.encrypted)
    // Yields the id of the new volume from the create response.
    awsEc2(credentials, region).map { _.createVolume(request).getVolume.getVolumeId }
  }

  /**
   * Applies every tag in the map to every resource id in the request in a single call.
   */
  override def createTags(credentials: AwsCredentials, region: String, createTagsRequest: CreateTagsRequest) = {
    awsEc2(credentials, region).map { _.createTags(
      new com.amazonaws.services.ec2.model.CreateTagsRequest()
        .withResources(createTagsRequest.resourceIds)
        .withTags(createTagsRequest.tags.map { tag => new Tag(tag._1, tag._2)}))
    }
  }

  /**
   * Deletes a volume by id; the future carries the raw SDK result.
   */
  override def deleteEbsVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[Any] = {
    awsEc2(credentials, region).map {
      _.deleteVolume(new com.amazonaws.services.ec2.model.DeleteVolumeRequest().withVolumeId(volumeId))
    }
  }

  /**
   * Attaches the volume to the instance at the given device name and yields the volume id from the
   * returned attachment.
   */
  override def attachEbsVolume(credentials: AwsCredentials, region: String, attachVolumeRequest: AttachEbsVolumeRequest) = {
    awsEc2(credentials, region).map {
      _.attachVolume(
        new com.amazonaws.services.ec2.model.AttachVolumeRequest()
          .withDevice(attachVolumeRequest.device)
          .withInstanceId(attachVolumeRequest.instanceId)
          .withVolumeId(attachVolumeRequest.volumeId)
      ).getAttachment.getVolumeId
    }
  }

  /**
   * Detaches the volume using device, instance and volume id from the request; the future carries
   * the raw SDK result.
   */
  override def detachEbsVolume(credentials: AwsCredentials, region: String, detachVolumeRequest: DetachEbsVolumeRequest): Future[Any] = {
    awsEc2(credentials, region).map {
      _.detachVolume(
        new com.amazonaws.services.ec2.model.DetachVolumeRequest()
          .withDevice(detachVolumeRequest.device)
          .withInstanceId(detachVolumeRequest.instanceId)
          .withVolumeId(detachVolumeRequest.volumeId)
      )
    }
  }

  /**
   * Starts a snapshot of the volume and yields the snapshot id from the response.
   */
  override def createSnapshot(credentials: AwsCredentials, region: String, createSnapshotRequest: CreateSnapshotRequest) = {
    awsEc2(credentials, region).map {
      _.createSnapshot(
        new com.amazonaws.services.ec2.model.CreateSnapshotRequest()
          .withVolumeId(createSnapshotRequest.volumeId)
      ).getSnapshot.getSnapshotId
    }
  }

  /**
   * Creates a VPC with the requested CIDR block and yields its id.
   */
  override def createVpc(credentials: AwsCredentials, region: String, createVpcRequest: CreateVpcRequest) = {
    awsEc2(credentials, region).map {
      _.createVpc(
        new com.amazonaws.services.ec2.model.CreateVpcRequest()
          .withCidrBlock(createVpcRequest.cidrBlock)
      ).getVpc.getVpcId
    }
  }

  /**
   * Deletes a VPC by id; the future carries the raw SDK result.
   */
  override def deleteVpc(credentials: AwsCredentials, region: String, vpcId: String): Future[Any] = {
    awsEc2(credentials, region).map {
      _.deleteVpc(
        new com.amazonaws.services.ec2.model.DeleteVpcRequest()
          .withVpcId(vpcId)
      )
    }
  }

  /**
   * Stops the one requested instance and yields the id of the first entry in the stopping list of
   * the response.
   */
  override def stopInstance(credentials: AwsCredentials, region: String, stopInstanceRequest: StopInstanceRequest) = {
    awsEc2(credentials, region).map {
      _.stopInstances(
        new com.amazonaws.services.ec2.model.StopInstancesRequest()
          .withInstanceIds(stopInstanceRequest.instanceId)
      ).getStoppingInstances.get(0).getInstanceId
    }
  }

  /**
   * Starts the one requested instance and yields the id of the first entry in the starting list of
   * the response.
   */
  override def startInstance(credentials: AwsCredentials, region: String, startInstanceRequest: StartInstanceRequest) = {
    val request = new com.amazonaws.services.ec2.model.StartInstancesRequest()
      .withInstanceIds(startInstanceRequest.instanceId)
    awsEc2(credentials, region).map {
      _.startInstances(
        request
      ).getStartingInstances.get(0).getInstanceId
    }
  }

  /**
   * Fetches the console output of an instance and returns it with its timestamp as epoch
   * milliseconds in a string; getDecodedOutput gives the text after Base64 decoding.
   */
  override def instanceConsoleLog(credentials: AwsCredentials, region: String, instanceId: String) = {
    val consoleOutputResult = awsEc2(credentials, region)
      .map {
      _.getConsoleOutput(
        new GetConsoleOutputRequest()
          .withInstanceId(instanceId)
      )
    }
    consoleOutputResult.map { consoleOutput =>
      InstanceConsoleResponse(consoleOutput.getInstanceId, consoleOutput.getTimestamp.getTime.toString, consoleOutput.getDecodedOutput)
    }
  }

  /**
   * Creates a virtual private gateway of type "ipsec.1" and yields its id.
   */
  override def createVpnGateway(credentials: AwsCredentials, region: String) = {
    awsEc2(credentials, region).map {
      _.createVpnGateway(
        new CreateVpnGatewayRequest("ipsec.1")
      ).getVpnGateway.getVpnGatewayId
    }
  }

  /**
   * Deletes a virtual private gateway by id; the future carries the raw SDK result.
   */
  override def deleteVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayId: String): Future[Any] = {
    awsEc2(credentials, region).map {
      _.deleteVpnGateway(
        new DeleteVpnGatewayRequest(vpnGatewayId)
      )
    }
  }

  /**
   * Attaches the gateway to the VPC and yields the attachment state the response reports, which
   * may still be in progress.
   */
  override def attachVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayRequest: AttachVpnGatewayRequest) = {
    awsEc2(credentials, region).map {
      _.attachVpnGateway(
        new com.amazonaws.services.ec2.model.AttachVpnGatewayRequest(vpnGatewayRequest.vpnGatewayId, vpnGatewayRequest.vpcId)
      ).getVpcAttachment.getState
    }
  }

  /**
   * Detaches the gateway from the VPC; the future carries the raw SDK result.
   */
  override def detachVpnGateway(credentials: AwsCredentials, region: String, vpnGatewayRequest: DetachVpnGatewayRequest): Future[Any] = {
    awsEc2(credentials, region).map {
      _.detachVpnGateway(
        new com.amazonaws.services.ec2.model.DetachVpnGatewayRequest(vpnGatewayRequest.vpnGatewayId, vpnGatewayRequest.vpcId)
      )
    }
  }

  /**
   * Sets whether the EBS volume mapped at the given device name is deleted when the instance
   * terminates, through an instance attribute change that names only that one device.
   */
  override def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String, modifyVolumeDeletionPolicyRequest: ModifyVolumeDeletionPolicyRequest): Future[Any] = {
    awsEc2(credentials, region)
      .map { _.modifyInstanceAttribute(new ModifyInstanceAttributeRequest()
      .withInstanceId(modifyVolumeDeletionPolicyRequest.instanceId)
      .withBlockDeviceMappings(new InstanceBlockDeviceMappingSpecification()
        .withDeviceName(modifyVolumeDeletionPolicyRequest.deviceName)
        .withEbs(new EbsInstanceBlockDeviceSpecification()
          .withDeleteOnTermination(modifyVolumeDeletionPolicyRequest.deleteOnInstanceTermination)
      )))}
  }

  /**
   * Sets the instance's termination protection flag and yields the instance id from the request.
   */
  override def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceTerminationPolicy: InstanceTerminationPolicy) = {
    awsEc2(credentials, region)
      .map { _.modifyInstanceAttribute(new ModifyInstanceAttributeRequest()
      .withInstanceId(instanceTerminationPolicy.instanceId)
      .withDisableApiTermination(instanceTerminationPolicy.disableApiTermination))
    }.map { _ => instanceTerminationPolicy.instanceId }
  }

  /**
   * Reads the termination protection attribute of the instance and wraps it with the id in an
   * InstanceTerminationPolicy.
   */
  override def instanceTerminationPolicy(credentials: AwsCredentials, region: String, instanceId: String) = {
    val disableApiTermination = awsEc2(credentials, region).map { _.describeInstanceAttribute(
      new DescribeInstanceAttributeRequest()
        .withInstanceId(instanceId)
        .withAttribute(InstanceAttributeName.DisableApiTermination)
    ).getInstanceAttribute.getDisableApiTermination
    }

    disableApiTermination.map { disableApi => InstanceTerminationPolicy(instanceId, disableApi)}
  }

  /**
   * Lists snapshots taken from one volume by using the EC2 filter "volume-id" with that volume's
   * id, keeping id, source volume and tags.
   */
  override def snapshots(credentials: AwsCredentials, region: String, snapshotsRequest: DescribeSnapshotsRequest): Future[Seq[Snapshot]] = {
    awsEc2(credentials, region).map {
      _.describeSnapshots(new com.amazonaws.services.ec2.model.DescribeSnapshotsRequest()
        .withFilters(new com.amazonaws.services.ec2.model.Filter()
          .withName("volume-id")
          .withValues(snapshotsRequest.volumeId))
      ).getSnapshots.map { snapshot =>
        Snapshot(snapshot.getSnapshotId, snapshot.getVolumeId, tags(snapshot.getTags))
      }
    }
  }

  /**
   * Deletes a snapshot by id and yields that id.
   */
  override def deleteSnapshot(credentials: AwsCredentials, region: String, snapshotId: String) = {
    awsEc2(credentials, region).map {
      _.deleteSnapshot(new DeleteSnapshotRequest().withSnapshotId(snapshotId))
    }.map { _ => snapshotId }
  }

  /**
   * Lists objects in a bucket as bucket, key and last-modified time in epoch milliseconds, using
   * the summaries of the listing response.
   */
  override def s3Objects(credentials: AwsCredentials, region: String, bucketName: String): Future[Seq[S3ObjectInfo]] = {
    awsS3(credentials, region).map {
      _.listObjects(bucketName).getObjectSummaries.map { s3Obj =>
        S3ObjectInfo(s3Obj.getBucketName, s3Obj.getKey, s3Obj.getLastModified.getTime)
      }
    }
  }

  /**
   * Downloads one S3 object into a new temporary file; the file is created before the client, and
   * the future yields it after getObject has written the object to it.
   */
  override def downloadS3Object(credentials: AwsCredentials, region: String, bucketName: String, key: String) = {
    val file = FileUtils.createTempFile("cost", "simplicator", getExtension(key))
    awsS3(credentials, region).map {
      _.getObject(new GetObjectRequest(bucketName, key), file)
    }.map  { _ => file }
  }

  /**
   * Lists internet gateways with their VPC attachments and states and their tags.
   */
  override def internetGateways(credentials: AwsCredentials, region: String): Future[Seq[InternetGateway]] = {
    awsEc2(credentials, region).map {
      _.describeInternetGateways().getInternetGateways.map { internetGateway =>
        InternetGateway(internetGateway.getInternetGatewayId,
          internetGateway.getAttachments.map { attachment =>
            VpcAttachment(attachment.getVpcId, VpcAttachmentStateFormat.read(JsString(attachment.getState)))
          },
          tags(internetGateway.getTags)
        )
      }
    }
  }

  /**
   * Reads the instance identity document from the EC2 metadata service when runningEC2Instance
   * reports true, otherwise yields None.
   */
  override def identityData(): Future[Option[IdentityData]] = {
    import com.amazonaws.internal.EC2MetadataClient
    // The check runs a process on the calling thread, before any Future is created.
    if (runningEC2Instance) {
      val client = new EC2MetadataClient
      Future {
        // The JSON document is read and parsed inside the Future, so a failed read or a parse
        // error fails the future instead of yielding None.
        val response = client.readResource("/latest/dynamic/instance-identity/document")
        Option(identityDataFormat.read(JsonParser(response)))
      }
    } else {
      Future(None)
    }
  }

  //utils

  def escapeStackName(input: String): String = {
    // Replaces every underscore with a hyphen; all other characters are left as they are.
    input.replaceAll("_", "-")
  }

  import sys.process._
  /**
   * Runs a reg query for a registry key under HKEY_LOCAL_MACHINE on each call; only a zero exit
   * status counts as true, while a nonzero exit or a failure to start the process counts as false.
   */
  def runningEC2Instance = Try("reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Amazon\\MachineImage".!!).isSuccess

  /**
   * Lists the names of the EC2 key pairs visible to the credentials in the region.
   */
  override def keyPairs(credentials: AwsCredentials, region: String): Future[Seq[KeyPair]] =
    awsEc2(credentials, region).map { client =>
        client.describeKeyPairs(new DescribeKeyPairsRequest).getKeyPairs.map { k =>
          KeyPair(k.getKeyName)
  }}

  /**
   * Launches exactly one instance and yields its id from the first instance of the reservation.
   */
  override def runInstance(credentials: AwsCredentials, region: String, runInstanceRequest: RunInstanceRequest): Future[String] = {
    import org.apache.commons.codec.binary.Base64.encodeBase64
    // User data is Base64 encoded because the API expects it in that form; getBytes uses the
    // platform default charset. The single network interface at device index 0 carries the subnet,
    // the security group and a public IP address.
    awsEc2(credentials, region).map { client =>
      client.runInstances(new RunInstancesRequest()
        .withImageId(runInstanceRequest.imageId)
        .withInstanceType(runInstanceRequest.instanceType)
        .withKeyName(runInstanceRequest.keyName)
        .withUserData(new String(encodeBase64(runInstanceRequest.userData.getBytes())))
        .withMinCount(1)
        .withMaxCount(1)
        .withNetworkInterfaces(new InstanceNetworkInterfaceSpecification()
          .withSubnetId(runInstanceRequest.subnetId)
          .withGroups(runInstanceRequest.securityGroupId)
          .withDeviceIndex(0)
          .withAssociatePublicIpAddress(true)))
        .getReservation.getInstances.get(0).getInstanceId
    }
  }

  /**
   * Terminates one instance and yields the id of the first entry in the terminating list.
   */
  override def terminateInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    awsEc2(credentials, region).map { client =>
      client.terminateInstances(new TerminateInstancesRequest()
        .withInstanceIds(instanceId))
        .getTerminatingInstances.get(0).getInstanceId
    }
  }

  /**
   * Fetches one DHCP option set by id and returns its configuration as a key-to-values map plus
   * its tags.
   */
  override def dhcpOptions(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Option[DhcpOptions]] = {
    awsEc2(credentials, region).map {
      _.describeDhcpOptions(new DescribeDhcpOptionsRequest().withDhcpOptionsIds(dhcpOptionsId)).getDhcpOptions.get(0)
    }.map { result => Option(DhcpOptions(dhcpOptionsId,
      result.getDhcpConfigurations.map {c => c.getKey -> c.getValues.toList }.toMap,
      tags(result.getTags)))
    }.recoverWith {
      // An unknown option set id comes back as InvalidDhcpOptionID.NotFound and is recovered into
      // None; other errors fail the future.
      case e: AmazonServiceException if "InvalidDhcpOptionID.NotFound".equals(e.getErrorCode) => Future {
        None
      }
    }
  }

  /**
   * Checks through an EC2 dry run whether the credentials may launch one instance of the given
   * image and type into the subnet with a public IP, without starting anything.
   */
  override def allowedToRunInstance(credentials: AwsCredentials, region: String, allowedToRunInstanceRequest: AllowedToRunInstanceRequest): Future[AllowedToRunInstanceResponse] = {
    awsEc2(credentials, region).map {_.dryRun(new RunInstancesRequest().withImageId(allowedToRunInstanceRequest.imageId).withInstanceType(allowedToRunInstanceRequest.instanceType)
      .withMinCount(1)
      .withMaxCount(1)
      .withNetworkInterfaces(new InstanceNetworkInterfaceSpecification()
        .withSubnetId(allowedToRunInstanceRequest.subnetId)
        .withDeviceIndex(0)
        .withAssociatePublicIpAddress(true)))
    }.map { dryRunResult =>
      // A successful dry run counts as allowed and the response carries no message; an
      // unsuccessful one carries the message of the dry run result.
      if (dryRunResult.isSuccessful) AllowedToRunInstanceResponse(None)
      else AllowedToRunInstanceResponse(Option(dryRunResult.getMessage))}.recoverWith {
        // AuthFailure and OptInRequired come wrapped as the cause of a client exception; they
        // become a response carrying the service error message, while any other error fails the
        // future.
        case ex: AmazonClientException if ex.getCause.isInstanceOf[AmazonServiceException] && (ex.getCause.asInstanceOf[AmazonServiceException].getErrorCode == "AuthFailure" || ex.getCause.asInstanceOf[AmazonServiceException].getErrorCode == "OptInRequired") =>
          Future {
            AllowedToRunInstanceResponse(Option(ex.getCause.asInstanceOf[AmazonServiceException].getErrorMessage))
          }
      }

    }

  /**
   * Flattens SDK tags into a map from key to value; when a key occurs twice the later tag wins.
   */
  def tags(tags: JList[Tag]) = tags.map { tag => tag.getKey -> tag.getValue}.toMap

  /**
   * Flattens CloudFormation parameters into a map from key to value, with the later entry winning
   * on a duplicate key.
   */
  def parameters(parameters: JList[Parameter]) = parameters.map {p => p.getParameterKey -> p.getParameterValue}.toMap

  /**
   * EC2 client for the region; like the other two helpers below, it delegates to client and builds
   * a new client each time it is called.
   */
  def awsEc2(credentials: AwsCredentials, region: String) = client(credentials, region, classOf[AmazonEC2Client])

  def awsCloudFormation(credentials: AwsCredentials, region: String) = client(credentials, region, classOf[AmazonCloudFormationClient])

  def awsDirectConnect(credentials: AwsCredentials, region: String) = client(credentials, region, classOf[AmazonDirectConnectClient])

  /**
   * Builds the S3 client from the static credentials and clientConfiguration without any region
   * lookup, so an unknown region name does not fail here.
   */
  def awsS3(credentials: AwsCredentials, region: String) = Future{ new AmazonS3Client(new com.amazonaws.internal.StaticCredentialsProvider(credentials.toAwsCredentials), clientConfiguration) }

  /**
   * Builds the IAM client the same way, without a region lookup.
   */
  def awsIdentityManagement(credentials: AwsCredentials, region: String) = Future{ new AmazonIdentityManagementClient(new com.amazonaws.internal.StaticCredentialsProvider(credentials.toAwsCredentials), clientConfiguration) }

  /**
   * Builds a client of the given SDK class for a named region inside a Future, using fixed
   * credentials and the shared configuration.
   */
  def client[T <: AmazonWebServiceClient](credentials: AwsCredentials, region: String, clientType: Class[T]) = Future {
    import com.amazonaws.internal.StaticCredentialsProvider
    import com.amazonaws.regions.RegionUtils
    // RegionUtils returns null for a name it does not know; that case throws inside the Future, so
    // callers see a failed future mentioning the region.
    RegionUtils.getRegion(region) match {
      case awsRegion if awsRegion != null =>
        awsRegion.createClient(clientType, new StaticCredentialsProvider(credentials.toAwsCredentials), clientConfiguration)
      case _ => throw new SimplicatorException(s"Unknown region $region", None)
    }
  }

  /**
   * Builds the SDK client settings; the configuration is loaded again on every call, so every
   * client reads the current values.
   */
  def clientConfiguration() : ClientConfiguration = {
    val config = ConfigFactory.load()
    // The same default timeout in milliseconds is used for both connecting and reading from the
    // socket; both config keys must be present or loading them throws.
    val defaultTimeout = config.getDuration("noc.timeouts.default-timeout", MILLISECONDS).toInt
    val maxErrorRetry = config.getInt("noc.aws.max-error-retry")
    val clientConfiguration = new com.amazonaws.ClientConfiguration()
      .withConnectionTimeout(defaultTimeout)
      .withSocketTimeout(defaultTimeout)
      .withMaxErrorRetry(maxErrorRetry)

    // A proxy is applied only when its host is a non-empty string; a URI with no port yields -1,
    // which is passed to the SDK as the proxy port.
    proxy foreach {proxy =>
      proxy.getHost match {
        case host : String if host.nonEmpty =>
          clientConfiguration.setProxyHost(proxy.getHost)
          clientConfiguration.setProxyPort(proxy.getPort)
        case _ =>
      }
    }
    clientConfiguration
  }
}
