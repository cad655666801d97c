/*
 * Tests the MP3 tag type policy. The assess helper configures it to require ID3v2.3 with automatic
 * fixing off, and runs its command on a one-track album whose storage node has only a path. The
 * file extension and the tags the node lacks then decide the state. One test calls the assessor
 * directly to see how non-MP3 types are summarised. The last one writes a real tagged MP3,
 * requires ID3v2.4, applies the offered fix, and reads the file back.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import java.io.File

import com.google.common.collect.{ImmutableList, ImmutableMap}
import com.talvolor.bliss.model.Track
import com.talvolor.bliss.music.conceptual.model.{Albums, ArtistFunctions, ComplianceState, ImmutableTrack}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy._
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap
import com.talvolor.bliss.platform.NullPlatform
import com.talvolor.bliss.platform.TaggedAudioFiles.tagged
import com.talvolor.bliss.platform.activity.model.NullActivityLog
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.mp3.MP3File
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.id3.ID3v24Tag
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{BeforeClass, Rule, Test}

class TagTypePolicyTest {
  private val _library = new ScannedLibrary

  @Rule def library: ScannedLibrary = _library

  private def assess(file: String): ComplianceState = {
    val prefix = POLICY_NAME + "."
    val policy = new TagTypePolicy
    // Keys are prefixed with the policy name and a dot: the ID3v2 version setting names v2.3, v2.3
    // is set to required, and automatic tagging is off.
    policy.updateConfiguration(new MusicPolicyConfigurationFromMap(POLICY_NAME, ImmutableMap.of(
      prefix + MP3_ID3V2_KEY, MP3_ID3V23_KEY, prefix + MP3_ID3V23_KEY, TAG_FORMAT_REQUIRE, prefix + TAG_TYPE_AUTO_KEY, TAG_TYPE_AUTO_FALSE)))
    val album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.of[Track](
      new ImmutableTrack().setName("One").setStorageNode(new MutablePropertyStorageNode("/library", file))))
    // The command is run with the null platform and activity log, and only the state of the
    // resulting compliance is returned.
    policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance.getState
  }

  @Test
  def mp3WithoutTheRequiredId3v23TagIsNoncompliant(): Unit = {
    // Only the .mp3 extension differs from the next test, so it alone brings in the tag
    // requirement.
    assertEquals(ComplianceState.NONCOMPLIANT, assess("a/01 One.mp3"))
  }

  @Test
  def filesThatArentMp3sAreCompliant(): Unit = {
    assertEquals(ComplianceState.COMPLIANT, assess("a/01 One.flac"))
  }

  @Test
  def anAlbumOfFlacAndOggFilesNamesBothTypesApartInAFixedOrder(): Unit = {
    val album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.of[Track](
      new ImmutableTrack().setName("One").setStorageNode(new MutablePropertyStorageNode("/library", "a/01 One.ogg")),
      new ImmutableTrack().setName("Two").setStorageNode(new MutablePropertyStorageNode("/library", "a/02 Two.flac"))))
    val compliance = new Mp3TagTypeAssessor(AllowId3v1TagTypeRule).assess(album, NullActivityLog.INSTANCE, NullPlatform.INSTANCE).getCompliance
    // One aggregated part whose single entry names both types in upper case, FLAC before OGG, even
    // though the OGG track is listed first in the album.
    assertEquals(AggregatedFacadeTagTypeComplianceAssessmentPart(List(NotMp3SoCompliantTagTypeAssessmentPart("FLAC, OGG"))), compliance.parts.head)
  }

  @Test
  def mp3WithAnId3v23TagGetsTheRequiredId3v24TagFromTheFix(): Unit = {
    val mp3 = tagged(new File(library.getRoot, "Album/01 One.mp3"), FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "One")
    // Here library.policy takes alternating keys and values without the policy-name prefix: ID3v2
    // version v2.4, required, automatic tagging off.
    val policy: TagTypePolicy = library.policy(POLICY_NAME,
      MP3_ID3V2_KEY, MP3_ID3V24_KEY, MP3_ID3V24_KEY, TAG_FORMAT_REQUIRE, TAG_TYPE_AUTO_KEY, TAG_TYPE_AUTO_FALSE)
    // The 1 matches the single file written above.
    val album = library.scan("Album", 1)
    val before = library.enforce(policy, album)
    assertEquals(ComplianceState.NONCOMPLIANT, before.getState)

    // offeredResponse picks the response the noncompliant result offers; fix applies it to the
    // scanned album and returns the album the last check enforces against.
    val fixed = library.fix(library.offeredResponse(before), album)

    val written = AudioFileIO.read(mp3).asInstanceOf[MP3File]
    // The fix replaced the tag with an ID3v2.4 one, and the title carried over.
    assertTrue(written.getID3v2Tag.isInstanceOf[ID3v24Tag])
    assertEquals("One", written.getID3v2Tag.getFirst(FieldKey.TITLE))
    assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, fixed).getState)
  }
}

object TagTypePolicyTest {
  @BeforeClass
  def inTemporaryWorkingDirectory(): Unit = ScannedLibrary.inTemporaryWorkingDirectory()
}
