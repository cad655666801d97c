/*
 * Fixes the tag of an immutable tagged value to the genre tag, so a caller gives only the model,
 * the value's name and the storage nodes holding it.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * A genre value in a storage node.
 */
public class ImmutableGenre extends ImmutableTagged implements TaggedGenre {

    public ImmutableGenre(TaggedModel model, String name, StorageNode... storageNode) {
        super(model, CommonTags.GENRE, name, storageNode);
    }
}
