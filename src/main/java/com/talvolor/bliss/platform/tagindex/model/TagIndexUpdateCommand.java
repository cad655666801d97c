package com.talvolor.bliss.platform.tagindex.model;

/**
 * Indexes, or removes from the index, the values of one tag.
 */
public interface TagIndexUpdateCommand {

    void update(TabledTagIndexData data, StorageNodeRecord snr, String value);

    void remove(TabledTagIndexData data, TaggedRecord record);
}
