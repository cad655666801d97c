package com.talvolor.bliss.ui

import java.io.File
import java.net.{CookieHandler, CookieManager, HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets

import com.google.common.io.{ByteStreams, Files}
import com.google.inject.AbstractModule
import com.google.inject.util.Modules
import com.talvolor.bliss.licence.{InitialisedInMemoryLicenceStore, PerFixLicenceStore}
import com.talvolor.bliss.main.{DevelopmentModule, MainBase}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform.TaggedAudioFiles
import com.talvolor.bliss.ui.model.Configuration
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * The web UI as the program's start serves it, on a library of one scanned album, with fixes left
 * so that the album is assessed.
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

  @Test
  def changingOnlyTheYearOnTheAlbumPageWritesNoOtherTag(): Unit = {
    val page = assessedAlbumPage()
    val year = attribute(page, "Year</th><td><input")
    val form = page.substring(page.lastIndexOf("<form", page.indexOf(year)), page.indexOf("</form>", page.indexOf(year)))
    // The fields the browser's ajax form sends: each input's value as rendered, but the year.
    val fields = "<input ([^>]*)>".r.findAllMatchIn(form).map(_.group(1)).filter(_.contains(" name=")).filterNot(_.contains("type=\"submit\"")).map(input =>
      attribute(input, "") -> (if (input.contains(year)) "1977" else attribute(input, "", "value")))
    post("/ajax_request/" + liftPage(page) + "-00/", encode(fields.toSeq), form = true)

    val written = AudioFileIO.read(track).getTag
    assertEquals("1977", written.getFirst(FieldKey.YEAR))
    assertEquals("", written.getFirst(FieldKey.GENRE))
  }

  @Test
  def theCoverFileNameSetOnTheSettingsPageIsTheOneTheCoverArtPolicyReads(): Unit = {
    val page = get("/settings")
    // The browser also sends the file organisation pattern, which the settings are saved with.
    val pattern = "id=\"hiddenFolderFileStructure\""
    post("/settings", encode(Seq(attribute(page, "Cover art file name</label> <input") -> "folder", attribute(page, pattern) -> attribute(page, pattern, "value"),
      attribute(page, "id=\"settingsSubmit\"") -> "Apply rules")), form = true)
    val coverArt = Configuration.clientBox.openOrThrowException("the UI has the client").findPolicyConfigurations(CoverArtPolicy.NAME)
    assertEquals("folder", coverArt.getProperty(CoverArtPolicy.FILENAME_CONFIGURATION_KEY))
  }

  @Test
  def aMistypedCoverArtAddressChangesNoArt(): Unit = {
    val client = Configuration.clientBox.openOrThrowException("the UI has the client")
    client.startConfigurationEdit(client.findPolicyConfigurations(CoverArtPolicy.NAME)).activate().commit()
    // The address goes to the album's cover-art assessment, once there is one.
    val deadline = System.currentTimeMillis + 30000
    while (!read(connection(port + 1, "/musicmodel")).contains("AlbumCoverArtCompliance") && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
    }
    val page = get(albumPath + "/coverart")
    def art = (track.getParentFile.list.toSet, AudioFileIO.read(track).getTag.getArtworkList.size)
    val before = art
    post(albumPath + "/coverart", encode(Seq(attribute(page, "id=\"urlToProvide\"") -> "htp:/not a url", attribute(page, "id=\"provide\"") -> "_")), form = true)
    assertEquals(before, art)
  }
}

object UiPagesTest {
  private lazy val library = new File(System.getProperty("user.dir"), "music")
  private lazy val track = new File(library, "Animals/02 dogs.flac")
  private val albumPath = "/album/Pink%20Floyd/Animals"
  private lazy val port = System.getProperty("bliss.ui.port").toInt
  private var main: MainBase = _

  @BeforeClass
  def start(): Unit = {
    ScannedLibrary.inTemporaryWorkingDirectory()
    TaggedAudioFiles.tagged(track, FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals", FieldKey.TITLE, "dogs", FieldKey.TRACK, "2")
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1)
      .write("musicLibrary=" + library.getAbsolutePath + "\nplatformState=LISTENING\n")
    CookieHandler.setDefault(new CookieManager)

    main = new MainBase(Modules.`override`(new DevelopmentModule).`with`(new AbstractModule {
      override def configure(): Unit = bind(classOf[PerFixLicenceStore]).toInstance(new InitialisedInMemoryLicenceStore(100))
    })) {}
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

  private def post(path: String, body: String, form: Boolean = false): String = {
    val c = connection(port, path)
    c.setRequestMethod("POST")
    c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
    c.setDoOutput(true)
    c.getOutputStream.write(body.getBytes(StandardCharsets.UTF_8))
    read(c)
  }

  /** The album page once the album is assessed: only then does it offer its edit form. */
  private def assessedAlbumPage(): String = {
    val deadline = System.currentTimeMillis + 30000
    var page = get(albumPath)
    while (!page.contains("<form") && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
      page = get(albumPath)
    }
    page
  }

  /** The attribute of the first element after the text. */
  private def attribute(page: String, of: String, named: String = "name") =
    (of + "[^<]*?\\b" + named + "=\"([^\"]*)\"").r.findFirstMatchIn(page).get.group(1).replace("&lt;", "<")

  private def liftPage(page: String) = "lift_page = \"([^\"]+)\"".r.findFirstMatchIn(page).get.group(1)

  private def encode(fields: Seq[(String, String)]) = fields.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")

  private def connection(port: Int, path: String) =
    new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]

  private def read(c: HttpURLConnection): String = {
    assertEquals(c.getURL.toString, 200, c.getResponseCode)
    new String(ByteStreams.toByteArray(c.getInputStream), StandardCharsets.UTF_8)
  }
}
