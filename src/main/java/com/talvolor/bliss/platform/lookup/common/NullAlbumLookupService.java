/*
 * Album lookup that inherits its empty lookups from NullLookupService and accepts writes without
 * keeping them: setting or unsetting linked releases does nothing.
 */
package com.talvolor.bliss.platform.lookup.common;

import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.platform.lookup.NullLookupService;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;

import java.net.URL;

/**
 * An album lookup service that finds nothing and keeps no linked releases.
 */
public class NullAlbumLookupService extends NullLookupService<ReleaseDescription, AlbumInfo>
        implements WriteableLookupService<ReleaseDescription, AlbumInfo> {
    /**
     * Only instance, since the constructor is private; StubPlatform uses it as its default lookup
     * service.
     */
    public static final NullAlbumLookupService INSTANCE = new NullAlbumLookupService();

    private NullAlbumLookupService() {
    }

    @Override
    public void setLinkedReleases(ReleaseDescription subject, Iterable<URL> linkedReleases) {
    }

    @Override
    public void unsetLinkedReleases(ReleaseDescription subject) {
    }
}
