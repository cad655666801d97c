/*
 * Builds the lookup service that a broker without configuration gives for the OneMusicAPI
 * information source, keeping its working files in a temporary folder, and checks that a lookup
 * made once is answered again after the endpoint property points elsewhere. The service is created
 * before each test and shut down after it.
 */
package com.talvolor.bliss.client.impl

import java.io.File

import com.talvolor.apache.commons.httpclient.HttpClientConfigurations
import com.talvolor.bliss.music.conceptual.model.{Albums, ArtistImpl, Tracks}
import com.talvolor.bliss.music.info.{AlbumInfo, ReleaseDescription}
import com.talvolor.bliss.music.info.common.ReleaseDescriptions
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource
import com.talvolor.bliss.platform.{LocalOneMusicApi, WorkingFiles}
import com.talvolor.bliss.platform.lookup.WriteableLookupService
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.junit.{After, Before, Rule, Test}

/**
 * An album looked up through the lookup service the client builds, against the replacement
 * OneMusicAPI server.
 */
class OneMusicApiLookupServiceTest {
  private val _folder = new TemporaryFolder
  private val _server = new LocalOneMusicApi
  private var lookupService: WriteableLookupService[ReleaseDescription, AlbumInfo] = _

  private val album = Albums.build("Northern Lights", ArtistImpl.valueOf("The Aurora Ensemble"),
    Tracks.build("First Glow"), Tracks.build("Magnetic Field"))

  /**
   * JUnit reads rules only from public fields or methods; a Scala val compiles to a private field,
   * so each rule is exposed through a def.
   */
  @Rule def folder: TemporaryFolder = _folder

  @Rule def server: LocalOneMusicApi = _server

  @Before
  def startServer(): Unit = {
    lookupService = LookupServiceBroker.LookupServiceBrokers.noConfig()
      .getLookupService(new OneMusicApiInformationSource, HttpClientConfigurations.nullConfig(), workingFiles(folder.getRoot))
  }

  @After
  def stop(): Unit = lookupService.shutdown

  @Test
  def lookupIsCachedOnceMade(): Unit = {
    assertEquals(1, linkedReleases)
    // The .invalid top-level domain is reserved and never resolves, so if the service reads this
    // property, the second count can match the first only when the earlier result is reused.
    System.setProperty("bliss.onemusicapi.endpoint", "http://onemusicapi.invalid")

    assertEquals(1, linkedReleases)
  }

  private def linkedReleases: Long = lookupService.lookup(ReleaseDescriptions.justAlbum(album)).getLinkedReleases.count()

  /**
   * Every working file lies in the rule's temporary folder, which is removed after each test, so
   * nothing the service stores outlives it.
   */
  private def workingFiles(dir: File): WorkingFiles = new WorkingFiles {
    def fileInfoFile = new File(dir, "fileInfo")
    def untaggedSuggestionsOnlineFile = new File(dir, "untaggedSuggestionsOnlineUuid")
    def lookupServiceFile = new File(dir, "lookupService")
    def explicitLinkedReleasesFile = new File(dir, "explicitReleases")
    def tagIndexFile = new File(dir, "tagindex")
    def musicModelFile = new File(dir, "musicmodel")
    def activityStreamFile = new File(dir, "activityStream")
    def untaggedSuggestionsFile = new File(dir, "untaggedSuggestions")
  }
}
