package com.talvolor.bliss.policy.tag.auto

import java.io.File
import org.apache.log4j.Logger
import org.apache.commons.lang.SystemUtils
import process.Process._
import java.net.URL
import org.apache.commons.io.{IOUtils, FileUtils, FilenameUtils}
import com.talvolor.bliss.platform.model.PlatformUtils
import org.apache.commons.lang.StringUtils._
import com.talvolor.bliss.platform.storage.{StorageNodeFunctions, StorageNode}

/**
 * Each apply returns None on an OS without a bundled fpcalc.
 */
object AudioFingerprint {
  def apply(encodedFile: File) = cmdOption(encodedFile)
  def apply(sn: StorageNode) = cmdOption(sn)
  def apply(sn: StorageNode, duration: String, fingerprint: String) = PrecalculatedAudioFingerprint(sn, duration, fingerprint)

  private def cmdOption(file: File): Option[AudioFingerprint[File]] =
    if (SystemUtils.IS_OS_WINDOWS) {
      Some(AudioFingerprintFromFile(FpCalcWindows, file))
    } else if (SystemUtils.IS_OS_MAC) {
      Some(AudioFingerprintFromFile(FpCalcMac, file))
    } else if (SystemUtils.IS_OS_LINUX && com.talvolor.util.SystemUtils.IS_LINUX_64_BIT) {
      Some(AudioFingerprintFromFile(FpCalcLinux64, file))
    } else if (SystemUtils.IS_OS_LINUX) {
      Some(AudioFingerprintFromFile(FpCalcLinux, file))
    } else {
      None
    }

  private def cmdOption(node: StorageNode): Option[AudioFingerprint[StorageNode]] =
    if (SystemUtils.IS_OS_WINDOWS) {
      Some(AudioFingerprintFromStorageNode(FpCalcWindows, node))
    } else if (SystemUtils.IS_OS_MAC) {
      Some(AudioFingerprintFromStorageNode(FpCalcMac, node))
    } else if (SystemUtils.IS_OS_LINUX && com.talvolor.util.SystemUtils.IS_LINUX_64_BIT) {
      Some(AudioFingerprintFromStorageNode(FpCalcLinux64, node))
    } else if (SystemUtils.IS_OS_LINUX) {
      Some(AudioFingerprintFromStorageNode(FpCalcLinux, node))
    } else {
      None
    }

  val LOG = Logger.getLogger(classOf[FpCalc])
}

abstract class AudioFingerprint[T] {
  def calc: Result

  def source: T

  /**
   * Lazy, so the external process runs at most once per instance, on first access.
   */
  lazy val result: Result = calc
}

trait FpCalc {
  /**
   * (?s) lets the reluctant groups span the newlines between the output lines; FILE is discarded
   * and DURATION and FINGERPRINT are trimmed by the caller.
   */
  val FpcalcOutput = """(?s)FILE=(.*?)DURATION=(.*?)FINGERPRINT=(.*)""".r

  def exec(fileToFingerprint: File): Result = pathToFpcalc match {
    case Left(result) => result
    case Right(url) => try {
        // A non-zero exit from fpcalc makes !! throw, which lands in the catch below as
        // ExceptionWhileRunning.
        val output = List(extractExecutable(url), fileToFingerprint.getAbsolutePath).!!

        output match {
          case FpcalcOutput(_, duration, fingerprint) => Success(trim(duration), trim(fingerprint))
          case unrecognised: String => UnrecognisedOutput(unrecognised)
        }
      } catch {
        case t => {
          AudioFingerprint.LOG.error("Exception while fingerprinting " + fileToFingerprint.getAbsolutePath, t)
          ExceptionWhileRunning(t)
        }
      }
  }

  // First classpath resource found among the given paths, if any
  private def checkForResource(pathsToTry: Seq[String]) : Option[URL] = pathsToTry.map(s => classOf[FpCalc].getResource(s) match {
    case null => None
    case url: URL => Some(url)
  }).filter(_.isDefined).headOption.getOrElse(None)

  private def pathToFpcalc: Either[CouldntFindFpCalc, URL] = {
    // The classpath root is tried before /lib/fingerprint/; a failure reports only the root path.
    checkForResource(("/" + this.cmd) :: ("/lib/fingerprint/" + cmd) :: Nil)
            .map(Right(_))
            .getOrElse(Left(CouldntFindFpCalc("/" + this.cmd)))
  }

  private def extractExecutable(url: URL): String = {
    // The extracted file keeps the resource's own name, e.g. fpcalc_osx.
    val localFilename = FilenameUtils.getName(url.getPath)

    val targetFile = new File(PlatformUtils.WORKING_TMP_DIRECTORY, localFilename)
    // The binary is copied out only once; an existing file of that name in the working tmp
    // directory is reused as-is.
    if (!targetFile.exists()) {
      val inputExecutableStream = url.openStream
      val outputFileStream = FileUtils.openOutputStream(targetFile)

      try {
        IOUtils.copy(inputExecutableStream, outputFileStream)
        targetFile.setExecutable(true)
      } finally {
        inputExecutableStream.close()
        outputFileStream.close()
      }
    }

    targetFile.getAbsolutePath
  }

  def cmd: String
}

object FpCalcMac extends FpCalc {
  def cmd: String = "fpcalc_osx"
}

object FpCalcLinux64 extends FpCalc {
  def cmd: String = "fpcalc_linux64"
}

object FpCalcLinux extends FpCalc {
  def cmd: String = "fpcalc_linux"
}

object FpCalcWindows extends FpCalc {
  def cmd: String = "fpcalc_w32.exe"
}

case class AudioFingerprintFromFile(calcExe: FpCalc, encodedFile: File) extends AudioFingerprint[File] {
  override def calc = calcExe.exec(encodedFile)

  override def source = encodedFile
}

case class AudioFingerprintFromStorageNode(calcExe: FpCalc, encodedFileInsideSn: StorageNode) extends AudioFingerprint[StorageNode] {
  override def calc = calcExe.exec(StorageNodeFunctions.GET_FILE(encodedFileInsideSn))

  override def source = encodedFileInsideSn
}

case class PrecalculatedAudioFingerprint(sn: StorageNode, duration: String, fingerprint: String) extends AudioFingerprint[StorageNode] {
  /**
   * Nothing is executed; the supplied values are returned as a Success.
   */
  override def calc = Success(duration, fingerprint)
  override def source = sn
}

case class Result()
case class ExceptionWhileRunning(t: Throwable) extends Result
case class Success(duration: String, fingerprint: String) extends Result
case class UnrecognisedOutput(output: String) extends Result
case class CouldntFindFpCalc(path: String) extends Result

object AudioFingerprintMain {
  def main(args: Array[String]) {
    val start = System.currentTimeMillis

    val fingerprint = AudioFingerprint(new File(args(0)))

    println(
      fingerprint.map(fp => fp.result match{
        case Success(duration, printed) => "Duration: " + duration + "Fingerprint: " + printed + "Calc in " + (System.currentTimeMillis - start) + " millis"
        case _ => "Fingerprint was not generated successfully"
      })
    )

  }
}
