package com.talvolor.bliss.music.tagged;

/**
 * A year value of an album.
 */
public interface TaggedYear extends Tagged {
}
