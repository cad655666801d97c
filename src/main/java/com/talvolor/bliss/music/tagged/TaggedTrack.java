package com.talvolor.bliss.music.tagged;

import java.util.Collection;

/**
 * A track as the tags tell it.
 */
public interface TaggedTrack extends Tagged {

    Collection<TaggedArtist> getArtists();
}
