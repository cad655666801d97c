package com.talvolor.bliss.music.policy.tag.tagtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.PlatformWithActivityStream;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.MusicFiles;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagTypePolicyTest {

	@Rule
	public TemporaryFolder library = new TemporaryFolder();

	private static Compliance<?> assess(final String version, final StorageNode node) {
		final String prefix = TagTypePolicy.POLICY_NAME() + ".";
		final TagTypePolicy policy = new TagTypePolicy();
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(TagTypePolicy.POLICY_NAME(), ImmutableMap.of(
				prefix + TagTypePolicy.MP3_ID3V2_KEY(), version,
				prefix + version, TagTypePolicy.TAG_FORMAT_REQUIRE(),
				prefix + TagTypePolicy.TAG_TYPE_AUTO_KEY(), TagTypePolicy.TAG_TYPE_AUTO_FALSE())));
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("One").setStorageNode(node)));

		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance();
	}

	private static ComplianceState assess(final String file) {
		return assess(TagTypePolicy.MP3_ID3V23_KEY(), new MutablePropertyStorageNode("/library", file)).getState();
	}

	@Test
	public void mp3WithoutTheRequiredId3v23TagIsNoncompliant() {
		assertEquals(ComplianceState.NONCOMPLIANT, assess("a/01 One.mp3"));
	}

	@Test
	public void filesThatArentMp3sAreCompliant() {
		assertEquals(ComplianceState.COMPLIANT, assess("a/01 One.flac"));
	}

	@Test
	public void mp3WithAnId3v23TagGetsTheRequiredId3v24TagFromTheFix() throws Exception {
		final File mp3 = MusicFiles.taggedAudio(new File(library.getRoot(), "01 One.mp3"), ImmutableMap.of(FieldKey.TITLE, "One"));
		final StorageNode node = new JaudioTaggerBasedFactory().createNode(library.getRoot(), new File("01 One.mp3"));
		final Compliance<?> before = assess(TagTypePolicy.MP3_ID3V24_KEY(), node);
		assertEquals(ComplianceState.NONCOMPLIANT, before.getState());

		final Platform platform = PlatformWithActivityStream.create();
		final PerFixLicensedPolicyCommandExecutor executor = PerFixLicensedPolicyCommandExecutor.create(new InitialisedInMemoryLicenceStore(5));
		for (final ResponseHolder holder : before.getResponses(NullResponseBroker.INSTANCE)) {
			for (final Response response : holder.getResponses()) {
				executor.executeResponse(response, Activities.rootActivity(platform.getClient().getActivityStream()), platform);
			}
		}

		final MP3File fixed = (MP3File) AudioFileIO.read(mp3);
		assertTrue(fixed.getID3v2Tag() instanceof ID3v24Tag);
		assertEquals("One", fixed.getID3v2Tag().getFirst(FieldKey.TITLE));
		assertEquals(ComplianceState.COMPLIANT, assess(TagTypePolicy.MP3_ID3V24_KEY(), node).getState());
	}
}
