package com.talvolor.bliss.main

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets

import com.google.common.io.{ByteStreams, Files}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform.LocalOneMusicApi
import com.talvolor.bliss.platform2.PlumbedStorageSubsystem
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, ClassRule, Test}

/**
 * Starts the program from the development module, as EclipseMain does, on a library given in the
 * settings file, and reads what its debug server serves.
 */
class MainBaseTest {
  import MainBaseTest._

  @Test
  def startsTheClientOnTheSavedLibraryAndServesIt(): Unit = {
    val platform = request("/platform")
    assertTrue(platform, platform.contains("music libraries: " + library.getAbsolutePath + "\n"))
    assertTrue(platform, platform.contains("storage subsystem: " + classOf[PlumbedStorageSubsystem].getName + "@"))
  }

  @Test
  def logsShowTheProgramsLog(): Unit = {
    val logs = request("/logs")
    assertTrue(logs, logs.contains("/.bliss/bliss.log <==") && logs.contains("bliss version: "))
  }

  @Test
  def policySyncStillLooksAlbumsUpAfterAClearAndRescan(): Unit = {
    assertEquals("Clear and rescan started", request("/rescan?clear=true"))

    val fixed = request("/policy/sync?sync=TRACK_NAME&find-missing=YEAR", "[{\"id\":\"Northern Lights/01.flac\"," +
      "\"duration\":\"180\",\"properties\":{\"ARTIST\":\"The Aurora Ensemble\",\"ALBUM_NAME\":\"Northern Lights\"," +
      "\"TRACK_NAME\":\"first glow\",\"TRACK_NUMBER\":\"1\"}}]")
    assertTrue(fixed, fixed.contains("\"TRACK_NAME\":\"First Glow\"") && fixed.contains("\"YEAR\":\"2011\""))
  }
}

object MainBaseTest {
  private val oneMusicApi = new LocalOneMusicApi
  private lazy val library = new File(System.getProperty("user.dir"), "music")
  private var main: MainBase = _

  @ClassRule
  def localOneMusicApi: LocalOneMusicApi = oneMusicApi

  @BeforeClass
  def start(): Unit = {
    // Before anything logs: the log file lies in the working folder's settings folder.
    ScannedLibrary.inTemporaryWorkingDirectory()
    library.mkdirs()
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1).write("musicLibrary=" + library.getAbsolutePath + "\n")
    main = new MainBase(new DevelopmentModule) {}
    main.start()
  }

  @AfterClass
  def stop(): Unit = main.stop()

  /** GETs the debug server's path, or POSTs the JSON body to it when one is given. */
  private def request(path: String, json: String = null): String = {
    val c = new URL("http://127.0.0.1:" + (System.getProperty("bliss.ui.port").toInt + 1) + path).openConnection.asInstanceOf[HttpURLConnection]
    if (json != null) {
      c.setRequestProperty("Content-Type", "application/json")
      c.setDoOutput(true)
      c.getOutputStream.write(json.getBytes(StandardCharsets.UTF_8))
    }
    assertEquals(path, 200, c.getResponseCode)
    new String(ByteStreams.toByteArray(c.getInputStream), StandardCharsets.UTF_8)
  }
}
