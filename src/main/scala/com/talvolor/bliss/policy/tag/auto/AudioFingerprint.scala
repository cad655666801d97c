/*
 * Computes an audio duration and fingerprint by running the external fpcalc tool, or wraps values
 * already calculated. The companion's apply picks an FpCalc for the host OS and pairs it with a
 * file or storage node. Reading result runs calc once, and that calls FpCalc.exec. exec finds a
 * binary (installed first, else a bundled classpath resource copied into the working temp
 * directory), runs it, and parses stdout into one of the four Result cases.
 */
package com.talvolor.bliss.policy.tag.auto

import java.io.File
import org.apache.log4j.Logger
import org.apache.commons.lang.SystemUtils
import scala.sys.process._
import java.net.URL
import org.apache.commons.io.{IOUtils, FileUtils, FilenameUtils}
import com.talvolor.bliss.platform.model.PlatformUtils
import org.apache.commons.lang.StringUtils._
import com.talvolor.bliss.platform.storage.{StorageNodeFunctions, StorageNode}

object AudioFingerprint {
  /**
   * Returns None when the host OS matches no branch, so callers must handle a missing
   * fingerprinter.
   */
  def apply(encodedFile: File) = cmdOption(encodedFile)
  def apply(sn: StorageNode) = cmdOption(sn)
  /**
   * Not an Option: no tool is involved, and calc just returns the given values.
   */
  def apply(sn: StorageNode, duration: String, fingerprint: String) = PrecalculatedAudioFingerprint(sn, duration, fingerprint)

  /**
   * Branch order matters: the 64-bit check runs before isX86, so a 64-bit Linux host never gets
   * the 32-bit binary; any other Linux falls to FpCalcLinuxNotX86.
   */
  private def cmdOption(file: File): Option[AudioFingerprint[File]] =
    if (SystemUtils.IS_OS_WINDOWS) {
      Some(AudioFingerprintFromFile(FpCalcWindows, file))
    } else if (SystemUtils.IS_OS_MAC) {
      Some(AudioFingerprintFromFile(FpCalcMac, file))
    } else if (SystemUtils.IS_OS_LINUX && com.talvolor.util.SystemUtils.IS_LINUX_64_BIT) {
      Some(AudioFingerprintFromFile(FpCalcLinux_x86_64, file))
    } else if (SystemUtils.IS_OS_LINUX && isX86) {
      Some(AudioFingerprintFromFile(FpCalcLinux_x86_32, file))
    } else if (SystemUtils.IS_OS_LINUX) {
      Some(AudioFingerprintFromFile(FpCalcLinuxNotX86, file))
    } else {
      None
    }

  /**
   * Same OS selection as the File variant; keep the two in step.
   */
  private def cmdOption(node: StorageNode): Option[AudioFingerprint[StorageNode]] =
    if (SystemUtils.IS_OS_WINDOWS) {
      Some(AudioFingerprintFromStorageNode(FpCalcWindows, node))
    } else if (SystemUtils.IS_OS_MAC) {
      Some(AudioFingerprintFromStorageNode(FpCalcMac, node))
    } else if (SystemUtils.IS_OS_LINUX && com.talvolor.util.SystemUtils.IS_LINUX_64_BIT) {
      Some(AudioFingerprintFromStorageNode(FpCalcLinux_x86_64, node))
    } else if (SystemUtils.IS_OS_LINUX && isX86) {
      Some(AudioFingerprintFromStorageNode(FpCalcLinux_x86_32, node))
    } else if (SystemUtils.IS_OS_LINUX) {
      Some(AudioFingerprintFromStorageNode(FpCalcLinuxNotX86, node))
    } else {
      None
    }

  /**
   * matches tests the whole string: "x86" and "i386" to "i686" pass, but "amd64" or "x86_64" do
   * not.
   */
  private def isX86 = SystemUtils.OS_ARCH.matches("x86|i[3-6]86")

  /**
   * The first of the paths that is an executable file.
   */
  def findExecutable(paths: List[String]): Option[String] = paths.find(path => new File(path).canExecute)

  val LOG = Logger.getLogger(classOf[FpCalc])
}

abstract class AudioFingerprint[T] {
  def calc: Result

  def source: T

  /**
   * calc runs on first access, and the Result it returns, failed or not, is kept for later reads.
   */
  lazy val result: Result = calc
}

trait FpCalc {
  /**
   * (?s) lets . span the newlines exec puts between lines. For
   * "FILE=a.mp3\nDURATION=215\nFINGERPRINT=xyz\n", duration is "215\n" and fingerprint is "xyz\n",
   * both trimmed later.
   */
  val FpcalcOutput = """(?s)(?:FILE=(.*?))?DURATION=(.*?)FINGERPRINT=(.*)""".r

  /**
   * Failures come back as Result values rather than exceptions. Binary extraction happens inside
   * the try, so its errors also become ExceptionWhileRunning.
   */
  def exec(fileToFingerprint: File): Result = pathToFpcalc match {
    case Left(result) => result
    case Right(url) => try {
        // fpcalc exits with 3 when a decoding error still left it a fingerprint. Any other
        // non-zero exit throws, which lands in the catch below as ExceptionWhileRunning.
        val out = new StringBuilder
        // The command is a list, so a path with spaces stays one argument. Stdout lines are
        // rejoined with '\n' for the regex, and stderr is only logged at debug.
        val exit = List(executablePath(url), fileToFingerprint.getAbsolutePath) ! ProcessLogger(line => out.append(line).append('\n'), err => AudioFingerprint.LOG.debug(err))
        if (exit != 0 && exit != 3) throw new RuntimeException("fpcalc exited with " + exit)
        val output = out.toString

        output match {
          // trim drops the trailing newline each group captures.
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

  /**
   * An fpcalc installed on the platform comes first. Else, for the bundled binary, the classpath
   * root is tried before /lib/fingerprint/; a failure reports only the root path.
   */
  private def pathToFpcalc: Either[CouldntFindFpCalc, URL] = {
    // With no platform install and sourceBinary None, the Left reports "fpcalc".
    loadFromPlatform.orElse(sourceBinary.flatMap(cmd => checkForResource(("/" + cmd) :: ("/lib/fingerprint/" + cmd) :: Nil)))
            .map(Right(_))
            .getOrElse(Left(CouldntFindFpCalc(sourceBinary.map("/" + _).getOrElse("fpcalc"))))
  }

  // An installed fpcalc runs where it is; a bundled one is copied out first.
  private def executablePath(url: URL): String =
    // A file: URL (an installed binary or a classpath directory) runs in place; any other
    // protocol, such as a jar entry, is copied out.
    if (url.getProtocol == "file") new File(url.toURI).getAbsolutePath else extractExecutable(url)

  /**
   * Once the target exists it is reused unchecked. The copy goes to a .part file in the same
   * directory and is then renamed, so a partly written file never appears under the target name. A
   * failed rename is tolerated if the target exists, since another run may have created it.
   */
  private def extractExecutable(url: URL): String = {
    val localFilename = FilenameUtils.getName(url.getPath)

    val targetFile = new File(PlatformUtils.WORKING_TMP_DIRECTORY, localFilename)
    if (!targetFile.exists()) {
      FileUtils.forceMkdir(targetFile.getParentFile)
      val partFile = File.createTempFile(localFilename, ".part", targetFile.getParentFile)
      try {
        val inputExecutableStream = url.openStream
        val outputFileStream = FileUtils.openOutputStream(partFile)

        try {
          IOUtils.copy(inputExecutableStream, outputFileStream)
        } finally {
          inputExecutableStream.close()
          outputFileStream.close()
        }
        partFile.setExecutable(true)
        if (!partFile.renameTo(targetFile) && !targetFile.exists())
          throw new java.io.IOException("Could not move " + partFile.getAbsolutePath + " to " + targetFile.getAbsolutePath)
      } finally {
        // Clears a .part file left after a failed copy or rename; after a successful rename it is
        // already gone.
        if (partFile.exists()) partFile.delete()
      }
    }

    targetFile.getAbsolutePath
  }

  /** The name of the bundled binary resource, if there is one */
  val sourceBinary: Option[String]

  /** An fpcalc installed on the platform */
  def loadFromPlatform: Option[URL] = None
}

object FpCalcMac extends FpCalc {
  /**
   * loadFromPlatform is not overridden, so only the bundled binary is used.
   */
  val sourceBinary = Some("fpcalc_osx")
}


object FpCalcWindows extends FpCalc {
  val sourceBinary = Some("fpcalc_w32.exe")
}

case class AudioFingerprintFromFile(calcExe: FpCalc, encodedFile: File) extends AudioFingerprint[File] {
  override def calc = calcExe.exec(encodedFile)

  override def source = encodedFile
}

case class AudioFingerprintFromStorageNode(calcExe: FpCalc, encodedFileInsideSn: StorageNode) extends AudioFingerprint[StorageNode] {
  /**
   * GET_FILE runs outside exec's try, so its exceptions reach the caller of result.
   */
  override def calc = calcExe.exec(StorageNodeFunctions.GET_FILE(encodedFileInsideSn))

  override def source = encodedFileInsideSn
}

case class PrecalculatedAudioFingerprint(sn: StorageNode, duration: String, fingerprint: String) extends AudioFingerprint[StorageNode] {
  override def calc = Success(duration, fingerprint)
  override def source = sn
}

abstract class Result
case class ExceptionWhileRunning(t: Throwable) extends Result
case class Success(duration: String, fingerprint: String) extends Result
case class UnrecognisedOutput(output: String) extends Result
case class CouldntFindFpCalc(path: String) extends Result

object AudioFingerprintMain {
  def main(args: Array[String]) {
    val start = System.currentTimeMillis

    // Takes the audio file path from the first argument.
    val fingerprint = AudioFingerprint(new File(args(0)))

    println(
      fingerprint.map(fp => fp.result match{
        // The time covers OS selection, binary lookup, extraction and the fpcalc run.
        case Success(duration, printed) => "Duration: " + duration + "Fingerprint: " + printed + "Calc in " + (System.currentTimeMillis - start) + " millis"
        case _ => "Fingerprint was not generated successfully"
      })
    )

  }
}
