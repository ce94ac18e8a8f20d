/*
 * Sends a ZAPI XML request over HTTP POST with basic authentication to the host in the credentials
 * and returns the parsed XML reply as a future. The reply text is parsed by ZapiXMLLoader and then
 * checked by verifyResponse. Transport errors are turned into SimplicatorException, or
 * SimplicatorAuthenticationException on HTTP 401. Every outcome is also sent to DebugLogger. The
 * class that mixes this in must supply the actor system, whose dispatcher runs all the future
 * steps.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import java.util.concurrent.TimeUnit
import javax.xml.parsers.{SAXParser, SAXParserFactory}

import akka.actor.ActorSystem
import akka.pattern.AskTimeoutException
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Credentials
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import com.typesafe.config.ConfigFactory
import spray.client.pipelining._
import spray.http.{BasicHttpCredentials, HttpRequest, StatusCodes}
import spray.httpx.UnsuccessfulResponseException

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}
import scala.xml.Elem
import scala.xml.factory.XMLLoader

trait ConcreteZapiPost {

    implicit val actorSystem: ActorSystem

    def post(credentials: Credentials)(content: Elem): Future[Elem] = {

        // This dispatcher is the implicit execution context for the map, recoverWith and
        // onComplete calls below.
        implicit val _ = actorSystem.dispatcher

        // Read on every call as whole seconds; sendReceive fails with AskTimeoutException once it
        // expires.
        implicit val timeout: Timeout = Timeout(ConfigFactory.load().getDuration(
            "noc.timeouts.default-timeout", TimeUnit.SECONDS).seconds)

        // unmarshal[String] fails with UnsuccessfulResponseException for a non-success status,
        // which the recovery cases below match on.
        val pipeline: HttpRequest => Future[String] = (addCredentials(BasicHttpCredentials(
            credentials.userName, credentials.password))
            ~> sendReceive
            ~> unmarshal[String]
            )

        val resultFuture: Future[Elem] = pipeline {
            Post(s"http://${credentials.ip}/servlets/netapp.servlets.admin.XMLrequest_filer", content.mkString)
        } map { s =>
                ZapiXMLLoader.loadString(s)
        } map {
            // A reply whose results element has status "failed" becomes a failed future here.
            verifyResponse
        } recoverWith {
            case e: AskTimeoutException =>
                Future.failed(
                    SimplicatorException(s"Timeout reached when connecting to ONTAP cluster  ${credentials.ip}", None)
                )
            // This case must stay above the general UnsuccessfulResponseException case, or a 401
            // would be reported as a plain SimplicatorException.
            case e: UnsuccessfulResponseException if e.response.status == StatusCodes.Unauthorized =>
                Future {
                    throw new SimplicatorAuthenticationException(
                        "Cloud ONTAP credentials are invalid", Some(e.response.entity.toString))
                }
            case e: UnsuccessfulResponseException =>
                Future.failed(SimplicatorException(e.response.status.toString(), Some(e.response.entity.toString)))
            // The catch-all stays last so the more specific cases above get matched first.
            case e: Exception =>
                Future.failed(SimplicatorException(e.getMessage, None))
        }

        // log on completion
        val debugMsg = s"${credentials.ip} as ${credentials.userName}"
        // Logging runs beside the caller and does not change the future that is returned.
        resultFuture.onComplete {
            case Success(r) => DebugLogger.zapi.success(
                debugMsg,
                content.mkString,
                r.mkString)
            // Listed before the SimplicatorException case so authentication failures are logged
            // with their own response.
            case Failure(e: SimplicatorAuthenticationException) => DebugLogger.zapi.failure(
                debugMsg,
                content.mkString,
                e, e.response)
            case Failure(e: SimplicatorException) => DebugLogger.zapi.failure(
                debugMsg,
                content.mkString,
                e, e.response)
            case Failure(e: Throwable) => DebugLogger.zapi.failure(
                debugMsg,
                content.mkString,
                e)
        }
        resultFuture
    }

    /*
    * XML loader for ZAPI responses; its parser does not load external DTDs or entities.
    */
    object ZapiXMLLoader extends XMLLoader[Elem] {
        /**
         * Builds a new parser on each call, with external DTD loading and both kinds of external
         * entities turned off.
         */
        override def parser: SAXParser = {
            val f = SAXParserFactory.newInstance
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            f.setFeature("http://xml.org/sax/features/external-general-entities", false)
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            f.newSAXParser()
        }
    }

    def verifyResponse(response: Elem): Elem = {
        // For example, a reply with results status="failed" reason="x" throws with message "x". A
        // reply with no results element yields "" and is returned unchanged.
        if ((response \\ "results" \ "@status").text == "failed")
            throw SimplicatorException(
                (response \\ "results" \ "@reason").text,
                Some(response.mkString))
        response
    }
}
