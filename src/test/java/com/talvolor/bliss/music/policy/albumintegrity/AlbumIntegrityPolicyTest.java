package com.talvolor.bliss.music.policy.albumintegrity;

import static com.talvolor.bliss.platform.TaggedAudioFiles.flac;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy.NullPolicyCommand;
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

public class AlbumIntegrityPolicyTest {

	@Rule
	public ScannedLibrary library = new ScannedLibrary();

	@BeforeClass
	public static void inTemporaryWorkingDirectory() {
		ScannedLibrary.inTemporaryWorkingDirectory();
	}

	private static Track track(final String name, final int number, final String path) {
		return new ImmutableTrack().setName(name).setTrackNumber(number).setStorageNode(new MutablePropertyStorageNode("/library", path));
	}

	private static AlbumIntegrityPolicy policy(final String duplicates) {
		final AlbumIntegrityPolicy policy = new AlbumIntegrityPolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(AlbumIntegrityPolicy.Name(),
				ImmutableMap.of(AlbumIntegrityPolicy.Name() + "." + AlbumIntegrityPolicy.AlbumTrackDuplicates(), duplicates)));
		return policy;
	}

	@Test
	public void withinAlbumFindsATrackThatStandsTwice() {
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.<Track>of(
				track("Intro", 1, "a/01 Intro.mp3"), track("Intro", 1, "a/01 Intro (1).mp3"), track("Outro", 2, "a/02 Outro.mp3")));

		assertEquals(ComplianceState.NONCOMPLIANT, policy(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum())
				.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance().getState());
	}

	@Test
	public void ignoreRunsNoCheck() {
		assertEquals(NullPolicyCommand.INSTANCE, policy(AlbumIntegrityPolicy.AlbumTrackDuplicatesIgnore()).enforce());
	}

	@Test
	public void scannedCopyOfATrackIsReportedWithoutAFix() throws Exception {
		final File folder = library.newFolder("Album");
		for (final String name : new String[] { "01 Intro.flac", "01 Intro (1).flac" }) {
			flac(folder, name, FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "Intro", FieldKey.TRACK, "1");
		}
		flac(folder, "02 Outro.flac", FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "Outro", FieldKey.TRACK, "2");
		final AlbumIntegrityPolicy policy = library.policy(AlbumIntegrityPolicy.Name(),
				AlbumIntegrityPolicy.AlbumTrackDuplicates(), AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum());

		final Compliance<?> compliance = library.enforce(policy, library.scan("Album", 3));

		assertEquals(ComplianceState.NONCOMPLIANT, compliance.getState());
		assertEquals("Duplicated tracks: Album/01 Intro (1).flac = Album/01 Intro.flac", compliance.getDetail());
		assertFalse(compliance.getResponses(library.platform().getResponseBroker()).iterator().hasNext());
	}
}
