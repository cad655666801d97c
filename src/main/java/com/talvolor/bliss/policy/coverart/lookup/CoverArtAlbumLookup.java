/*
 * Declares one lookup that turns an album, a score and a flag into cover-art results.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;

public interface CoverArtAlbumLookup {

    /**
     * How minScore and broad shape the results is left to each implementation.
     */
    Iterable<CoverArtResult> lookupResults(Album album, double minScore, boolean broad);

}
