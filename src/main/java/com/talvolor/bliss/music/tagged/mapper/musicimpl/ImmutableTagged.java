/*
 * Adds a fixed tag to the named, node-bound value of its superclass, so one class can stand for a
 * value of any tag; the genre and year subclasses pin that tag.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

/**
 * A value of any tag in a storage node.
 */
public class ImmutableTagged extends MusicModelNamedImpl {

    private final Tag tag;

    public ImmutableTagged(TaggedModel model, Tag tag, String name, StorageNode... storageNode) {
        super(model, name, storageNode);
        this.tag = tag;
    }

    @Override
    public Tag getTag() {
        return tag;
    }
}
