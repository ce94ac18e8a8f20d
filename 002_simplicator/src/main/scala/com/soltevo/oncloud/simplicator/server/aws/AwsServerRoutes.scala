/*
 * Serves AWS operations over HTTP as one spray route tree. Each endpoint takes four values from
 * awsCredentialsValue: region, access key, secret key and proxy. It builds AwsCredentials from the
 * two keys, calls the matching method on awsService(proxy), and answers through
 * onSuccessReturnJson or onSuccessComplete. Alternatives are joined with ~, so spray tries them in
 * written order and the first one that does not reject answers. Paths such as s3, volumes and vpcs
 * hand the rest of the path to route values from the mixed-in route traits.
 */
package com.soltevo.oncloud.simplicator.server.aws

import com.soltevo.oncloud.simplicator.client.aws.Messages.JsonProtocol._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.server.{AwsProxy, ServerRoutes}
import com.soltevo.oncloud.simplicator.server.ServerRoutes._
import com.soltevo.oncloud.simplicator.server.aws.routes._
import spray.routing.Directives

trait AwsServerRoutes
  extends Directives
  with ServerRoutes
  with EbsVolumeRoutes
  with SnapshotRoutes
  with VpcRoutes
  with VpnGatewayRoutes
  with VirtualInterfaceRoutes
  with StackRoutes
  with InstanceRoutes
  with S3Routes
  with SubnetRoutes
  with AwsProxy {

  /**
   * As a val, the whole tree is built once, and route values such as s3Routes are read at that
   * moment. Scala initialises the parent traits before this body runs.
   */
  val awsRoutes =
    path("regions") {
      get {
        // Region and both keys are discarded here, so only the proxy value affects which service
        // answers the region list.
        awsCredentialsValue { (_, _, _, proxy) =>
          onSuccessReturnJson(awsService(proxy).regions) { regions =>
            // complete needs a marshaller for the returned value, and the JsonProtocol._ import is
            // where this file brings formats into scope.
            complete(regions)
          }
        }
      }
    } ~
    path("availability_zones") {
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).availabilityZones(AwsCredentials(access_key, secret_key), region)) { zones =>
            complete(zones)
          }
        }
      }
    } ~
    path("account") {
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxyUri) =>
          onSuccessReturnJson(awsService(proxyUri).accountId(AwsCredentials(access_key, secret_key), region)) { accountId =>
            complete(accountId)
          }
        }
      }
    } ~
      pathPrefix("route_tables") {
        // pathPrefix(Segment) accepts any single segment, so route_tables/<anything>/propagate
        // reaches the propagate branch. The request data comes from the PropagateRouteTableRequest
        // body.
        pathPrefix(Segment) { routeTableId =>
          path("propagate") {
            post {
              awsCredentialsValue { (region, access_key, secret_key, proxy) =>
                entity(as[PropagateRouteTableRequest]) { propagateRouteTableRequest =>
                  onSuccessReturnJson(awsService(proxy).propagateRouteTable(AwsCredentials(access_key, secret_key), region, propagateRouteTableRequest)) { routeTableId =>
                    complete(routeTableId)
                  }
                }
              }
            }
          }
        } ~
        get {
          // This GET sits under pathPrefix with no path-end check, so it also answers leftover
          // paths. For example, GET route_tables/rtb-1 fails path("propagate"), falls through to
          // here and lists every route table.
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).routeTables(AwsCredentials(access_key, secret_key), region)) { routeTable =>
              complete(routeTable)
            }
          }
        }
      } ~
    pathPrefix("security_groups") {
      pathPrefix(Segment) { securityGroupId =>
        path("authorizeIngress") {
          post {
            awsCredentialsValue { (region, access_key, secret_key, proxy) =>
              entity(as[AuthorizeSecurityGroupRequest]) { authorizeSecurityGroupRequest =>
                onSuccessReturnJson(awsService(proxy).authorizeSecurityGroupIngress(AwsCredentials(access_key, secret_key), region, authorizeSecurityGroupRequest)) { securityGroupId =>
                  complete(securityGroupId)
                }
              }
            }
          }
        }
      } ~
        get {
          // Because nothing checks for the path end, GET security_groups/sg-1 also ends up here
          // after the authorizeIngress branch rejects.
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            onSuccessReturnJson(awsService(proxy).securityGroups(AwsCredentials(access_key, secret_key), region)) { securityGroup =>
              complete(securityGroup)
            }
          }
        } ~
        post {
          // Any POST under security_groups that does not end in <segment>/authorizeIngress lands
          // here. For example, POST security_groups/sg-1/other creates a new group from a
          // CreateSecurityGroupRequest body.
          awsCredentialsValue { (region, access_key, secret_key, proxy) =>
            entity(as[CreateSecurityGroupRequest]) { createSecurityGroupRequest =>
              onSuccessReturnJson(awsService(proxy).createSecurityGroup(AwsCredentials(access_key, secret_key), region, createSecurityGroupRequest)) { securityGroupId =>
                complete(securityGroupId)
              }
            }
          }
        }
    } ~
    path("network_interfaces") {
      get {
        // parameters('key, 'value) rejects unless both are present. A request with only ?key=Name
        // therefore takes the second alternative and gets every interface.
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          // filtered by key/value when both parameters are given, otherwise all interfaces
          parameters('key, 'value) { (key, value) =>
            onSuccessReturnJson(awsService(proxy).networkInterfaces(AwsCredentials(access_key, secret_key), region, Option(Filter(key, value)))) { networkInterfaces =>
              complete(networkInterfaces)
            }
          } ~
            onSuccessReturnJson(awsService(proxy).networkInterfaces(AwsCredentials(access_key, secret_key), region)) { networkInterfaces =>
              complete(networkInterfaces)
            }
        }
      }
    } ~
    path("connections") {
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).connections(AwsCredentials(access_key, secret_key), region)) { connections =>
            complete(connections)
          }
        }
      }
    } ~
    path("tags") {
      post {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          entity(as[CreateTagsRequest]) { createTagsRequest =>
            // Unlike the other endpoints, the service result goes straight to onSuccessComplete
            // with no block that picks what to complete with.
            onSuccessComplete(awsService(proxy).createTags(AwsCredentials(access_key, secret_key), region, createTagsRequest))
          }
        }
      }

    } ~
    path("internet_gateways") {
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).internetGateways(AwsCredentials(access_key, secret_key), region)) { internetGateways =>
            complete(internetGateways)
          }
        }
      }
    } ~
    path("identity_data") {
      get {
        awsCredentialsValue { (_, _, _, proxy) =>
          onSuccessReturnJson(awsService(proxy).identityData) { identityData =>
            complete(identityData)
          }
        }
      }
    } ~
    path("key_pairs") {
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          onSuccessReturnJson(awsService(proxy).keyPairs(AwsCredentials(access_key, secret_key), region)) { keys =>
            complete(keys)
          }
        }
      }
    } ~
    path("dhcp_options" / Segment) { dhcpOptionsId =>
      get {
        awsCredentialsValue { (region, access_key, secret_key, proxy) =>
          // path needs exactly one segment after dhcp_options, so dhcp_options/x matches here,
          // while a bare dhcp_options or a longer path is rejected.
          onSuccessReturnJson(awsService(proxy).dhcpOptions(AwsCredentials(access_key, secret_key), region, dhcpOptionsId)) { options =>
            complete(options)
          }
        }
      }
    } ~
    pathPrefix("s3") {
      // pathPrefix consumes the prefix before delegating, so each delegated route value matches
      // only what follows it. For example, s3Routes sees only the part after s3.
      s3Routes
    } ~
    pathPrefix("volumes") {
      ebsVolumeRoutes
    } ~
    pathPrefix("snapshots") {
      snapshotRoutes
    } ~
    pathPrefix("vpcs") {
      vpcRoutes
    } ~
    pathPrefix("vpn_gateways") {
      vpnGatewayRoutes
    } ~
    pathPrefix("virtual_interfaces") {
      virtualInterfaceRoutes
    } ~
    pathPrefix("stacks") {
      stackRoutes
    } ~
    pathPrefix("instances") {
      instanceRoutes
    } ~
    pathPrefix("subnets") {
      // This is the last alternative, so a request that no branch matches leaves awsRoutes as a
      // rejection for whatever route composes it.
      subnetRoutes
    }
}
