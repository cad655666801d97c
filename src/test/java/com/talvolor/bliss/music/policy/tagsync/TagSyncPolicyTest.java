/*
 * Tests that tag synchronisation fixes capitalisation in real files. It writes an MP3 and a FLAC
 * track with lower-case titles, configures title case for track names and allows only the genre
 * "Rock". It then scans, enforces and applies the offered fix. The titles are read back from the
 * files themselves with jaudiotagger, so each check reflects the tags on disk.
 */
package com.talvolor.bliss.music.policy.tagsync;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.ScannedLibrary;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class TagSyncPolicyTest {

	@Rule
	public ScannedLibrary library = new ScannedLibrary();

	@BeforeClass
	public static void inTemporaryWorkingDirectory() throws Exception {
		ScannedLibrary.inTemporaryWorkingDirectory();
	}

	/**
	 * Reads the first TITLE value straight from the file's tag, independent of the scanned model.
	 */
	private static String title(final File file) throws Exception {
		return AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE);
	}

	@Test
	public void lowerCaseTitlesAreFixedToTitleCaseInTheFiles() throws Exception {
		final File mp3 = tagged(new File(library.getRoot(), "Animals/01 Dogs.mp3"),
				FieldKey.ARTIST, "Pink Floyd", FieldKey.TITLE, "dogs of war", FieldKey.ALBUM, "Animals", FieldKey.TRACK, "1");
		final File flac = tagged(new File(library.getRoot(), "Animals/02 Pigs.flac"),
				FieldKey.ARTIST, "Pink Floyd", FieldKey.TITLE, "pigs on the wing", FieldKey.ALBUM, "Animals", FieldKey.TRACK, "2");
		// The capitalisation setting is passed as a literal key; the allowed-genre settings use
		// the policy's constants.
		final TagSyncPolicy policy = library.policy(TagSyncPolicy.NAME, "tag.track_name.capitalisation", "TITLE",
				TagSyncPolicy.ALLOWABLE_GENRES_ENABLED_KEY, "true", TagSyncPolicy.ALLOWABLE_GENRES_KEY, "Rock");
		final Album album = library.scan("Animals", 2);
		final Compliance<?> before = library.enforce(policy, album);
		assertEquals(ComplianceState.NONCOMPLIANT, before.getState());
		// Enforcement alone does not change the file; only the fix below does.
		assertEquals("dogs of war", title(mp3));

		final Album fixed = library.fix(library.offeredResponse(before), album);

		// Each word gets a capital, short words included, as "Of", "On" and "The" show.
		assertEquals("Dogs Of War", title(mp3));
		assertEquals("Pigs On The Wing", title(flac));
		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, fixed).getState());
	}
}
