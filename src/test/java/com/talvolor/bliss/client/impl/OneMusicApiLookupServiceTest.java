package com.talvolor.bliss.client.impl;

import static org.junit.Assert.assertEquals;

import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Tracks;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;

import java.io.File;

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
    public void startServer() {
        lookupService = LookupServiceBroker.LookupServiceBrokers.noConfig()
                .getLookupService(new OneMusicApiInformationSource(), HttpClientConfigurations.nullConfig(), workingFiles(folder.getRoot()));
    }

    @After
    public void stop() {
        lookupService.shutdown();
    }

    @Test
    public void lookupIsCachedOnceMade() {
        assertEquals(1, linkedReleases());
        System.setProperty("bliss.onemusicapi.endpoint", "http://127.0.0.1:1");

        assertEquals(1, linkedReleases());
    }

    private long linkedReleases() {
        return lookupService.lookup(ReleaseDescriptions.justAlbum(album)).getLinkedReleases().count();
    }

    private static WorkingFiles workingFiles(final File dir) {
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
