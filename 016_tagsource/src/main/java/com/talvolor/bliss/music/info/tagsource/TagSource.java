package com.talvolor.bliss.music.info.tagsource;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Map;

/**
 * Gives possible tag values for an album; the varargs form returns results keyed by each requested
 * tag.
 */
public interface TagSource {

    /**
     * Returns possible values for the tag.
     */
    Iterable<TagResult> getExpected(Album album, Tag tag);



    /**
     * Returns possible values for the tags
     */
    Map<Tag, Iterable<TagResult>> getExpected(Album album, Tag... tags);

}
