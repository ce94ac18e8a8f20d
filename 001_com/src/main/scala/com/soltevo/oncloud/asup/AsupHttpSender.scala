/*
 * Uploads a file that arrives in a future as an HTTP(S) POST and then deletes the folder that
 * holds the file. sendAndDelete waits for the file and reads all of it into memory. It then asks
 * the spray Http extension for a host connector, which goes through the default proxy when
 * connectionSettings finds one. The request pipeline adds the headers from httpHeaders and a fixed
 * User-Agent, and the body is posted to the URL's path.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.net.URI

import akka.actor.ActorSystem
import akka.io.IO
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.common
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import org.slf4j.Logger
import spray.can.Http
import spray.can.client.HostConnectorSettings
import spray.client.pipelining._
import spray.http.{ContentType, HttpData, HttpEntity, HttpRequest, HttpResponse, MediaType}
import spray.io.ClientSSLEngineProvider

import scala.concurrent.{ExecutionContext, Future}

/**
  * Asup file sender via http(s) protocol.
  */
trait AsupHttpSender {
  val logger: Logger

  /**
   * The implementer supplies these headers. sendAndDelete calls this with its userTriggered flag
   * passed implicitly and also logs the result.
   */
  def httpHeaders()(implicit userTrigger: Boolean): Map[String, String]

  /**
   * With no default proxy, the settings come back unchanged. Otherwise the connection settings are
   * replaced by the system defaults with an "http" proxy entry, so any other custom connection
   * settings in the argument are lost.
   */
  def connectionSettings(settings: HostConnectorSettings)(implicit system: ActorSystem): HostConnectorSettings =
    common.ProxyServerSettings.defaultProxy.map { proxy =>
      import spray.can.client.{ProxySettings, ClientConnectionSettings}
      val clientSettings = ClientConnectionSettings(system).copy(
        proxySettings = Map("http" -> ProxySettings(proxy.getHost, proxy.getPort, Nil)))
      settings.copy(connectionSettings = clientSettings)
    }.getOrElse(settings)

  def sendAndDelete(message: Future[File], url: String)(implicit ec: ExecutionContext,
                                                        system: ActorSystem,
                                                        userTriggered: Boolean,
                                                        timeout: Timeout): Future[HttpResponse] = {
    message.flatMap { asupFile =>
      val mediaType: MediaType = MediaType.custom("application/x-7z-compressed")
      val contentType: ContentType = ContentType(mediaType)
      val asupUri = new URI(url)
      val httpData = HttpData(asupFile, 0, asupFile.length())
      val entity = HttpEntity(contentType, httpData.toByteArray)
      val headers = httpHeaders
      val pipeline: Future[HttpRequest => Future[HttpResponse]] =
        for {
          Http.HostConnectorInfo(connector, _) <-
          IO(Http) ? Http.HostConnectorSetup(asupUri.getHost,
            port = if (asupUri.getPort != -1) asupUri.getPort
                   else if ("https".equalsIgnoreCase(asupUri.getScheme)) 443 else 80,
            sslEncryption = "https".equalsIgnoreCase(asupUri.getScheme),
            settings = Some(connectionSettings(HostConnectorSettings(system))))(
            sslEngineProvider = ClientSSLEngineProvider.default)
        } yield headers.map {
          // Each header becomes a request transformer, and they are chained with ~> in map order;
          // the User-Agent header is added after them.
          case (name, value) => addHeader(name, value)
        }.reduceLeft(_ ~> _) ~> addHeader("User-Agent", "filer") ~> sendReceive(connector)

      logger.info(s"Sending ASUP request to $url with headers:\n${headers.mkString("\n")}")

      // Only the URI path goes into the request line. andThen deletes the file's whole parent
      // folder whether the send succeeds or fails, and it passes the response future through
      // unchanged.
      pipeline.flatMap(_(Post(s"${asupUri.getPath()}", entity))).andThen {
        case _ => FileUtils.recursiveDelete(asupFile.getParentFile)
      }
    }
  }
}
