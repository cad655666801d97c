package com.talvolor.bliss.music.policy.tag.tagtype;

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

import org.junit.Test;

public class TagTypePolicyTest {

	private static ComplianceState assess(final String file) {
		final String prefix = TagTypePolicy.POLICY_NAME() + ".";
		final TagTypePolicy policy = new TagTypePolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(TagTypePolicy.POLICY_NAME(), ImmutableMap.of(
				prefix + TagTypePolicy.MP3_ID3V2_KEY(), TagTypePolicy.MP3_ID3V23_KEY(),
				prefix + TagTypePolicy.MP3_ID3V23_KEY(), TagTypePolicy.TAG_FORMAT_REQUIRE(),
				prefix + TagTypePolicy.TAG_TYPE_AUTO_KEY(), TagTypePolicy.TAG_TYPE_AUTO_FALSE())));
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("One").setStorageNode(new MutablePropertyStorageNode("/library", file))));

		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance().getState();
	}

	@Test
	public void mp3WithoutTheRequiredId3v23TagIsNoncompliant() {
		assertEquals(ComplianceState.NONCOMPLIANT, assess("a/01 One.mp3"));
	}

	@Test
	public void filesThatArentMp3sAreCompliant() {
		assertEquals(ComplianceState.COMPLIANT, assess("a/01 One.flac"));
	}
}
