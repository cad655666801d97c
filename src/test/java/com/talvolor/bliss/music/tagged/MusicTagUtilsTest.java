/*
 * Checks three name helpers: spotting a derivative track title, removing the word and, and
 * stripping a leading The.
 */
package com.talvolor.bliss.music.tagged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTagUtilsTest {

	@Test
	public void mixOfATitleIsADerivativeOfIt() {
		assertTrue(MusicTagUtils.isDerivativeTrack("Song (Radio Mix)", "Song"));
	}

	@Test
	public void onlyTheStandaloneWordAndIsStripped() {
		// The word and is dropped but both spaces around it stay, and the and inside Sandy and
		// Andy is untouched.
		assertEquals("Sandy  Andy Band", MusicTagUtils.stripAmbiguousWordsFromName("Sandy and Andy Band"));
	}

	@Test
	public void aLeadingTheIsStrippedButNotTheStartOfAWord() {
		// Theatre begins with The but is kept whole.
		assertEquals("Theatre", MusicTagUtils.TitleStringPredicate.stripPartsLikeThe("Theatre"));
		assertEquals("Wall", MusicTagUtils.TitleStringPredicate.stripPartsLikeThe("The Wall"));
	}
}
