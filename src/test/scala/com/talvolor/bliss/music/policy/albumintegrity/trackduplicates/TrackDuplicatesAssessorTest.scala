/*
 * Checks the track-duplicates assessor on albums built in memory from storage nodes with no files
 * behind them. One case has a shared title with different track numbers; the other has a shared
 * number with titles differing only in case and a leading space. The assess helper builds the
 * album and returns the assessor's compliance part, so tests can read its state or duplicate
 * groups.
 */
package com.talvolor.bliss.music.policy.albumintegrity.trackduplicates

import com.google.common.collect.ImmutableList
import com.talvolor.bliss.model.Track
import com.talvolor.bliss.music.conceptual.model.{Albums, ArtistFunctions, ComplianceState, ImmutableTrack}
import com.talvolor.bliss.platform.activity.model.NullActivityLog
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackDuplicatesAssessorTest {

  /**
   * Only name, track number and path are set; the path goes under /library.
   */
  private def track(name: String, number: Int, path: String): Track =
    new ImmutableTrack().setName(name).setTrackNumber(number).setStorageNode(new MutablePropertyStorageNode("/library", path))

  private def assess(tracks: Track*): DuplicatesAssessmentPart = {
    val album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.copyOf(tracks.toArray))
    // The activity log is the null instance; only the compliance part of the result is kept.
    new TrackDuplicatesAssessor().assess(album, NullActivityLog.INSTANCE, null).getCompliance
  }

  @Test
  def sameTitleWithAnotherNumberIsNotADuplicate(): Unit = {
    // A shared title alone is not enough: numbers 1 and 9 keep the tracks apart.
    assertEquals(ComplianceState.COMPLIANT, assess(
      track("Reprise", 1, "a/01 Reprise.mp3"),
      track("Reprise", 9, "a/09 Reprise.mp3")).getState)
  }

  @Test
  def titlesDifferingOnlyInCaseAndSpacesAreTheSameTrack(): Unit = {
    // "Intro" and " intro", both track 1, should collapse into a single group holding both files.
    assertEquals(1, assess(
      track("Intro", 1, "a/01 Intro.flac"),
      track(" intro", 1, "a/01 Intro.mp3")).duplicateGroups.size)
  }
}
