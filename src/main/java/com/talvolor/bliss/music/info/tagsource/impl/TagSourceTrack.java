package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Track;
import com.google.common.base.Optional;

/**
 * A track of a release found by a tag source.
 */
public interface TagSourceTrack {

    Optional<String> title();

    /** The track number */
    Optional<String> position();

    /** The disc number */
    Optional<String> mediaNumber();

    /** The local track this track was found for */
    Optional<Track> trackCorrelation();
}
