/*
 * Answers tag-index queries from four multimaps handed in at construction: field records, tag
 * values and storage nodes each mapped to tagged records, and parents mapped to child nodes. Exact
 * lookups read one key directly. Tag-only, predicate, subtree and library/path searches scan whole
 * key sets or entry sets. Every storage-node listing walks the node multimap's keys, and the paged
 * forms copy those keys into a list before slicing.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.StorageNodeParent;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class InMemoryTagStoreSnapshot implements TagIndexContents
{
    private final Multimap<TagFieldRecord, TaggedRecord> taggedRecords;
    private final Multimap<TagValue, TaggedRecord> tagValueToTaggedRecords;
    private final Multimap<StorageNode, TaggedRecord> snToTaggedRecords;
    private final Multimap<StorageNodeParent, StorageNode> snParentToSn;

    public InMemoryTagStoreSnapshot(final Multimap<TagFieldRecord, TaggedRecord> taggedRecords,
            final Multimap<TagValue, TaggedRecord> tagValueToTaggedRecords,
            final Multimap<StorageNode, TaggedRecord> snToTaggedRecords,
            final Multimap<StorageNodeParent, StorageNode> snParentToSn)
    {
        // Keeps the caller's multimaps by reference with no copy, so later changes to them show in
        // every query.
        this.taggedRecords = taggedRecords;
        this.tagValueToTaggedRecords = tagValueToTaggedRecords;
        this.snToTaggedRecords = snToTaggedRecords;
        this.snParentToSn = snParentToSn;
    }

    @Override
    public Collection<TaggedRecord> lookup(final Tag tag, final String namedExactly)
    {
        // Builds a probe key that is equal by tag and value, so only the exact value string
        // matches.
        final TagValue tagValue = new TagValue(tag, namedExactly);
        return returnIfTagExists(tagValue, tagValueToTaggedRecords);
    }

    @Override
    public Collection<TaggedRecord> lookup(final Tag tag)
    {
        final Collection<TaggedRecord> results = Lists.newArrayList();
        final Set<TagFieldRecord> keySet = taggedRecords.keySet();
        // Every key is scanned because keys are whole field records, not tags; a record held under
        // two matching keys is appended twice.
        for (final TagFieldRecord tagFieldRecord : keySet)
        {
            if (tagFieldRecord.getTag().equals(tag))
            {
                results.addAll(taggedRecords.get(tagFieldRecord));
            }

        }
        return results;
    }

    private <T> Collection<T> returnIfTagExists(final Object key, final Multimap indexMap)
    {
        final Collection<T> collection = indexMap.get(key);
        // Falls back to an empty set if get returns null; the raw Multimap makes the cast
        // unchecked, so callers must pass a map whose values are T.
        return collection == null ? (Collection<T>) Collections.emptySet()
                : collection;
    }

    @Override
    public Collection<TaggedRecord> lookup(final StorageNode sn)
    {
        return returnIfTagExists(sn, snToTaggedRecords);
    }

    @Override
    public Collection<TaggedRecord> findTaggedRecords(final Predicate<TaggedRecord> predicate)
    {
        // A HashSet, so a record stored under several field-record keys is returned once.
        final Set<TaggedRecord> results = Sets.newHashSet();
        for (final Map.Entry<TagFieldRecord, TaggedRecord> entry : taggedRecords
                .entries())
        {
            final TaggedRecord value = entry.getValue();

            if (predicate.apply(value))
            {
                results.add(value);
            }
        }
        return results;
    }

    @Override
    public Collection<StorageNodeRecord> findChildStorageNodeRecords(
            final StorageNode parent)
    {
        final Collection<StorageNodeRecord> results = Lists.newArrayList();
        final Collection<Map.Entry<StorageNodeParent, StorageNode>> entries = snParentToSn
                .entries();
        for (final Map.Entry<StorageNodeParent, StorageNode> entry : entries)
        {
            final URI identifer = entry.getKey().getIdentifer();
            // A plain string-prefix test on paths, so parents at any depth under the given path
            // match; each matching entry adds its child, so a parent with three children adds
            // three records.
            if (identifer.getPath().startsWith(parent.getIdentifer().getPath()))
            {
                results.add(new StorageNodeRecord(entry.getValue()));
            }
        }
        return results;
    }

    @Override
    public Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(
            final StorageNode parent)
    {
        final Collection<StorageNodeRecord> results = Lists.newArrayList();
        // Uses parent itself as the key, so only nodes recorded under a key equal to it come back;
        // no match gives an empty list.
        final Collection<StorageNode> children = returnIfTagExists(parent,
                snParentToSn);
        for (final StorageNode storageNode : children)
        {
            results.add(new StorageNodeRecord(storageNode));
        }
        return results;
    }

    @Override
    public Collection<StorageNodeRecord> findStorageNodeRecords()
    {
        // keys() repeats a node once per tagged record, so a node with three records appears three
        // times, matching findStorageNodeRecordsLength.
        final Collection<StorageNodeRecord> results = Lists
                .newArrayListWithCapacity(snToTaggedRecords.keys().size());
        for (final StorageNode storageNode : snToTaggedRecords.keys())
        {
            results.add(new StorageNodeRecord(storageNode));
        }
        return results;
    }

    @Override
    public Collection<StorageNodeRecord> findStorageNodeRecords(final int start, final int length)
    {
        final Collection<StorageNodeRecord> results = Lists.newArrayListWithCapacity(length);
        // Needs 0 <= start and start + length <= key count: with 10 keys, start 8 and length 5
        // asks for subList(8, 13), which throws IndexOutOfBoundsException.
        for (final StorageNode storageNode : ImmutableList.copyOf(snToTaggedRecords.keys()).subList(start, start + length))
        {
            results.add(new StorageNodeRecord(storageNode));
        }
        return results;
    }

    @Override
    public Collection<Tag> allTags()
    {
        // ImmutableSet drops repeats, so a tag shared by several field records is listed once.
        return ImmutableSet.copyOf(Iterables.transform(taggedRecords.keySet(), TagFieldRecordFunctions.TAG));
    }

    @Override
    public long findStorageNodeRecordsLength()
    {
        // Counts entries, not distinct nodes, in line with the repeats in the listing methods.
        return snToTaggedRecords.size();
    }

    @Override
    public Collection<StorageNodeRecord> findStorageNodeRecords(final String lib, final String path)
    {
        Collection<StorageNodeRecord> results = Lists.newArrayListWithCapacity(snToTaggedRecords.keys().size());
        for (StorageNode storageNode : snToTaggedRecords.keys())
        {
            // Both strings must equal the node's library path and library-relative path exactly.
            if (storageNode.getLibraryPath().getPath().equals(lib) && storageNode.getLibraryRelativePath().getPath().equals(path))
            {
                results.add(new StorageNodeRecord(storageNode));
            }
        }
        return results;
    }

    @Override
    public Iterator<StorageNodeRecord> findStorageNodeRecords(int start)
    {
        final Collection<StorageNodeRecord> results = Lists.newArrayList();
        ImmutableList<StorageNode> copyOf = ImmutableList.copyOf(snToTaggedRecords.keys());
        // start equal to the key count gives an empty iterator; a larger start makes subList
        // throw.
        for (final StorageNode storageNode : copyOf.subList(start, copyOf.size()))
        {
            results.add(new StorageNodeRecord(storageNode));
        }
        return results.iterator();
    }
}
