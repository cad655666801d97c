package com.talvolor.bliss.music.policy.coverartpolicy;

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

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoverArtPolicyTest {

	@Rule
	public TemporaryFolder library = new TemporaryFolder();

	private ComplianceState assess() {
		final CoverArtPolicy policy = new CoverArtPolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(CoverArtPolicy.NAME, ImmutableMap.of(
				CoverArtPolicy.NAME + "." + CoverArtPolicy.FILENAME_CONFIGURATION_KEY, "cover")));
		final Album album = Albums.build("Animals", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("Dogs").setTrackNumber(2)
						.setStorageNode(new MutablePropertyStorageNode(library.getRoot().getPath(), "Animals" + File.separator + "02 Dogs.mp3"))));

		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance().getState();
	}

	@Test
	public void albumWithoutAnyArtIsNoncompliant() throws Exception {
		library.newFolder("Animals");

		assertEquals(ComplianceState.NONCOMPLIANT, assess());
	}
}
