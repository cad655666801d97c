package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * What storing or deleting one storage node changed in the tag index.
 */
public interface StorageNodeUpdate {

    StorageNode storageNode();

    Collection<? extends TagStoreValue> updated();

    Collection<? extends TagStoreValue> removed();

    Collection<? extends TagStoreValue> unchanged();
}
