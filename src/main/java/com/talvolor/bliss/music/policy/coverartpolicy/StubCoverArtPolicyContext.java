package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;

/**
 * Cover art policy context built from the lookup and album it is given; each with* returns a new context.
 * Its response decorator leaves responses as they are.
 */
public final class StubCoverArtPolicyContext implements CoverArtPolicyContext {

    private static final ResponseDecorator UNDECORATED = (assessmentSource, response) -> response;

    private final CoverArtAlbumLookup lookup;
    private final Album album;

    private StubCoverArtPolicyContext(final CoverArtAlbumLookup lookup, final Album album) {
        this.lookup = lookup;
        this.album = album;
    }

    /**
     * A context without lookup or album.
     */
    public static StubCoverArtPolicyContext create() {
        return new StubCoverArtPolicyContext(null, null);
    }

    public StubCoverArtPolicyContext withLookup(final CoverArtAlbumLookup lookup) {
        return new StubCoverArtPolicyContext(lookup, album);
    }

    public StubCoverArtPolicyContext withAlbum(final Album album) {
        return new StubCoverArtPolicyContext(lookup, album);
    }

    public Album getAlbum() {
        return album;
    }

    @Override
    public CoverArtAlbumLookup getLookup() {
        return lookup;
    }

    @Override
    public ResponseDecorator getResponseDecorator() {
        return UNDECORATED;
    }
}
