package com.soltevo.oncloud.asup

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import java.io.{File, FileInputStream, FileOutputStream}

import com.soltevo.oncloud.simplicator.common.CloudManagerProperties
import com.soltevo.oncloud.simplicator.common.utils._
import com.soltevo.oncloud.simplicator.using
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.sys.process._
import scala.util.{Failure, Try}

trait SevenZipPackager extends CloudManagerProperties {
  val logger:Logger

  def get7za():String = {
    val executable = sevenZipExe
    if (executable.exists()) return executable.getAbsolutePath
    else throw new ResourceNotFoundException(s"Could not find 7Zip installation")
  }

  lazy val sevenZip:String =get7za()

  /**
   * This method takes existing archive file, and add new files to it, if archive was not a valid one, will throw exception
   * @param archiveFile , could be none exist archive file
   * @param files, files to add to archive
   * @return new archive file with files added
   */
  def addToArchive(archiveFile:File, files:File*)(implicit ec:ExecutionContext):Future[File] = {
    val err = new StringBuilder
    val procLogger = ProcessLogger(e => err.append(e))
    val filesString = files.map(_.getAbsolutePath).mkString("\n\r")
    //writing listfile and filelist to archive is to deal with too long parameters
    val listFile = FileUtils.writeStringToTempFile("listOfFiles", ".txt", filesString)
    Future{
      logger.info(s"adding \n$filesString \nto archive ${archiveFile.getAbsolutePath}")
      Seq(sevenZip, "a", "-bd", "-ssw", "-xr!*.7z", archiveFile.getAbsolutePath, s"@$listFile") !! procLogger
      listFile.delete()
      archiveFile
    }.recoverWith{
      case ex =>
        logger.error(s"failed adding $filesString to ${archiveFile.getAbsolutePath}")
        listFile.delete()
        Future.failed(new RuntimeException(err.toString()))
    }
  }

  /**
   * Chooses the extraction by the archive's file extension
   * @param archiveFile: the archive to extract
   * @param targetDir: the directory to extract to
   */
  def extract(archiveFile:File, targetDir:File)(implicit ec:ExecutionContext):Future[File] = {
    if (archiveFile.exists()){
      val name = archiveFile.getName
      if (name.endsWith(".7z")) {
        basicExtract(archiveFile, targetDir)
      }else if(name.endsWith(".tgz")){
        extractTgz(archiveFile,targetDir)
      }else throw new IllegalArgumentException(s"Unexpected archive type")
    }else{
      throw new ResourceNotFoundException(s"Could not find archive ${archiveFile.getAbsolutePath}")
    }
  }

  def basicExtract(archiveFile:File, targetDir:File)(implicit ec:ExecutionContext):Future[File] = {
    val err = new StringBuilder
    val procLogger = ProcessLogger(e => err.append(e))
    Future{
      logger.info(s"extracting ${archiveFile.getAbsolutePath} to $targetDir using $sevenZip ")
      Try(Seq(sevenZip, "-bd", s"-o${targetDir.getAbsolutePath}", "x", archiveFile.getAbsolutePath) !! procLogger) match {
        case Failure(ex) => throw new RuntimeException(s"Failed to extract file $archiveFile $err",ex)
        case _ => targetDir
      }
    }
  }

  // the .tgz yields a .tar, whose content is moved aside as an inner tar and untarred
  def extractTgz(archiveFile:File, targetDir:File)(implicit ec:ExecutionContext):Future[File] = {
    basicExtract(archiveFile,targetDir).flatMap { _ =>
      basicExtract(new File(targetDir,archiveFile.getName.replace(".tgz",".tar")),targetDir).flatMap { extracted =>
       val file:File = new File(targetDir,archiveFile.getName.replace(".tgz",""))
       val innerFile:File = new File(targetDir,s"inner-${file.getName}.tar")
       org.apache.commons.io.FileUtils.moveFile(file,innerFile)
        untar(innerFile,targetDir)
      }
    }
  }

  def untar(archiveFile:File, targetDir:File)(implicit ec:ExecutionContext):Future[File] =
    Future{
      using(new FileInputStream(archiveFile)){ inputStream =>
        using(new TarArchiveInputStream(inputStream)){ tarInputStream =>
          var ar = tarInputStream.getNextTarEntry
          val baseDir = targetDir.getCanonicalFile.toPath
          while(ar != null) {
            val file = new File(targetDir, ar.getName)
            if (!file.getCanonicalFile.toPath.startsWith(baseDir))
              throw new IllegalArgumentException(s"Archive entry ${ar.getName} is outside of ${targetDir.getAbsolutePath}")
            if (ar.isDirectory) file.mkdirs()
            else using(new FileOutputStream(file)) { outputStream =>
              org.apache.commons.io.IOUtils.copy(tarInputStream, outputStream)
            }
            ar = tarInputStream.getNextTarEntry
          }
        }
      }
      targetDir
    }
}
