package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;

/**
 * The changes to a tabled tag index while one storage node is stored or deleted, and the values
 * stored, left unchanged and deleted by them.
 */
public interface TabledTagIndexData {

    TagFieldRecord addTagFieldRecord(StorageNodeRecord storageNodeRecord, Tag tag);

    void storeMultiDirectional(TagFieldRecord tfr, String value);

    void storeUniDirectional(TagFieldRecord tfr, String value);

    void removeMultiDirectional(TaggedRecord... records);

    void removeUniDirectional(TaggedRecord... records);

    TaggedRecord[] getStoredValues();

    TaggedRecord[] getUnchangedValues();

    TaggedRecord[] getDeletedValues();
}
