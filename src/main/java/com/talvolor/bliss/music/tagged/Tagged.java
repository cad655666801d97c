package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.util.Collection;

/**
 * A named value of one tag (an album, artist, track, year, genre, ...) and the storage nodes that
 * hold it.
 */
public interface Tagged {

    String getName();

    Collection<StorageNode> getStorageNodes();

    /**
     * The tag whose value this is.
     */
    Tag getTag();

    /**
     * The album this belongs to, if any.
     */
    Option<? extends TaggedAlbum> getTaggedAlbum();
}
