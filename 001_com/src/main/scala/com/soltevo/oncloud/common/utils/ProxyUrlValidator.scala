/*
 * Validates a proxy URL string and checks that it can actually reach S3. validate rejects null,
 * lets an empty string pass untouched, requires a parseable URL with an explicit port, and then
 * calls checkConnectivity. checkConnectivity builds a short-lived S3 client routed through the
 * proxy, issues one request, and turns client-side failures into BadProxyException.
 */
package com.soltevo.oncloud.common.utils

import java.net.{MalformedURLException, URL}

import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.{AmazonClientException, ClientConfiguration}
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.soltevo.oncloud.common.utils.ProxyServerValidator.BadProxyException
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import org.apache.commons.lang.exception.ExceptionUtils
import org.slf4j.LoggerFactory

object ProxyServerValidator {
  case class BadProxyException(m: String) extends Exception(m)
}

trait ProxyUrlValidator {

  val logger = LoggerFactory.getLogger("ProxyUrlValidator")

  def validate(uri: String) = {
    if (Option(uri).isEmpty) {
      throw new BadRequestException(s"Invalid proxy URL: ${uri}")
    }

    // An empty string skips all checks, so having no proxy is accepted.
    if(uri.nonEmpty){
      try {
        val proxyUrl = new URL(uri)
        // getPort returns -1 when the URL gives no explicit port, so relying on the scheme's
        // default port is rejected.
        if(proxyUrl.getPort< 0) {
          throw new BadRequestException(s"Proxy port is required: ${uri}")
        }
        // validate proxyurl is reachable by making call to s3
        this.checkConnectivity(proxyUrl)

      } catch {
        case e: MalformedURLException => throw new BadRequestException(s"Invalid proxy URL: ${uri}")
      }
    }

  }

  def checkConnectivity(proxyUrl: URL) = {
    def clientConfiguration(proxyUrl: URL) = {
      val clientConfiguration = new ClientConfiguration
      if (proxyUrl.getHost != null && proxyUrl.getHost.nonEmpty) {
        clientConfiguration.setProxyHost(proxyUrl.getHost)
        clientConfiguration.setProxyPort(proxyUrl.getPort)
      }
      clientConfiguration
    }

    val client = RegionUtils.getRegion("us-east-1").createClient(
      classOf[AmazonS3Client],
      new StaticCredentialsProvider(
        new BasicAWSCredentials("YOUR_ACCESS_KEY_ID", "YOUR_SECRET_ACCESS_KEY")
      ), clientConfiguration(proxyUrl))
    logger.info(s"validating proxy ${proxyUrl.toString}")

    try {
      client.getS3AccountOwner
    }catch{
      // A service error means the request reached S3 through the proxy, so it counts as success;
      // this case must stay before AmazonClientException, which it extends.
      case ex: AmazonS3Exception => //swallow these exception
        logger.info(s"Successfully validated proxy server at ${proxyUrl.toString}")
      case ex: AmazonClientException =>
        val rootCause = Option(ExceptionUtils.getRootCause(ex)).getOrElse(ex)
        logger.error(s"failed to connect to proxy server at ${proxyUrl.toString}: ${ex.getMessage}")
        throw new BadProxyException(rootCause.getMessage)
    } finally {
      // The client is shut down on every path, whether the request succeeds or the exception is
      // rethrown.
      client.shutdown()
    }
  }
}
