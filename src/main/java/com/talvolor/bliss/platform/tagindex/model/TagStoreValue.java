package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

/**
 * One tag value of a storage node, as the tag index holds it.
 */
public interface TagStoreValue {

    Tag taggedAs();

    String value();

    /**
     * The storage node holding the value.
     */
    StorageNode storedIn();
}
