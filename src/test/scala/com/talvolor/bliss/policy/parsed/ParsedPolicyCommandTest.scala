/*
 * Runs policy commands against albums built in memory. They are a trim rule and a find-and-replace
 * rule script on track names, the single-track-artist command, and parsed commands. Those commands
 * either fail to parse or send execution to an otherwise branch that names nothing usable. One
 * more test only checks that a condition with a regex on an omaArtist query parses. The state
 * helper runs a command with a null platform and keeps only the compliance state.
 */
package com.talvolor.bliss.policy.parsed

import com.google.common.collect.ImmutableList
import com.talvolor.bliss.model.{Album, Track}
import com.talvolor.bliss.music.conceptual.model.{Albums, ArtistFunctions, ComplianceState, ImmutableTrack}
import com.talvolor.bliss.music.policy.PolicyCommand
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.{DefaultRuleScript, RegexRuleScript}
import com.talvolor.bliss.music.policy.tagsync.trackartist.TrackArtistRuleScript
import com.talvolor.bliss.platform.activity.model.NullActivityLog
import com.talvolor.bliss.platform.storage.model.CommonTags
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode
import com.talvolor.bliss.regexrule.trim.Trim
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class ParsedPolicyCommandTest {

  private def track(name: String, artist: String): Track =
    // The path is built from the name ("a/One.mp3" for "One"), and the track gets exactly one
    // track artist.
    new ImmutableTrack().setName(name).setStorageNode(new MutablePropertyStorageNode("/library", "a/" + name + ".mp3"))
      .setTrackArtists(ImmutableList.of(ArtistFunctions.FOR_STRING.apply(artist)))

  private def album(tracks: Track*): Album =
    Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.copyOf(tracks.toArray))

  private def state(command: PolicyCommand, album: Album): ComplianceState =
    command.execute(album, null, NullActivityLog.INSTANCE).getCompliance.getState

  @Test
  def trimRegexRuleScriptFindsSurroundingSpaces(): Unit = {
    // configureRule ties the rule to track names and selects its "trim" alternative.
    val rule = new Trim().configureRule(CommonTags.TRACK_NAME, RegexRuleScript.Option.valueOf("trim"))

    // " Hey You " has a space on each side, so it breaks the rule; "Hey You" passes.
    assertEquals(ComplianceState.NONCOMPLIANT, state(rule, album(track(" Hey You ", "Pink Floyd"))))
    assertEquals(ComplianceState.COMPLIANT, state(rule, album(track("Hey You", "Pink Floyd"))))
  }

  @Test
  def regexRuleScriptKeepsLeadingSpacesOfFindAndReplacement(): Unit = {
    // The find pattern is two spaces then "+", so it matches runs of two or more spaces, and the
    // replacement is one space; both only work if the script parser keeps those leading spaces.
    val rule = new DefaultRuleScript("rule spaces with label \"Spaces\"\nhas alternatives single {\n  find /  +/ replace with \" \"\n}\napplies to track_name")
      .configureRule(CommonTags.TRACK_NAME, RegexRuleScript.Option.valueOf("single"))

    // Traced: "Hey   You" has one run of three spaces, which becomes one, giving the single
    // candidate "Hey You".
    assertEquals(ImmutableList.of("Hey You"), rule.asFunction[String]().apply(new FunctionExecutionContext[String]("Hey   You", null)))
  }

  @Test
  def enforceOneTrackArtistScript(): Unit = {
    val rule = TrackArtistRuleScript.createEnforceOnePolicyCommand()

    // Two different track artists on one album make it noncompliant; the same artist on both
    // tracks makes it compliant.
    assertEquals(ComplianceState.NONCOMPLIANT, state(rule, album(track("One", "Pink Floyd"), track("Two", "Roger Waters"))))
    assertEquals(ComplianceState.COMPLIANT, state(rule, album(track("One", "Pink Floyd"), track("Two", "Pink Floyd"))))
  }

  @Test
  def conditionCanMatchARegexAgainstAnOmaQuery(): Unit = {
    // Only that parsing succeeds is checked; nothing is executed.
    assertTrue(PolicyCommandParser.parse("noncompliant \"ALBUM_ARTIST\" because \"x\" when omaArtist?name=\"a\".name/m/\"b\"/").successful)
  }

  @Test
  def unparseableCommandGivesUnknownCompliance(): Unit = {
    // The text ends after "because", so it doesn't parse; construction doesn't throw, and
    // executing reports UNKNOWN.
    assertEquals(ComplianceState.UNKNOWN, state(new ParsedPolicyCommand("noncompliant because", getClass.getClassLoader), album(track("One", "A"))))
  }

  @Test
  def failingOtherwiseGivesUnknownCompliance(): Unit = {
    // The condition is false, so the otherwise branch runs, and its "nosuch" gives an UNKNOWN
    // state rather than an exception out of execute.
    assertEquals(ComplianceState.UNKNOWN, state(new ParsedPolicyCommand("noncompliant \"TRACK_NAME\" because \"x\" when false otherwise nosuch", getClass.getClassLoader), album(track("One", "A"))))
  }
}
