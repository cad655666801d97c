package com.talvolor.bliss.platform.tagindex.model;

/**
 * Told when the tag index is cleared or closed.
 */
public interface TagStoreListener {

    void tagStoreCleared();

    void tagStoreClosed();
}
