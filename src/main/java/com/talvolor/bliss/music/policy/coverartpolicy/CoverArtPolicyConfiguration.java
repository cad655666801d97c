/*
 * Keeps the function that picks a cover-art storage strategy for each album. The static factory is
 * the only way to build one, and it stores the given function unchanged.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.google.common.base.Function;

class CoverArtPolicyConfiguration {

    /**
     * Given an album, yields the strategy applied to its cover-art assessments; final and
     * package-visible, so it is set once and read directly.
     */
    final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy;

    private CoverArtPolicyConfiguration(Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> cass) {
        storageStrategy = cass;
    }

    public static CoverArtPolicyConfiguration withStorageStrategy(
            Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> ss) {

        return new CoverArtPolicyConfiguration(ss);
    }
}
