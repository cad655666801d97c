/*
 * Constraints that reject every artwork and every image info, whatever their content. The single
 * shared INSTANCE is the only copy, because the constructor is private.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;

import java.io.IOException;

public class DisallowEverythingConstraints extends DefaultCoverArtConstraints {

    public static CoverArtConstraints INSTANCE = new DisallowEverythingConstraints();

    private DisallowEverythingConstraints() {
    }

    @Override
    public boolean complies(Artwork art) throws IOException {
        return false;
    }

    @Override
    public boolean complies(ImageInfo image) {
        return false;
    }
}
