package com.talvolor.bliss.main

import java.io.File
import java.net.{ConnectException, HttpURLConnection, Socket, URL}
import java.nio.charset.StandardCharsets

import com.google.common.io.{ByteStreams, Files}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform.LocalOneMusicApi
import com.talvolor.bliss.platform2.PlumbedStorageSubsystem
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.runners.MethodSorters
import org.junit.{AfterClass, BeforeClass, ClassRule, FixMethodOrder, Test}

/**
 * Starts the program from the development module, as EclipseMain does, on a library given in the
 * settings file, and reads what its debug server serves. The shutdown test, named to run last, stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

  @Test
  def theShutdownPortStopsTheProgramOnItsWordOnly(): Unit = {
    def say(word: String): Unit = {
      val socket = new Socket("127.0.0.1", 3223)
      socket.getOutputStream.write((word + "\n").getBytes(StandardCharsets.UTF_8))
      // The monitor closes the connection once it has acted on the word.
      socket.getInputStream.read()
      socket.close()
    }

    say("stop")
    // Logged by this program's monitor, not another's on the port, which it answers on.
    assertTrue(request("/logs").contains("Unrecognised command: stop"))

    say("shutdown")
    assertTrue(Files.asCharSource(log, StandardCharsets.UTF_8).read.contains("ConfigurationClientImpl: Started shutdown()"))
    try {
      request("/platform")
      fail("the debug server still answers")
    } catch {
      case _: ConnectException =>
    }
  }
}

object MainBaseTest {
  private val oneMusicApi = new LocalOneMusicApi
  private lazy val library = new File(System.getProperty("user.dir"), "music")
  private lazy val log = new File(System.getProperty("user.dir"), ".bliss/bliss.log")
  private var main: MainBase = _

  @ClassRule
  def localOneMusicApi: LocalOneMusicApi = oneMusicApi

  @BeforeClass
  def start(): Unit = {
    // Before anything logs: the log file lies in the working folder's settings folder.
    ScannedLibrary.inTemporaryWorkingDirectory()
    library.mkdirs()
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1).write("musicLibrary=" + library.getAbsolutePath + "\n")
    // Stops as shutdown() does, without its System.exit, which would end the test's JVM.
    main = new MainBase(new DevelopmentModule) {
      override def shutdown(): Unit = stop()
    }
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
