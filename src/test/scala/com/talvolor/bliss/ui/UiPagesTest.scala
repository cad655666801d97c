/*
 * The companion object starts the whole program once for the class. It writes tagged FLAC files,
 * the settings and active-policies files, and version files for the local update server. It binds
 * an in-memory licence store and that server's updater over the development module, then waits
 * until the debug port's music model dump lists two albums. Tests request pages over HTTP on the
 * configured port with one shared cookie manager, and mimic the browser's ajax posts by scraping
 * page ids, handler ids and field names from the HTML. Every test shares the one running program
 * and its files.
 */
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
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy
import com.talvolor.bliss.platform.TaggedAudioFiles
import com.talvolor.bliss.platform.model.Updater
import com.talvolor.bliss.ui.model.Configuration
import com.talvolor.bliss.ui.snippet.ThumbnailDisplay
import com.talvolor.bliss.update.getdown.LocalUpdateServer
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, ClassRule, Test}

import scala.util.Try

/**
 * The web UI as the program's start serves it, on a library of three scanned albums, one with its cover
 * embedded and one out of the file pattern's place, judged by the cover-art, tag (track numbers of two
 * digits) and file organisation policies, with fixes left so that the albums are assessed, and an
 * update server offering a newer version.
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
    // iDisplayStart and iDisplayLength ask for the first ten rows of the grid.
    val grid = get("/api/storageNode?iDisplayStart=0&iDisplayLength=10")
    assertTrue(grid, grid.contains("\"TRACK_NAME\":\"dogs\""))

    // A node is named by the library's absolute path, a "|" and the file's library-relative path.
    val node = library.getAbsolutePath + "|Animals/02 dogs.flac"
    // The reply body is a JSON string, so the quotes are part of it.
    assertEquals("\"Success\"", post("/api/storageNode", s"""{"value":"Dogs","sn":"$node","tag":"TRACK_NAME"}"""))
    assertEquals("Dogs", AudioFileIO.read(track).getTag.getFirst(FieldKey.TITLE))
  }

  @Test
  def reloadingTheTagsPageDeletesItsFormerWorkingCopy(): Unit = {
    // A def, so the temporary directory is listed again on each use: names starting with
    // bliss-tagindex-.
    def copies = new File(System.getProperty("java.io.tmpdir")).list.filter(_.startsWith("bliss-tagindex-")).toSet
    val before = copies
    get("/tags")
    // Set difference against the names present before leaves only what the first load made.
    val firstCopy = copies -- before
    get("/tags")
    // Holds only when the first load made at least one copy and none of those is left after the
    // second load.
    assertTrue(firstCopy.toString, firstCopy.nonEmpty && (firstCopy & copies).isEmpty)
  }

  @Test
  def changingOnlyTheYearOnTheAlbumPageWritesNoOtherTag(): Unit = {
    val page = assessedAlbumPage()
    // The name attribute of the first input after the Year header cell, which is the generated
    // field name.
    val year = attribute(page, "Year</th><td><input")
    // The enclosing form runs from the last "<form" before that field to the next "</form>" after
    // it.
    val form = page.substring(page.lastIndexOf("<form", page.indexOf(year)), page.indexOf("</form>", page.indexOf(year)))
    // The fields the browser's ajax form sends: each input's value as rendered, but the year.
    val fields = "<input ([^>]*)>".r.findAllMatchIn(form).map(_.group(1)).filter(_.contains(" name=")).filterNot(_.contains("type=\"submit\"")).map(input =>
      attribute(input, "") -> (if (input.contains(year)) "1977" else attribute(input, "", "value")))
    // The ajax path is the page's lift_page id followed by "-00", built the same way click builds
    // it.
    post("/ajax_request/" + liftPage(page) + "-00/", encode(fields.toSeq), form = true)

    val written = AudioFileIO.read(track).getTag
    assertEquals("1977", written.getFirst(FieldKey.YEAR))
    // The track had no genre; finding it still empty shows the post wrote no tag besides the year.
    assertEquals("", written.getFirst(FieldKey.GENRE))
  }

  @Test
  def theCoverFileNameSetOnTheSettingsPageIsTheOneTheCoverArtPolicyReads(): Unit = {
    val page = get("/settings")
    // The browser also sends the file organisation pattern, which the settings are saved with.
    val pattern = "id=\"hiddenFolderFileStructure\""
    // Three fields: the cover file name set to "folder", the hidden pattern sent back with its own
    // value, and the submit button with its label.
    post("/settings", encode(Seq(attribute(page, "Cover art file name</label> <input") -> "folder", attribute(page, pattern) -> attribute(page, pattern, "value"),
      attribute(page, "id=\"settingsSubmit\"") -> "Apply rules")), form = true)
    // Reads the cover-art policy's stored configuration through the UI's client;
    // openOrThrowException fails the test if the UI has none.
    val coverArt = Configuration.clientBox.openOrThrowException("the UI has the client").findPolicyConfigurations(CoverArtPolicy.NAME)
    assertEquals("folder", coverArt.getProperty(CoverArtPolicy.FILENAME_CONFIGURATION_KEY))
  }

  @Test
  def aMistypedCoverArtAddressChangesNoArt(): Unit = {
    // The address goes to the album's cover-art assessment, once there is one.
    await(read(connection(port + 1, "/musicmodel")).contains("AlbumCoverArtCompliance"))
    val page = get(albumPath + "/coverart")
    // The album folder's file names and the embedded artwork count, compared before and after the
    // post.
    def art = (track.getParentFile.list.toSet, AudioFileIO.read(track).getTag.getArtworkList.size)
    val before = art
    // The address has a misspelled scheme, a single slash and spaces; "_" is sent as the provide
    // button's value.
    post(albumPath + "/coverart", encode(Seq(attribute(page, "id=\"urlToProvide\"") -> "htp:/not a url", attribute(page, "id=\"provide\"") -> "_")), form = true)
    assertEquals(before, art)
  }

  @Test
  def theInboxFixesOneItemAndThenAllOfItsKind(): Unit = {
    def trackNumber(file: File) = AudioFileIO.read(file).getTag.getFirst(FieldKey.TRACK)
    // Track number "1" isn't two digits, so once the second album is assessed the inbox lists an
    // item for it.
    val inbox = pageOnceItHolds("/inbox", ">Moonmadness</a>: Incorrect track number format")
    click(inbox, ">Moonmadness</a>: Incorrect track number format")
    // Fixing that one item rewrites "1" as "01" in the second album's file, and the first album's
    // "2" stays as it was.
    await(trackNumber(secondTrack) == "01")
    assertEquals("01", trackNumber(secondTrack))
    assertEquals("2", trackNumber(track))

    // btn-fix-all then fixes every item of that kind, so "2" becomes "02".
    click(get("/inbox"), "btn-fix-all")
    await(trackNumber(track) == "02")
    assertEquals("02", trackNumber(track))
  }

  @Test
  def thumbnailsAreTheAlbumsCoverOrTheBlankImage(): Unit = {
    // Both sides are decoded the same way, as UTF-8, so the image bytes compare as equal strings.
    val image = new String(Files.toByteArray(cover), StandardCharsets.UTF_8)
    assertEquals(image, pageOnceItHolds("/thumbnail/Camel/Moonmadness/", image))
    // The first album has no embedded cover, so its thumbnail is the blank image from the web app.
    assertEquals(new String(Files.toByteArray(new File("src/main/webapp/images/blank_cd_cover.png")), StandardCharsets.UTF_8),
      get("/thumbnail/Pink%20Floyd/Animals/"))
    // connection rather than get, since read would fail on any status but 200 before this one
    // could be compared.
    assertEquals(404, connection(port, "/thumbnail/Pink%20Floyd/Meddle/").getResponseCode)
  }

  @Test
  def theThumbnailProxyFetchesOnlyTheAddressesThePagesHandOut(): Unit = {
    val image = new String(Files.toByteArray(cover), StandardCharsets.UTF_8)
    // A loopback address of this program's own thumbnail page.
    val address = "http://127.0.0.1:" + port + "/thumbnail/Camel/Moonmadness/"
    pageOnceItHolds("/thumbnail/Camel/Moonmadness/", image)
    val proxy = "/thumbnailProxy?url=" + URLEncoder.encode(address, "UTF-8")
    // Until ThumbnailDisplay.proxied has been called with the address, the proxy answers with the
    // blank image instead of the fetched one.
    assertEquals(new String(Files.toByteArray(new File("src/main/webapp/images/blank_cd_cover.png")), StandardCharsets.UTF_8), get(proxy))
    ThumbnailDisplay.proxied(address)
    assertEquals(image, get(proxy))
  }

  @Test
  def theLicencePageWithoutACatalogueSaysWhereToBuy(): Unit = {
    val licence = get("/licence")
    // The licence catalogue address set in start never resolves, so the page falls back to this
    // text.
    assertTrue(licence, licence.contains("Check bliss has a connection to the Internet, or buy online at<a href="))
  }

  @Test
  def theArtistsPagesListTheArtistsAndTheirAlbums(): Unit = {
    val artists = get("/artists/")
    // Artist links encode spaces in the path as "+".
    assertTrue(artists, artists.contains("href=\"/artists/Pink+Floyd\" class=\"artist-link\">Pink Floyd</a>") && artists.contains(">Camel</a>"))
    val camel = get("/artists/Camel")
    // An artist's page lists only that artist's albums.
    assertTrue(camel, camel.contains("title=\"View Moonmadness\"") && !camel.contains("Animals"))
  }

  @Test
  def theAlbumGridsComplianceFilterListsTheAlbumsMissingArtOnly(): Unit = {
    // The filter is a state, a colon and an assessment name; the page is polled until the first
    // album, which has no art, appears.
    val missingArt = pageOnceItHolds("/?complianceState=noncompliant:GroupedMissingArtAssessment", "title=\"View Animals\"")
    assertTrue(missingArt, missingArt.contains("title=\"View Animals\"") && !missingArt.contains("Moonmadness"))
  }

  @Test
  def theAlbumPageWithAnEmptyFilterShowsTheAlbum(): Unit = {
    // An empty complianceState parameter must not hide the album.
    val page = pageOnceItHolds(albumPath + "?complianceState=", "title=\"Album name\">Animals<")
    assertTrue(page, page.contains("title=\"Album name\">Animals<"))
  }

  @Test
  def theAlbumPagesFilePathFixMovesTheFilesAndReassessesTheAlbum(): Unit = {
    // Clicks the first ajax handler after the file-org parts element, on the page once it offers
    // the file path fix.
    click(pageOnceItHolds("/album/Camel/Mirage", ">Fix file path<"), "id=\"fileOrgAssessmentParts\"")
    // The pattern "<album name>/<tracknumber:nn> <track name>.<fileextension>" moves stray/03
    // tune.flac into a folder named after its album, keeping the name "03 tune.flac".
    val page = pageOnceItHolds("/album/Camel/Mirage", "is correct")
    assertTrue(page, page.contains("Mirage/03 tune.flac is correct"))
    assertTrue(new File(library, "Mirage/03 tune.flac").exists)
  }

  @Test
  def theUpdatePageOffersTheUpdateServersNewerVersion(): Unit = {
    val update = get("/update")
    // Both versions come from the getdown.txt files written in start: the running one from the app
    // directory, the offered one from the update directory.
    assertTrue(update, update.contains("You are running bliss 20180213.") && update.contains("Version 20180301 is available."))
  }
}

object UiPagesTest {
  /**
   * Lazy, so user.dir is first read in start, after the temporary working directory has been set
   * up.
   */
  private lazy val library = new File(System.getProperty("user.dir"), "music")
  private lazy val track = new File(library, "Animals/02 dogs.flac")
  private lazy val secondTrack = new File(library, "Moonmadness/01 song.flac")
  private val cover = new File("stubs/onemusicapi/images/northern-lights-300.jpg")
  private val albumPath = "/album/Pink%20Floyd/Animals"
  /**
   * Lazy: the system property is read on first use, after the program has started.
   */
  private lazy val port = System.getProperty("bliss.ui.port").toInt
  /**
   * Assigned in start and stopped in stop.
   */
  private var main: MainBase = _
  private val updateServer = new LocalUpdateServer

  @ClassRule
  def localUpdateServer: LocalUpdateServer = updateServer

  @BeforeClass
  def start(): Unit = {
    ScannedLibrary.inTemporaryWorkingDirectory()
    // Track 2 is stored as "2", which the two-digit track number setting written below makes an
    // incorrect format.
    TaggedAudioFiles.tagged(track, FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals", FieldKey.TITLE, "dogs", FieldKey.TRACK, "2")
    // A second album, by another artist, with its cover embedded
    val withArt = AudioFileIO.read(TaggedAudioFiles.tagged(secondTrack, FieldKey.ARTIST, "Camel", FieldKey.ALBUM, "Moonmadness", FieldKey.TITLE, "song", FieldKey.TRACK, "1"))
    withArt.getTag.setField(ArtworkFactory.createArtworkFromFile(cover))
    // Artwork set on the tag only reaches the file on commit.
    withArt.commit()
    // A third album, out of the file organisation pattern's place
    TaggedAudioFiles.tagged(new File(library, "stray/03 tune.flac"), FieldKey.ARTIST, "Camel", FieldKey.ALBUM, "Mirage", FieldKey.TITLE, "tune", FieldKey.TRACK, "03")
    // The app directory's getdown.txt gives the running version, and the update directory's gives
    // the newer one on offer.
    updateServer.write(new File(updateServer.appDir, "getdown.txt"), "version = 20180213093000\n")
    updateServer.write(new File(updateServer.updateDir, "getdown.txt"), "version = 20180301000000\n")
    // Settings: the library path, the platform state, two-digit track numbers for tag sync, and
    // the file organisation pattern, written as ISO-8859-1.
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1)
      .write("musicLibrary=" + library.getAbsolutePath + "\nplatformState=LISTENING\n" + TagSyncPolicy.NAME + "." + TagSyncPolicy.TRACK_NUMBER_FORMAT_KEY + "=two\n" +
        FileOrgPolicy.NAME + "." + FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY + "=<album name>/<tracknumber:nn> <track name>.<fileextension>\n")
    // Only these three policies are active.
    Files.asCharSink(new ConfigFileLocator().findActivePoliciesFile, StandardCharsets.ISO_8859_1).write("active_policies=" + CoverArtPolicy.NAME + "," + TagSyncPolicy.NAME + "," + FileOrgPolicy.NAME + "\n")
    // No licence catalogue: its address never resolves
    System.setProperty("bliss.licenceUrl", "http://licences.invalid/licences.xml")
    // Process-wide, so HttpURLConnection keeps the session cookie between requests, and ajax posts
    // reach the page they were scraped from.
    CookieHandler.setDefault(new CookieManager)

    // Replaces the development module's bindings with a licence store initialised with 100 and the
    // local update server's updater.
    main = new MainBase(Modules.`override`(new DevelopmentModule).`with`(new AbstractModule {
      override def configure(): Unit = {
        bind(classOf[PerFixLicenceStore]).toInstance(new InitialisedInMemoryLicenceStore(100))
        bind(classOf[Updater]).toInstance(updateServer.updater())
      }
    })) {}
    main.start()
    // Scanned once the debug server's dump of the music model holds the albums.
    val deadline = System.currentTimeMillis + 60000
    // Both album names must appear in the same dump; the third album isn't waited for.
    while (!Seq("Animals", "Moonmadness").forall(read(connection(port + 1, "/musicmodel")).contains) && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
    }
  }

  @AfterClass
  def stop(): Unit = main.stop()

  private def get(path: String): String = read(connection(port, path))

  /**
   * With form set, the body is sent URL-encoded as a form; otherwise it is sent as JSON.
   */
  private def post(path: String, body: String, form: Boolean = false): String = {
    val c = connection(port, path)
    c.setRequestMethod("POST")
    c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
    c.setDoOutput(true)
    c.getOutputStream.write(body.getBytes(StandardCharsets.UTF_8))
    read(c)
  }

  /** Waits up to 30 seconds for the condition; one that throws, as reading a file the program is writing may, doesn't hold yet. */
  private def await(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 30000
    // Try turns an exception from the condition into false, so polling goes on.
    while (!Try(condition).getOrElse(false) && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
    }
  }

  /** The page once it holds the text, or after 30 seconds. */
  private def pageOnceItHolds(path: String, text: String): String = {
    var page = get(path)
    // Each round fetches the page again and keeps it, so the caller gets the last page fetched
    // whether or not it holds the text.
    await { page = get(path); page.contains(text) }
    page
  }

  /** The album page once the album is assessed: only then does it offer its edit form. */
  private def assessedAlbumPage(): String = pageOnceItHolds(albumPath, "<form")

  /** Clicks the first button after the text, as the browser's ajax call does. */
  private def click(page: String, after: String): Unit =
    // The handler id is the text inside the escaped quotes of the first
    // lift_ajaxHandler(&quot;…&quot; after the marker, and it becomes the whole form body; an
    // absent marker makes substring throw.
    post("/ajax_request/" + liftPage(page) + "-00/", "lift_ajaxHandler\\(&quot;([^&]+)&quot;".r.findFirstMatchIn(page.substring(page.indexOf(after))).get.group(1), form = true)

  /** The attribute of the first element after the text. */
  private def attribute(page: String, of: String, named: String = "name") =
    (of + "[^<]*?\\b" + named + "=\"([^\"]*)\"").r.findFirstMatchIn(page).get.group(1).replace("&lt;", "<")

  /**
   * Lift's page id, taken from the script line that assigns lift_page.
   */
  private def liftPage(page: String) = "lift_page = \"([^\"]+)\"".r.findFirstMatchIn(page).get.group(1)

  /**
   * Keys are sent as they are; only values are URL-encoded.
   */
  private def encode(fields: Seq[(String, String)]) = fields.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")

  private def connection(port: Int, path: String) =
    new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]

  private def read(c: HttpURLConnection): String = {
    // Any status but 200 fails the test, with the URL as the message.
    assertEquals(c.getURL.toString, 200, c.getResponseCode)
    new String(ByteStreams.toByteArray(c.getInputStream), StandardCharsets.UTF_8)
  }
}
