package com.talvolor.bliss.music.policy.tagsync;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.music.tagged.mapper.TaggedModelFactory;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.PlatformWithActivityStream;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.MusicFiles;
import com.talvolor.bliss.platform.tagindex.TagIndexFactories;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform2.HardcodedWorkingFiles;
import com.talvolor.bliss.untagged.NullUntaggedRecognitionStrategy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagSyncPolicyTest {

	@Rule
	public TemporaryFolder library = new TemporaryFolder();
	@Rule
	public TemporaryFolder work = new TemporaryFolder();

	private final TagSyncPolicy policy = new TagSyncPolicy(() -> ImmutableSet.<RegexRuleScript>of());

	private Compliance<?> assess(final Album album) {
		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance();
	}

	/**
	 * The album as the scan gives it: the files stored in a tag index and inferred from the tagged
	 * model over it.
	 */
	private Album scan(final File... files) throws Exception {
		final JaudioTaggerBasedFactory nodes = new JaudioTaggerBasedFactory();
		final TagIndex tagIndex = TagIndexFactories.newMapDbTagIndex().newTagStore(nodes,
				new HardcodedWorkingFiles().tagIndexInIn(new File(work.newFolder(), "tagindex")));
		try {
			final TaggedModel model = TaggedModelFactory.newMusicModelFactory(ActivityStreams.inMemory(),
					NullUntaggedRecognitionStrategy.INSTANCE).backedByTagStore(tagIndex);
			for (final File file : files) {
				tagIndex.store(nodes.createNode(library.getRoot(), library.getRoot().toPath().relativize(file.toPath()).toFile()));
			}
			return Albums.infer(model.getAlbumMapper().retrieve("Animals").iterator().next());
		} finally {
			tagIndex.shutdown();
		}
	}

	private static String title(final File file) throws Exception {
		return AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE);
	}

	@Test
	public void lowerCaseTitlesAreFixedToTitleCaseInTheFiles() throws Exception {
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(TagSyncPolicy.NAME, ImmutableMap.of(
				TagSyncPolicy.NAME + ".tag.track_name.capitalisation", "TITLE")));
		final File mp3 = MusicFiles.taggedAudio(new File(library.newFolder("Animals"), "01 Dogs.mp3"),
				ImmutableMap.of(FieldKey.TITLE, "dogs of war", FieldKey.ALBUM, "Animals", FieldKey.TRACK, "1"));
		final File flac = MusicFiles.taggedAudio(new File(library.getRoot(), "Animals/02 Pigs.flac"),
				ImmutableMap.of(FieldKey.TITLE, "pigs on the wing", FieldKey.ALBUM, "Animals", FieldKey.TRACK, "2"));
		final Compliance<?> before = assess(scan(mp3, flac));
		assertEquals(ComplianceState.NONCOMPLIANT, before.getState());
		assertEquals("dogs of war", title(mp3));

		final Platform platform = PlatformWithActivityStream.create();
		final PerFixLicensedPolicyCommandExecutor executor = PerFixLicensedPolicyCommandExecutor.create(new InitialisedInMemoryLicenceStore(5));
		for (final ResponseHolder holder : before.getResponses(NullResponseBroker.INSTANCE)) {
			for (final Response response : holder.getResponses()) {
				executor.executeResponse(response, Activities.rootActivity(platform.getClient().getActivityStream()), platform);
			}
		}

		assertEquals("Dogs Of War", title(mp3));
		assertEquals("Pigs On The Wing", title(flac));
		assertEquals(ComplianceState.COMPLIANT, assess(scan(mp3, flac)).getState());
	}
}
