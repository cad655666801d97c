/*
 * Checks the album-size padding command in two ways: as a function that pads one number, and as a
 * compliance check over a whole album. It also checks a fixed-length command that trims extra
 * zeros. Tracks carry raw text and a number separately, so text such as "03" can stand for 3.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class TrackNumberPaddingTest {

	/**
	 * The name and the file name both use the number, so each track gets its own node.
	 */
	private static Track track(final String raw, final int number) {
		return new ImmutableTrack().setName("t" + number).setRawTrackNumber(raw).setTrackNumber(number)
				.setStorageNode(new MutablePropertyStorageNode("/library", "a/" + number + ".mp3"));
	}

	private static Album album(final Track... tracks) {
		return Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.copyOf(tracks));
	}

	@Test
	public void padsToTheDigitsOfTheHighestTrackNumber() {
		// The highest number is 12, which has two digits, so 3 is padded to "03".
		final Album album = album(track("3", 3), track("12", 12));

		assertEquals(ImmutableList.of("03"), ImmutableList.copyOf(new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(true).asFunction()
				.apply(new FunctionExecutionContext<String>("3", album))));
	}

	@Test
	public void unpaddedNumberIsNoncompliantAndPaddedOneCompliant() {
		// Platform and activity log are passed as null. The raw text "3" is one digit short of the
		// two that 12 needs.
		assertEquals(ComplianceState.NONCOMPLIANT, new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(true)
				.execute(album(track("3", 3), track("12", 12)), null, null).getCompliance().getState());
		// "03" and "12" both have two digits.
		assertEquals(ComplianceState.COMPLIANT, new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(true)
				.execute(album(track("03", 3), track("12", 12)), null, null).getCompliance().getState());
	}

	@Test
	public void numberWithOneExtraLeadingZeroIsNoncompliant() {
		// "012" has three digits, one more than the highest number 12 needs.
		assertEquals(ComplianceState.NONCOMPLIANT, new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(true)
				.execute(album(track("03", 3), track("012", 12)), null, null).getCompliance().getState());
	}

	@Test
	public void overPaddedNumberIsTrimmed() {
		// With a length of 2, "007" loses one leading zero and becomes "07".
		assertEquals(ImmutableList.of("07"), ImmutableList.copyOf(new ExpectedLengthTrackNumberCommand(2, false).asFunction()
				.apply(new FunctionExecutionContext<String>("007", null))));
	}
}
