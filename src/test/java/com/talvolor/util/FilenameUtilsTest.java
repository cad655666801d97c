/*
 * Checks that replaceFilesystemSensitiveCharacters swaps each of / : ? < > for the given
 * replacement, and that relativise gives a file's path relative to its library folder.
 */
package com.talvolor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FilenameUtilsTest {

	@Test
	public void replacesEveryCharacterThatAFilesystemDisallows() {
		assertEquals("AC_DC_ Live_ _Side A_", FilenameUtils.replaceFilesystemSensitiveCharacters("AC/DC: Live? <Side A>", "_"));
	}

	@Test
	public void relativisesAFileAgainstItsLibraryFolder() {
		assertEquals(new File("Artist/Album/01 Track.mp3"),
				FilenameUtils.relativise(new File("/music/"), new File("/music/Artist/Album/01 Track.mp3")));
	}
}
