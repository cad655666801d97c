package com.talvolor.bliss.music.tagged;

import java.util.Collection;

/**
 * An artist or album artist as the tags tell it.
 */
public interface TaggedArtist extends Tagged {

    Collection<? extends TaggedAlbum> getAlbums();
}
