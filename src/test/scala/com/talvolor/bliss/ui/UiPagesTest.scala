package com.talvolor.bliss.ui

import java.io.File
import java.net.{CookieHandler, CookieManager, HttpURLConnection, URL}
import java.nio.charset.StandardCharsets

import com.google.common.io.{ByteStreams, Files}
import com.talvolor.bliss.main.{DevelopmentModule, MainBase}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform.TaggedAudioFiles
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * The web UI as the program's start serves it, on a library of one scanned album.
 */
class UiPagesTest {
  import UiPagesTest._

  @Test
  def albumOverviewListsTheScannedAlbum(): Unit = {
    assertTrue(get("/").contains("Animals"))
  }

  @Test
  def editingACellOfTheTagsGridWritesTheFile(): Unit = {
    get("/tags")
    val grid = get("/api/storageNode?iDisplayStart=0&iDisplayLength=10")
    assertTrue(grid, grid.contains("\"TRACK_NAME\":\"dogs\""))

    val node = library.getAbsolutePath + "|Animals/02 dogs.flac"
    assertEquals("\"Success\"", post("/api/storageNode", s"""{"value":"Dogs","sn":"$node","tag":"TRACK_NAME"}"""))
    assertEquals("Dogs", AudioFileIO.read(track).getTag.getFirst(FieldKey.TITLE))
  }
}

object UiPagesTest {
  private lazy val library = new File(System.getProperty("user.dir"), "music")
  private lazy val track = new File(library, "Animals/02 dogs.flac")
  private lazy val port = System.getProperty("bliss.ui.port").toInt
  private var main: MainBase = _

  @BeforeClass
  def start(): Unit = {
    ScannedLibrary.inTemporaryWorkingDirectory()
    TaggedAudioFiles.tagged(track, FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals", FieldKey.TITLE, "dogs", FieldKey.TRACK, "2")
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1)
      .write("musicLibrary=" + library.getAbsolutePath + "\nplatformState=LISTENING\n")
    CookieHandler.setDefault(new CookieManager)

    main = new MainBase(new DevelopmentModule) {}
    main.start()
    // Scanned once the debug server's dump of the music model holds the album.
    val deadline = System.currentTimeMillis + 60000
    while (!read(connection(port + 1, "/musicmodel")).contains("Animals") && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
    }
  }

  @AfterClass
  def stop(): Unit = main.stop()

  private def get(path: String): String = read(connection(port, path))

  private def post(path: String, json: String): String = {
    val c = connection(port, path)
    c.setRequestMethod("POST")
    c.setRequestProperty("Content-Type", "application/json")
    c.setDoOutput(true)
    c.getOutputStream.write(json.getBytes(StandardCharsets.UTF_8))
    read(c)
  }

  private def connection(port: Int, path: String) =
    new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]

  private def read(c: HttpURLConnection): String = {
    assertEquals(c.getURL.toString, 200, c.getResponseCode)
    new String(ByteStreams.toByteArray(c.getInputStream), StandardCharsets.UTF_8)
  }
}
