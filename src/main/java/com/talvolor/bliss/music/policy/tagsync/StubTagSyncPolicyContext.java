/*
 * Holds the tag source, album and platform it was constructed with and returns them unchanged.
 * TagSyncPolicyContext.Builder is the code that creates it.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.platform.model.Platform;

class StubTagSyncPolicyContext implements TagSyncPolicyContext {

    private final TagSource ts;
    private final Album album;
    private final Platform platform;

    public StubTagSyncPolicyContext(TagSource ts, Album album, Platform platform) {
        this.ts = ts;
        this.album = album;
        this.platform = platform;
    }

    @Override
    public Album getAlbum() {
        return this.album;
    }

    @Override
    public TagSource getTagSource() {
        return this.ts;
    }

    @Override
    public Platform getPlatform() {
        return this.platform;
    }

}
