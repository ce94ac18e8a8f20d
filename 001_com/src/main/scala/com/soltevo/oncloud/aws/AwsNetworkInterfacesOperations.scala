/*
 * Finds an instance's AWS network interfaces through the mixed-in client, then picks the one
 * carrying a given tag. The first method's future feeds the second. If no interface matches, the
 * result fails with an instance initialization failure.
 */
package com.soltevo.oncloud.aws

import com.soltevo.oncloud.aws.AwsInstanceOperations.InstanceInitializationFailureException
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, NetworkInterface}
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}

trait AwsNetworkInterfacesOperations extends AwsClient {

  implicit def ec: ExecutionContext

  val logger: Logger

  def networkInterfacesByInstanceId(credentials: AwsCredentials, region: String, instanceId: String): Future[Seq[NetworkInterface]] = {
    logger.debug(s"get network interfaces by instanceId $instanceId")
    // The filter key "attachment.instance-id" keeps only the interfaces attached to this instance.
    awsClient.networkInterfaces(credentials, region, Option(new Filter("attachment.instance-id", instanceId)))
  }

  def networkInterfacesByTag(interfaces: Future[Seq[NetworkInterface]], filter: Filter): Future[NetworkInterface] = {
    logger.debug(s"get network interfaces by tag (${filter.key},${filter.value})")
    // Only the first interface whose tag value equals the filter value is kept. For example, tags
    // {role -> data} match the filter (role, data). The throw inside map turns an empty match into
    // a failed future.
    interfaces.
      map(netInterfaces => netInterfaces.find(netInterface => netInterface.tags.isDefinedAt(filter.key) && netInterface.tags.get(filter.key).get == filter.value)).
      map(_.getOrElse(throw new InstanceInitializationFailureException(s"None of network interfaces have tag (${filter.key},${filter.value})")))
  }
}
