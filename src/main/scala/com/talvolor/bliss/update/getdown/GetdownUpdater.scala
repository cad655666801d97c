package com.talvolor.bliss.update.getdown

import java.io.{File, FileOutputStream, IOException, InputStream}
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Semaphore

import com.google.inject.Provider
import com.talvolor.bliss.main.Shutdowner
import com.talvolor.bliss.platform.model.Updater.UpdateListener
import com.talvolor.bliss.platform.model.{Updater, Version}
import org.apache.commons.io.IOUtils
import org.apache.log4j.Logger

import scala.io.Source

/** A version number of a getdown install, as the `version` line of its getdown.txt gives it. */
class GetdownVersionNumber(val number: String) extends GetdownVersion(number) {
  override def toString: String = number
}

object GetdownUpdater {
  private val LOG = Logger.getLogger(classOf[GetdownUpdater])

  /** The install directory, which holds getdown.txt; the working directory by default. */
  val AppDirProperty = "bliss.appdir"
  /** The update server (getdown appbase); the `appbase` of the install's getdown.txt by default. */
  val UpdateUrlProperty = "bliss.update.url"

  val ConfigFile = "getdown.txt"

  /** The updater of the install that the system properties name; it restarts through the launcher and ends the
    * program through its shutdown.
    */
  def apply(shutdowner: Provider[Shutdowner]): GetdownUpdater = {
    val appDir = new File(System.getProperty(AppDirProperty, System.getProperty("user.dir")))
    new GetdownUpdater(appDir, Option(System.getProperty(UpdateUrlProperty)).map(new URL(_)), new Runnable {
      override def run(): Unit = {
        UpdateUtils.restart()
        shutdowner.get.shutdown()
      }
    })
  }

  /** The `key = value` lines of a getdown.txt; the first value of a key wins, `#` starts a comment. */
  def parseConfig(in: InputStream): Map[String, String] = {
    val lines = Source.fromInputStream(in, StandardCharsets.UTF_8.name).getLines.map(_.trim)
      .filterNot(l => l.isEmpty || l.startsWith("#")).filter(_.contains("="))
    lines.map(l => l.substring(0, l.indexOf('=')).trim -> l.substring(l.indexOf('=') + 1).trim).toList.reverse.toMap
  }

  /** The version a getdown.txt names; COULDNT_PARSE when it names none of at least 8 characters. */
  def version(config: Map[String, String]): Version =
    config.get("version").filter(_.length >= 8).map(new GetdownVersionNumber(_)).getOrElse(Version.COULDNT_PARSE)
}

/** Updates a getdown install in appDir from an update server: the available version is the `version` of
  * the server's getdown.txt; an update downloads the patch for the installed version into the install, where
  * the getdown launcher applies it, then restarts.
  */
class GetdownUpdater(appDir: File, updateUrl: Option[URL], restart: Runnable) extends Updater {
  import GetdownUpdater._

  private val installConfig: Option[Map[String, String]] = {
    val file = new File(appDir, ConfigFile)
    try {
      val in = new java.io.FileInputStream(file)
      try Some(parseConfig(in)) finally in.close()
    } catch {
      case e: IOException =>
        LOG.warn("Couldn't read the installed version from " + file.getAbsolutePath, e)
        None
    }
  }

  private val installedVersion: Version = installConfig.map(version).getOrElse(Version.FAILED_TO_READ)

  override def currentVersion: Version = installedVersion

  private def server: Option[URL] = updateUrl.orElse(installConfig.flatMap(_.get("appbase")).map(new URL(_)))

  private def serverFile(name: String): URL = {
    val base = server.getOrElse(throw new IOException("No update server: set " + UpdateUrlProperty))
    new URL(if (base.toString.endsWith("/")) base else new URL(base.toString + "/"), name)
  }

  /** The update server's version; the current version when it can't be read, so that no update is offered. */
  override def availableVersion: Version = try {
    val in = serverFile(ConfigFile).openStream()
    try version(parseConfig(in)) finally in.close()
  } catch {
    case e: IOException =>
      LOG.warn("Couldn't read the available version", e)
      currentVersion
  }

  override def updateTo(version: Version, listener: UpdateListener): Unit = {
    if (!currentVersion.earlierThan(version)) {
      listener.updateFailed("Version " + version.getAsString + " is not newer than the installed " + currentVersion.getAsString)
      return
    }
    try {
      val patch = "patch" + currentVersion.asInstanceOf[GetdownVersionNumber].number + ".dat"
      download(serverFile(patch), new File(appDir, patch), listener)
    } catch {
      case e: IOException =>
        LOG.error("Update to " + version.getAsString + " failed", e)
        listener.updateFailed(String.valueOf(e.getMessage))
        return
    }
    listener.downloadComplete()

    val uiClosed = new Semaphore(0)
    listener.uiStopping(uiClosed)
    uiClosed.acquire()
    restart.run()
  }

  private def download(url: URL, target: File, listener: UpdateListener): Unit = {
    LOG.info("Downloading " + url + " to " + target)
    val connection = url.openConnection()
    val in = connection.getInputStream
    try {
      listener.downloadSize(connection.getContentLength)
      val out = new FileOutputStream(target)
      try {
        val buffer = new Array[Byte](8192)
        var total = 0
        var n = in.read(buffer)
        while (n >= 0) {
          out.write(buffer, 0, n)
          total += n
          listener.downloaded(total)
          n = in.read(buffer)
        }
      } finally out.close()
    } finally IOUtils.closeQuietly(in)
  }
}
