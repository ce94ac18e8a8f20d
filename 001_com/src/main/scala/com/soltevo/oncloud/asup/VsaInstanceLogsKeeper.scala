/*
 * Collects the console output of the instance behind each available VSA working environment and
 * saves it as one log file per VSA. vsaConsoleLogs starts one vsaConsole per VSA and gathers the
 * resulting files with Future.sequence. Each vsaConsole chains four steps: look up the instance by
 * stack id, fetch its console log through awsClient, name the file, then write the output. A
 * failure at any step fails that VSA's future and therefore the whole sequence.
 */
package com.soltevo.oncloud.asup

import java.io.{File, PrintWriter}

import com.soltevo.oncloud.aws.AwsInstanceOperations
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, Instance, InstanceConsoleResponse}
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.workingenvironment.dao.WorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.{ExecutionContext, Future}

trait VsaInstanceLogsKeeper extends AwsInstanceOperations {

  val workingEnvironmentDao: WorkingEnvironmentDao

  def vsaConsoleLogs(targetDir: File)(implicit ec: ExecutionContext): Future[Seq[File]] = {
    val vsas = workingEnvironmentDao.allAvailableVsa()
    // With no VSAs this returns an already-empty list. Otherwise one failed VSA makes the combined
    // future fail, and the files written for the other VSAs are not returned.
    if (vsas.isEmpty) Future(Nil) else Future.sequence(vsas.map {
      vsa => vsaConsole(targetDir)(vsa)
    })
  }

  // Writes the console output of the VSA's instance to a log file in targetDir
  def vsaConsole(targetDir: File)(vsa: VsaWorkingEnvironment): Future[File] =
    for (
      instance <- instanceByStackId(vsa.creatorUser.awsCredentials, vsa.region, vsa.vsa.stackId);
      response <- consoleLogOf(vsa.creatorUser.awsCredentials, vsa.region)(instance);
      logFile <- consoleFile(response, targetDir);
      _ <- write(logFile, response.output)
    ) yield logFile

  private def consoleFile(response: InstanceConsoleResponse, targetDir: File): Future[File] =
    // The name joins the response's instance id and timestamp, so a second fetch for the same
    // instance with a different timestamp creates a new file rather than overwriting the old one.
    Future(new File(targetDir, s"instance_${response.instanceId}_consoleLog_${response.timeStamp}.log"))

  private def consoleLogOf(credentials: AwsCredentials, region: String)(
    instance: Option[Instance]): Future[InstanceConsoleResponse] =
    // A missing instance (None) becomes a failed future, so the for-comprehension stops here and
    // never creates or writes a file.
    instance.map(
      instance => awsClient.instanceConsoleLog(credentials, region, instance.instanceId)
    ).getOrElse(Future.failed(new RuntimeException(s"instance $instance not found")))

  private def write(consoleFile: File, consoleLog: String): Future[Unit] = Future {
    using(new PrintWriter(consoleFile)) { output => output.write(consoleLog) }
  }
}
