/*
 * Tests RegexBasedFileOrgPatternLexer, both through FileOrgPattern.lex and filenameFor on an
 * in-memory album, The Wall by Pink Floyd, and through patterns that it must reject. The helpers
 * build tracks under "/library" and join the expected path parts with the platform separator.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.junit.Test;

public class RegexBasedFileOrgPatternLexerTest {

	/**
	 * A null number leaves the track number unset, which lets the test of the number-free form
	 * run.
	 */
	private static Track track(final String name, final Integer number, final String path) {
		ImmutableTrack track = new ImmutableTrack().setName(name).setStorageNode(new MutablePropertyStorageNode("/library", path));
		return number == null ? track : track.setTrackNumber(number);
	}

	private static Album album(final Track... tracks) {
		return Albums.build("The Wall", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.copyOf(tracks));
	}

	private static String expected(final String... parts) {
		return String.join(File.separator, parts);
	}

	@Test
	public void defaultPatternGivesPathPaddedToTheAlbumsHighestTrackNumber() throws Exception {
		final Track heyYou = track("Hey You", 3, "misc/hey you.mp3");
		// The album's highest track number is 12, two digits, so track 3 is padded to "03".
		final Album album = album(heyYou, track("Outside the Wall", 12, "misc/outside.mp3"));

		final FileOrgPattern pattern = FileOrgPattern.lex(FileOrgPolicy.DEFAULT_PATTERN, new RegexBasedFileOrgPatternLexer());

		assertEquals(expected("Pink_Floyd", "The_Wall", "03-Hey_You.mp3"), pattern.filenameFor(album, heyYou));
	}

	@Test
	public void conditionalIsLeftOutWhenTrackHasNoNumber() throws Exception {
		// With no track number, the default pattern's conditional part, the number and its
		// separator, is dropped, leaving just "Intro.flac".
		final Track intro = track("Intro", null, "misc/intro.flac");

		final FileOrgPattern pattern = FileOrgPattern.lex(FileOrgPolicy.DEFAULT_PATTERN, new RegexBasedFileOrgPatternLexer());

		assertEquals(expected("Pink_Floyd", "The_Wall", "Intro.flac"), pattern.filenameFor(album(intro), intro));
	}

	@Test
	public void fixedPaddingAndSpacedVariables() throws Exception {
		final Track heyYou = track("Hey You", 3, "misc/hey you.mp3");

		// The spaced variable forms produce values with their spaces kept, while the underscore
		// forms in the other tests produce "Pink_Floyd". The nnn padding gives three digits, so 3
		// becomes "003".
		final FileOrgPattern pattern = FileOrgPattern.lex("<album artist> - <album name>/<tracknumber:nnn> <track name>.<fileextension>",
				new RegexBasedFileOrgPatternLexer());

		assertEquals(expected("Pink Floyd - The Wall", "003 Hey You.mp3"), pattern.filenameFor(album(heyYou), heyYou));
	}

	@Test(expected = CouldntEvaluateException.class)
	public void unsetTagCannotBeEvaluated() throws Exception {
		final Track heyYou = track("Hey You", 3, "misc/hey you.mp3");

		// The album has no genre, so evaluating genre_name throws CouldntEvaluateException.
		FileOrgPattern.lex("<genre_name>/<track_name>", new RegexBasedFileOrgPatternLexer()).filenameFor(album(heyYou), heyYou);
	}

	@Test(expected = PatternLexerException.class)
	public void unterminatedGroupIsRejected() throws Exception {
		// The "|" opens a conditional group that is never closed, so lexing fails.
		new RegexBasedFileOrgPatternLexer().lex("<album_name>/|<tracknumber>-<track_name>");
	}

	@Test(expected = PatternLexerException.class)
	public void unknownVariableIsRejected() throws Exception {
		// "composer" is not a variable the lexer knows.
		new RegexBasedFileOrgPatternLexer().lex("<composer>/<track_name>");
	}
}
