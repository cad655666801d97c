/*
 * Tests for the file organisation policy, which checks each track's path against a configured
 * filename pattern and can move files to match it. assess builds an in-memory album with one track
 * at a given path and only enforces. The other tests write tagged files, scan them and enforce. In
 * manual mode they then apply the offered fix, while in automatic mode enforcement moves the files
 * itself. The expected paths show the artist "Pink Floyd" becoming the folder "Pink_Floyd", while
 * the literal space in the pattern's file name part stays.
 */
package com.talvolor.bliss.music.policy.fileorg;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class FileOrgPolicyTest {

	@Rule
	public ScannedLibrary library = new ScannedLibrary();

	@BeforeClass
	public static void inTemporaryWorkingDirectory() throws Exception {
		ScannedLibrary.inTemporaryWorkingDirectory();
	}

	/**
	 * The pattern puts files in artist/album folders named with a padded track number and title.
	 * Manual mode makes enforcement only report the difference, so the state reflects the path
	 * given alone.
	 */
	private ComplianceState assess(final String path) {
		final FileOrgPolicy policy = new FileOrgPolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(FileOrgPolicy.NAME, ImmutableMap.of(
				FileOrgPolicy.NAME + "." + FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, "<album_artist>/<album_name>/<tracknumber:nn> <track_name>.<fileextension>",
				FileOrgPolicy.NAME + "." + FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, FileOrgPolicy.CHANGE_FILE_PATHS_MANUAL)));
		final Album album = Albums.build("Animals", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("Dogs").setTrackNumber(2)
						.setStorageNode(new MutablePropertyStorageNode(library.getRoot().getPath(), path))));

		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance().getState();
	}

	@Test
	public void trackAtThePatternsPathIsCompliant() {
		// Slashes are turned into the platform separator so the relative path compares equal on
		// any operating system.
		assertEquals(ComplianceState.COMPLIANT, assess("Pink_Floyd/Animals/02 Dogs.mp3".replace('/', java.io.File.separatorChar)));
	}

	@Test
	public void trackElsewhereIsNoncompliant() {
		assertEquals(ComplianceState.NONCOMPLIANT, assess("incoming/dogs.mp3".replace('/', java.io.File.separatorChar)));
	}

	@Test
	public void anArtistWhoseFirstLetterNoGroupHoldsGoesToTheOtherCharactersGroup() {
		final FileOrgPolicy policy = new FileOrgPolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(FileOrgPolicy.NAME, ImmutableMap.of(
				FileOrgPolicy.NAME + "." + FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, "<group:album_artist,3>/<album_artist>/<album_name>/<track_name>.<fileextension>",
				FileOrgPolicy.NAME + "." + FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, FileOrgPolicy.CHANGE_FILE_PATHS_MANUAL)));
		// The artist name starts with a non-ASCII letter, U+0141.
		final Album album = Albums.build("Koniec", ArtistFunctions.FOR_STRING.apply("\u0141ona"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("Nic").setTrackNumber(1)
						.setStorageNode(new MutablePropertyStorageNode(library.getRoot().getPath(), "incoming/nic.mp3".replace('/', java.io.File.separatorChar)))));

		final Compliance<?> compliance = policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance();
		// The detail should name the target path, which starts with the group folder shown, the
		// one that takes artists whose first letter no other group covers. The detail is also the
		// assertion message, so a failure prints it.
		assertTrue(compliance.getDetail(), compliance.getDetail().contains("should be [)%+"));
	}

	@Test
	public void fixMovesAScannedTrackToThePatternsPath() throws Exception {
		// The track starts in an "incoming" folder that does not match the pattern. The album
		// artist tag is set because the pattern uses album_artist.
		tagged(new File(library.getRoot(), "incoming/dogs.flac"), FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM_ARTIST, "Pink Floyd",
				FieldKey.ALBUM, "Animals", FieldKey.TITLE, "Dogs", FieldKey.TRACK, "2");
		final FileOrgPolicy policy = library.policy(FileOrgPolicy.NAME,
				FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, "<album_artist>/<album_name>/<tracknumber:nn> <track_name>.<fileextension>",
				FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, FileOrgPolicy.CHANGE_FILE_PATHS_MANUAL);
		final Album album = library.scan("Animals", 1);
		final Compliance<?> compliance = library.enforce(policy, album);
		assertEquals(ComplianceState.NONCOMPLIANT, compliance.getState());

		final Album fixed = library.fix(library.offeredResponse(compliance), album);

		// The fix moves the file rather than copying it: the new path exists and the old one is
		// gone.
		assertTrue(new File(library.getRoot(), "Pink_Floyd/Animals/02 Dogs.flac").isFile());
		assertFalse(new File(library.getRoot(), "incoming/dogs.flac").exists());
		// Enforcing again with the album returned by the fix gives COMPLIANT, so that album
		// carries the new path.
		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, fixed).getState());
		assertEquals("1", library.licences.remainingFixesAsString());
	}

	@Test
	public void automaticFixTakesTheFolderFilesAlongAndLeavesItsSubfolder() throws Exception {
		final File incoming = library.newFolder("incoming");
		tagged(new File(incoming, "dogs.flac"), FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM_ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals",
				FieldKey.TITLE, "Dogs", FieldKey.TRACK, "2");
		// A plain file and a subfolder are placed beside the track to show what a move takes
		// along.
		assertTrue(new File(incoming, "cover.jpg").createNewFile());
		assertTrue(new File(incoming, "scans").mkdir());
		final FileOrgPolicy policy = library.policy(FileOrgPolicy.NAME,
				FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, "<album_artist>/<album_name>/<tracknumber:nn> <track_name>.<fileextension>",
				FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, FileOrgPolicy.CHANGE_FILE_PATHS_AUTOMATIC);

		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, library.scan("Animals", 1)).getState());

		assertTrue(new File(library.getRoot(), "Pink_Floyd/Animals/02 Dogs.flac").isFile());
		// The cover file travels with the track, while the scans subfolder stays behind in
		// incoming.
		assertTrue(new File(library.getRoot(), "Pink_Floyd/Animals/cover.jpg").isFile());
		assertTrue(new File(incoming, "scans").isDirectory());
		assertEquals("1", library.licences.remainingFixesAsString());
	}

	@Test
	public void trackWithoutTheTitleThePatternNamesIsStoredAsUncompliant() throws Exception {
		// No TITLE tag is written, so the track_name variable in the pattern has no value.
		tagged(new File(library.getRoot(), "incoming/dogs.flac"), FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM_ARTIST, "Pink Floyd",
				FieldKey.ALBUM, "Animals", FieldKey.TRACK, "2");
		final FileOrgPolicy policy = library.policy(FileOrgPolicy.NAME,
				FileOrgPolicy.FILENAME_PATTERN_CONFIGURATION_KEY, "<album_artist>/<album_name>/<tracknumber:nn> <track_name>.<fileextension>",
				FileOrgPolicy.CHANGE_FILE_PATHS_CONFIGURATION_KEY, FileOrgPolicy.CHANGE_FILE_PATHS_MANUAL);

		final Compliance<?> compliance = library.enforce(policy, library.scan("Animals", 1));

		assertEquals(ComplianceState.NONCOMPLIANT, compliance.getState());
		// Where the target path would appear, the detail holds the failure text instead.
		assertTrue(compliance.getDetail(), compliance.getDetail().contains("should be Couldn't work out the path: "));
	}
}
