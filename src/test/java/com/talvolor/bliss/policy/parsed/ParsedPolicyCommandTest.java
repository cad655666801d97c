package com.talvolor.bliss.policy.parsed;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.TitleCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.trackartist.TrackArtistRuleScript;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.talvolor.bliss.regexrule.trim.Trim;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class ParsedPolicyCommandTest {

	private static Track track(final String name, final String artist) {
		return new ImmutableTrack().setName(name).setStorageNode(new MutablePropertyStorageNode("/library", "a/" + name + ".mp3"))
				.setTrackArtists(ImmutableList.of(ArtistFunctions.FOR_STRING.apply(artist)));
	}

	private static Album album(final Track... tracks) {
		return Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.copyOf(tracks));
	}

	private static ComplianceState state(final PolicyCommand command, final Album album) {
		final Compliance<?> compliance = command.execute(album, null, NullActivityLog.INSTANCE).getCompliance();
		return compliance.getState();
	}

	@Test
	public void titleCaseRuleScriptJudgesEveryTrackName() {
		final PolicyCommand rule = new TitleCaseCapitalisationRule(CommonTags.TRACK_NAME);

		assertEquals(ComplianceState.NONCOMPLIANT, state(rule, album(track("Hey You", "Pink Floyd"), track("is there anybody out there", "Pink Floyd"))));
		assertEquals(ComplianceState.COMPLIANT, state(rule, album(track("Hey You", "Pink Floyd"), track("Comfortably Numb", "Pink Floyd"))));
	}

	@Test
	public void trimRegexRuleScriptFindsSurroundingSpaces() {
		final PolicyCommand rule = new Trim().configureRule(CommonTags.TRACK_NAME, RegexRuleScript.Option.valueOf("trim"));

		assertEquals(ComplianceState.NONCOMPLIANT, state(rule, album(track(" Hey You ", "Pink Floyd"))));
		assertEquals(ComplianceState.COMPLIANT, state(rule, album(track("Hey You", "Pink Floyd"))));
	}

	@Test
	public void enforceOneTrackArtistScript() {
		final PolicyCommand rule = TrackArtistRuleScript.createEnforceOnePolicyCommand();

		assertEquals(ComplianceState.NONCOMPLIANT, state(rule, album(track("One", "Pink Floyd"), track("Two", "Roger Waters"))));
		assertEquals(ComplianceState.COMPLIANT, state(rule, album(track("One", "Pink Floyd"), track("Two", "Pink Floyd"))));
	}

	@Test
	public void unparseableCommandGivesUnknownCompliance() {
		assertEquals(ComplianceState.UNKNOWN, state(new ParsedPolicyCommand("noncompliant because", getClass().getClassLoader()), album(track("One", "A"))));
	}
}
