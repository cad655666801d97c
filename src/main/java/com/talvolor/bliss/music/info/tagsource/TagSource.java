/*
 * Maps an album and typed key to results whose value type follows the key.
 */
package com.talvolor.bliss.music.info.tagsource;

import com.talvolor.bliss.model.Album;

public interface TagSource {
    <T> Iterable<TagResult<T>> getExpected(Album album, TagSourceKey<T> tagSourceKey);
}
