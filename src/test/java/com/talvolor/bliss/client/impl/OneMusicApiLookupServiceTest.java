package com.talvolor.bliss.client.impl;

import static org.junit.Assert.assertEquals;

import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Tracks;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.impl.LookupServiceTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.coverartpolicy.LookupServiceCoverArtAlbumLookup;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.ApproximateCoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An album looked up through the lookup service the client builds, against the replacement
 * OneMusicAPI server.
 */
public class OneMusicApiLookupServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    private WriteableLookupService<ReleaseDescription, AlbumInfo> lookupService;

    private final Album album = Albums.build("Northern Lights", ArtistImpl.valueOf("The Aurora Ensemble"),
            Tracks.build("First Glow"), Tracks.build("Magnetic Field"));

    @Before
    public void startServer() throws IOException {
        // As the cover art policy does, ask for cover art of 400x400 to 1000x1000
        QueryModifier coverArt = new QueryModifier() {
            public AlbumQuery modify(AlbumQuery query) {
                return query.include(new CoverArtConstraintsProperty(ApproximateCoverArtSizeConstraints.exact(
                        new CoverArtDimension(400, 400), new CoverArtDimension(1000, 1000))));
            }
        };
        lookupService = LookupServiceBroker.LookupServiceBrokers
                .fromConfig(ImmutableMap.of(MusicPolicyName.valueOf("coverart"), coverArt))
                .getLookupService(new OneMusicApiInformationSource(), HttpClientConfigurations.nullConfig(), workingFiles(folder.getRoot()));
    }

    @After
    public void stop() {
        lookupService.shutdown();
    }

    @Test
    public void albumGetsCoverArtAndTagValuesFromTheServer() {
        List<CoverArtResult> art = coverArt();
        assertEquals(1, art.size());
        assertEquals(server.url() + "/image/northern-lights-600.jpg",
                art.get(0).getImageInfo().getLocation().getIdentifier().toString());
        assertEquals(600, art.get(0).getImageInfo().getWidth().intValue());

        assertEquals(ImmutableSet.of("Ambient", "Electronic"), values(TagSourceKeys.forStringTag(CommonTags.GENRE)));
        assertEquals(ImmutableSet.of("2011"), values(TagSourceKeys.forStringTag(CommonTags.YEAR)));
    }

    @Test
    public void lookupIsCachedOnceMade() {
        coverArt();
        System.setProperty("bliss.onemusicapi.endpoint", "http://127.0.0.1:1");

        assertEquals(1, coverArt().size());
    }

    private List<CoverArtResult> coverArt() {
        return ImmutableList.copyOf(LookupServiceCoverArtAlbumLookup.convertAlbumInfoToCoverArtResults(
                lookupService.lookup(ReleaseDescriptions.justAlbum(album)).getLinkedReleases().collect(Collectors.toList())));
    }

    private ImmutableSet<String> values(com.talvolor.bliss.music.info.tagsource.TagSourceKey<String> key) {
        ImmutableSet.Builder<String> values = ImmutableSet.builder();
        for (TagResult<String> result : new LookupServiceTagSource(lookupService).getExpected(album, key)) {
            values.add(result.getValue());
        }
        return values.build();
    }

    static WorkingFiles workingFiles(final File dir) {
        return new WorkingFiles() {
            public File fileInfoFile() { return new File(dir, "fileInfo"); }
            public File untaggedSuggestionsOnlineFile() { return new File(dir, "untaggedSuggestionsOnlineUuid"); }
            public File lookupServiceFile() { return new File(dir, "lookupService"); }
            public File explicitLinkedReleasesFile() { return new File(dir, "explicitReleases"); }
            public File tagIndexFile() { return new File(dir, "tagindex"); }
            public File musicModelFile() { return new File(dir, "musicmodel"); }
            public File activityStreamFile() { return new File(dir, "activityStream"); }
            public File untaggedSuggestionsFile() { return new File(dir, "untaggedSuggestions"); }
        };
    }
}
