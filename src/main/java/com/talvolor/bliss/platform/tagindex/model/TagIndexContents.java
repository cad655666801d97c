/*
 * Queries over a tag index. Tagged records can be found by tag, exact tag value, storage node or
 * predicate. Storage-node records can be found by parent, by library and path, or by position,
 * with paged forms and a total count.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Iterator;

public interface TagIndexContents
{
    Collection<TaggedRecord> findTaggedRecords(Predicate<TaggedRecord> predicate);

    Collection<TaggedRecord> lookup(Tag tag, String namedExactly);

    Collection<TaggedRecord> lookup(Tag tag);

    Collection<TaggedRecord> lookup(StorageNode sn);

    Collection<StorageNodeRecord> findChildStorageNodeRecords(
            StorageNode parent);

    Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(
            StorageNode parent);

    Collection<StorageNodeRecord> findStorageNodeRecords();

    Collection<StorageNodeRecord> findStorageNodeRecords(int start, int length);

    Iterator<StorageNodeRecord> findStorageNodeRecords(int start);

    Collection<Tag> allTags();

    long findStorageNodeRecordsLength();

    Collection<StorageNodeRecord> findStorageNodeRecords(String lib, String path);


}
