package com.talvolor.bliss.music.tagged;

/**
 * A genre value of an album.
 */
public interface TaggedGenre extends Tagged {
}
