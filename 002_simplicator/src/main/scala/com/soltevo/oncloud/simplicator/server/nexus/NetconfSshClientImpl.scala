/*
 * Opens an SSH session at construction, with a writer for XML requests on its input and a scanner
 * that yields one NETCONF response per token from its output.
 */
package com.soltevo.oncloud.simplicator.server.nexus

import java.io.PrintWriter
import java.util.Scanner

import com.soltevo.oncloud.simplicator.client.nexus.Messages.NexusCredentials

class NetconfSshClientImpl()(c: NexusCredentials) extends NetconfSshClient {

  implicit val credentials = c

  val connection = connect(credentials)

  /**
   * If opening the session fails, the connection is closed before the error is rethrown, so a
   * failed construction never leaves the connection open.
   */
  val session = try connection.openSession() catch {
    case e: Throwable =>
      connection.close()
      throw e
  }

  val xmlRequestWriter = new PrintWriter(session.getStdin)

  // NETCONF end-of-message marker separates the responses
  val responseScanner = new Scanner(session.getStdout).useDelimiter("]]>]]>")
}
