package com.talvolor.bliss.untagged.onemusicapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.talvolor.bliss.platform2.MutableInMemoryProgressMonitor;
import com.talvolor.bliss.policy.tag.auto.GeneratedAudio;
import com.talvolor.bliss.untagged.Candidate;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.talvolor.bliss.untagged.UntaggedStorageNodesParent;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged2.MapDbUntaggedSuggestionStore;
import com.talvolor.bliss.untagged2.SuggestionStoreWriteableUntaggedSuggestionMapper;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A folder of untagged files recognised by their fingerprints against the replacement OneMusicAPI
 * server.
 */
public class OneMusicApiUntaggedRecognitionStrategyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    @Test
    public void untaggedFolderGetsSuggestion() throws IOException {
        File root = folder.getRoot();
        File album = folder.newFolder("untagged");
        ImmutableList.Builder<StorageNode> nodes = ImmutableList.builder();
        for (int n = 1; n <= 3; n++) {
            GeneratedAudio.writeTrack(n, new File(album, "0" + n + ".wav"));
            nodes.add(new JaudioTaggerStorageNode(root, new File("untagged", "0" + n + ".wav")));
        }
        ImmutableList<StorageNode> untagged = nodes.build();
        SuggestionStoreWriteableUntaggedSuggestionMapper mapper =
                new SuggestionStoreWriteableUntaggedSuggestionMapper(new MapDbUntaggedSuggestionStore(new File(root, "suggestions")));
        OneMusicApiUntaggedRecognitionStrategy strategy =
                new OneMusicApiUntaggedRecognitionStrategy(new OneMusicApiInformationSource(), HttpClientConfigurations.nullConfig());
        strategy.configure(mapper, NullClient.INSTANCE, new MutableInMemoryProgressMonitor());

        strategy.suggest(Iterables.toArray(untagged, StorageNode.class));

        Option<UntaggedSuggestion> suggestion = mapper.find(UntaggedStorageNodesParent.create(untagged).parent);
        assertTrue(suggestion.populated());
        Candidate candidate = Iterables.getOnlyElement(suggestion.get().getCandidates());
        assertEquals("Quayside Choir - Harbour Songs", candidate.getTitle());
        ImmutableMap.Builder<String, String> trackNames = ImmutableMap.builder();
        for (UntaggedFileSuggestion fileSuggestion : candidate.getFileTagSuggestions()) {
            Map<com.talvolor.bliss.platform.storage.Tag, String> tags = fileSuggestion.getSuggestedTags();
            assertEquals("Harbour Songs", tags.get(CommonTags.ALBUM_NAME));
            trackNames.put(fileSuggestion.getFile().getLibraryRelativePath().getName(), tags.get(CommonTags.TRACK_NAME));
        }
        assertEquals(ImmutableMap.of("01.wav", "Low Tide", "02.wav", "Rope and Anchor", "03.wav", "Evening Ferry"), trackNames.build());
        mapper.shutdown();
    }
}
