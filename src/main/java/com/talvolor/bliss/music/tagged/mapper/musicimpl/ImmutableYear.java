/*
 * Fixes the tag of an immutable tagged value to the year tag, so a caller gives only the model,
 * the value's name and the storage nodes holding it.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * A year value in a storage node.
 */
public class ImmutableYear extends ImmutableTagged implements TaggedYear {

    public ImmutableYear(TaggedModel model, String name, StorageNode... storageNode) {
        super(model, CommonTags.YEAR, name, storageNode);
    }
}
