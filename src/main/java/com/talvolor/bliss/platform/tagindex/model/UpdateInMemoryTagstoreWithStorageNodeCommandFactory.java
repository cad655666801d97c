package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;

/**
 * Gives the command that indexes values of a tag.
 */
public interface UpdateInMemoryTagstoreWithStorageNodeCommandFactory {

    TagIndexUpdateCommand update(Tag tag);
}
