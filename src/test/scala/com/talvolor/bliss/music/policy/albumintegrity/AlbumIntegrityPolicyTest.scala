/*
 * Tests the album integrity policy through its track-duplicates setting. Set to ignore, enforce
 * returns the null command and nothing is checked. Set to look within albums, a scanned folder
 * holding two identically tagged copies of one track is judged noncompliant, and no fix is
 * offered. The ScannedLibrary rule gives the root that tagged files are written under, and it
 * builds the configured policy, scans and enforces. The companion object moves into a temporary
 * working directory once, before any test.
 */
package com.talvolor.bliss.music.policy.albumintegrity

import java.io.File

import com.google.common.collect.ImmutableMap
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, ComplianceState}
import com.talvolor.bliss.music.policy.{NullPolicyCommand, ScannedLibrary}
import com.talvolor.bliss.music.policy.albumintegrity.trackduplicates.DuplicatesAssessmentPart
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap
import com.talvolor.bliss.platform.TaggedAudioFiles.tagged
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.{BeforeClass, Rule, Test}

import scala.collection.JavaConverters._

class AlbumIntegrityPolicyTest {
  /**
   * JUnit only accepts public rule fields or methods, so the instance is kept privately here and
   * handed out by the annotated method below.
   */
  private val _library = new ScannedLibrary

  @Rule def library: ScannedLibrary = _library

  @Test
  def ignoreRunsNoCheck(): Unit = {
    val policy = new AlbumIntegrityPolicy
    // Configuration keys are the policy name, a dot and the setting name; the value chosen for
    // duplicates is the ignore option.
    policy.updateConfiguration(new MusicPolicyConfigurationFromMap(AlbumIntegrityPolicy.Name, ImmutableMap.of(
      AlbumIntegrityPolicy.Name + "." + AlbumIntegrityPolicy.AlbumTrackDuplicates, AlbumIntegrityPolicy.AlbumTrackDuplicatesIgnore)))
    // Ignoring duplicates leaves nothing to enforce, so the shared null command comes back instead
    // of a real one.
    assertEquals(NullPolicyCommand.INSTANCE, policy.enforce())
  }

  @Test
  def scannedCopyOfATrackIsReportedWithoutAFix(): Unit = {
    // Same artist, album, title and track number on both files, so only the file name, with its "
    // (1)" suffix, tells them apart.
    for (name <- Seq("01 Intro.flac", "01 Intro (1).flac")) {
      tagged(new File(library.getRoot, "Album/" + name), FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "Intro", FieldKey.TRACK, "1")
    }
    tagged(new File(library.getRoot, "Album/02 Outro.flac"), FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "Outro", FieldKey.TRACK, "2")
    val policy: AlbumIntegrityPolicy = library.policy(AlbumIntegrityPolicy.Name,
      AlbumIntegrityPolicy.AlbumTrackDuplicates, AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum)

    // The 3 matches the three files written above: two copies of track 1 and track 2.
    val compliance = library.enforce(policy, library.scan("Album", 3))

    assertEquals(ComplianceState.NONCOMPLIANT, compliance.getState)
    // The pair is named by library-relative paths, with the suffixed copy first.
    assertEquals("Duplicated tracks: Album/01 Intro (1).flac = Album/01 Intro.flac", compliance.getDetail)
    assertFalse(compliance.getResponses(library.platform.getResponseBroker).iterator.hasNext)
    // The screens and the compliance filter list parts, under the filter's and the why?'s summary.
    assertEquals(List((DuplicatesAssessmentPart.CapId, "Track duplicates", "Track duplicates", AlbumIntegrityPolicy.Name, compliance.getDetail)),
      compliance.getParts.asScala.toList.map { case part: ComplianceAssessmentPart => (part.getId, part.getId.getSummary, part.getSummary, part.getSource, part.getDetail) })
  }
}

object AlbumIntegrityPolicyTest {
  @BeforeClass
  def inTemporaryWorkingDirectory(): Unit = ScannedLibrary.inTemporaryWorkingDirectory()
}
