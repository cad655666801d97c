package com.talvolor.bliss.music.policy.fileorg;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOrgPolicyTest {

	@Rule
	public TemporaryFolder library = new TemporaryFolder();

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
		assertEquals(ComplianceState.COMPLIANT, assess("Pink_Floyd/Animals/02 Dogs.mp3".replace('/', java.io.File.separatorChar)));
	}

	@Test
	public void trackElsewhereIsNoncompliant() {
		assertEquals(ComplianceState.NONCOMPLIANT, assess("incoming/dogs.mp3".replace('/', java.io.File.separatorChar)));
	}
}
