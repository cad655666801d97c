/*
 * Checks disc numbers read from album names: a two-digit number after CD, Roman numerals VI to
 * VIII after Disc, and both the disc and the maximum from "CD2/3".
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegexBasedDiscNumberAlbumNameParserTest {

	private final RegexBasedDiscNumberAlbumNameParser parser = new RegexBasedDiscNumberAlbumNameParser();

	@Test
	public void twoDigitDiscNumber() {
		assertEquals(Integer.valueOf(12), parser.getDiskNumber("Complete Works CD12").get());
	}

	@Test
	public void romanDiscNumbersSixToEight() {
		assertEquals(Integer.valueOf(6), parser.getDiskNumber("Complete Works Disc VI").get());
		assertEquals(Integer.valueOf(7), parser.getDiskNumber("Complete Works Disc VII").get());
		assertEquals(Integer.valueOf(8), parser.getDiskNumber("Complete Works Disc VIII").get());
	}

	@Test
	public void discAndMaximum() {
		assertEquals(Integer.valueOf(2), parser.getDiskNumber("Best Of CD2/3").get());
		// In "CD2/3", 2 is the disc and 3 is the maximum.
		assertEquals(Integer.valueOf(3), parser.getMaxDiskNumber("Best Of CD2/3").get());
	}
}
