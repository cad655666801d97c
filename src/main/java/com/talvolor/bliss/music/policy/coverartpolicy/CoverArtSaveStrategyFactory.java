/*
 * Creates a cover art storage strategy for one given track.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Track;

interface CoverArtSaveStrategyFactory {

    CoverArtStorageStrategy createSaveStrategy(Track t);
}
