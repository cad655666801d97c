/*
 * Holds property keys shared by infos; the cover art key names a property whose values are cover
 * art lookup results.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;

public class PropertyKeys {

    public static final PropertyKey<Iterable<CoverArtResult>> COVER_ART = PropertyKey.create("coverArt");

    private PropertyKeys() {
    }
}
