/*
 * Answers tag-index reads from four multimaps handed in at construction and kept as given: field
 * records to tagged records, tag values to tagged records, storage nodes to tagged records, and
 * parents to child nodes. Lookups by exact value, by node and by immediate parent are single key
 * reads. Lookups by tag, predicate, path prefix or library path, and all paging, scan a whole map.
 * Node listing and paging walk the node map's keys(), where a node recurs once per tagged record,
 * which matches the count from findStorageNodeRecordsLength.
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

/**
 * A snapshot of the {@link TagIndexContents} at this point in time, backed by
 * in-memory multimaps.
 */
public final class InMemoryTagStoreSnapshot implements TagIndexContents {
	
	private final Multimap<TagFieldRecord, TaggedRecord> taggedRecords;
	private final Multimap<TagValue, TaggedRecord> tagValueToTaggedRecords;
	private final Multimap<StorageNode, TaggedRecord> snToTaggedRecords;
	private final Multimap<StorageNodeParent, StorageNode> snParentToSn;

	public InMemoryTagStoreSnapshot(Multimap<TagFieldRecord, TaggedRecord> taggedRecords,
			Multimap<TagValue, TaggedRecord> tagValueToTaggedRecords,
			Multimap<StorageNode, TaggedRecord> snToTaggedRecords, Multimap<StorageNodeParent, StorageNode> snParentToSn) {
		this.taggedRecords = taggedRecords;
		this.tagValueToTaggedRecords = tagValueToTaggedRecords;
		this.snToTaggedRecords = snToTaggedRecords;
		this.snParentToSn = snParentToSn;
	}

	public Collection<TaggedRecord> lookup(Tag tag, String namedExactly) {
		return returnIfTagExists(new TagValue(tag, namedExactly), tagValueToTaggedRecords);
	}

	/**
	 * Scans every field-record key, since the tag is only part of the key; records under several
	 * keys for the same tag all land in one list, with repeats kept.
	 */
	public Collection<TaggedRecord> lookup(Tag tag) {
		Collection<TaggedRecord> results = Lists.newArrayList(); 
		Set<TagFieldRecord> keySet = taggedRecords.keySet();
		
		for (TagFieldRecord tagFieldRecord : keySet) {
			if(tagFieldRecord.getTag().equals(tag)){
				results.addAll(taggedRecords.get(tagFieldRecord));							
			}
		}
		return results;
	}

	/**
	 * The raw Multimap lets one helper read the three differently typed maps; the unchecked cast
	 * means callers must choose T to match the map's value type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T>Collection<T> returnIfTagExists(Object key, Multimap indexMap){
		Collection<T> collection = indexMap.get(key);
		return collection == null ? Collections.<T>emptySet() : collection;
	}
	
	public Collection<TaggedRecord> lookup(StorageNode sn) {
		return returnIfTagExists(sn, snToTaggedRecords);
	}

	public Collection<TaggedRecord> findTaggedRecords(
			Predicate<TaggedRecord> predicate) {
		// A set, so a record stored under several field keys is returned once.
		Set<TaggedRecord> results = Sets.newHashSet(); 
		for (Map.Entry<TagFieldRecord, TaggedRecord> entry : taggedRecords.entries()) {
			TaggedRecord value = entry.getValue();
			if(predicate.apply(value)){
				results.add(value);
			}
		}
		return results;				
	}

	public Collection<StorageNodeRecord> findChildStorageNodeRecords(StorageNode parent) {
		Collection<StorageNodeRecord> results = Lists.newArrayList();
		Collection<Map.Entry<StorageNodeParent, StorageNode>> entries = snParentToSn.entries();
		String parentPath = parent.getIdentifer().getPath();
		// The trailing slash stops sibling names that share a prefix from matching: for parent
		// /music the prefix is /music/, so /music/a matches and /music2 does not.
		String parentPrefix = parentPath.endsWith("/") ? parentPath : parentPath + "/";
		for (Map.Entry<StorageNodeParent, StorageNode> entry : entries) {
			// The test is on the entry's parent key and the child value is what gets returned, so
			// this yields children of the parent and of every folder below it.
			URI identifer = entry.getKey().getIdentifer();
			String childPath = identifer.getPath();
			if(childPath.equals(parentPath) || childPath.startsWith(parentPrefix)){
				results.add(new StorageNodeRecord(entry.getValue()));
			}
		}
		return results;
	}

	public Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(StorageNode parent) {
		Collection<StorageNodeRecord> results = Lists.newArrayList();
		Collection<StorageNode> returnIfTagExists = returnIfTagExists(parent, snParentToSn);
		for (StorageNode storageNode : returnIfTagExists) {
			results.add(new StorageNodeRecord(storageNode));
		}
		return results;
	}

	public Collection<StorageNodeRecord> findStorageNodeRecords() {
		Collection<StorageNodeRecord> results = Lists.newArrayListWithCapacity(snToTaggedRecords.keys().size());
		for (StorageNode storageNode : snToTaggedRecords.keys()) {
			results.add(new StorageNodeRecord(storageNode));
		}
		return results;
	}

	public Collection<StorageNodeRecord> findStorageNodeRecords(int start,
			int length) {	
		// subList needs 0 <= start and start + length <= the entry count: with 10 entries, start 8
		// and length 5 throws IndexOutOfBoundsException.
		Collection<StorageNodeRecord> results = Lists.newArrayListWithCapacity(length);
		for (StorageNode storageNode : ImmutableList.copyOf(snToTaggedRecords.keys()).subList(start, start + length)) {
			results.add(new StorageNodeRecord(storageNode));
		}
		return results;
	}

	public Collection<Tag> allTags() {
		// Copying into an ImmutableSet leaves each tag once, even when several field records share
		// it.
		return ImmutableSet.copyOf(Iterables.transform(taggedRecords.keySet(), TagFieldRecordFunctions.TAG));
		
	}

	public long findStorageNodeRecordsLength() {
		return snToTaggedRecords.size();
	}	
	
	public Collection<StorageNodeRecord> findStorageNodeRecords(String lib, String path) {
		Collection<StorageNodeRecord> results = Lists.newArrayListWithCapacity(snToTaggedRecords.keys().size());
		// Walks keySet rather than keys, so each node is tested once; both the library path and
		// the relative path must match exactly.
		for (StorageNode storageNode : snToTaggedRecords.keySet()) {
			if(storageNode.getLibraryPath().getPath().equals(lib) && storageNode.getLibraryRelativePath().getPath().equals(path)){
				results.add(new StorageNodeRecord(storageNode));
			}
		}
		return results;
	}

	public Iterator<StorageNodeRecord> findStorageNodeRecords(int start) {
		Collection<StorageNodeRecord> results = Lists.newArrayList();
		// Copies all keys eagerly; a start equal to the count yields an empty iterator, and a
		// larger start throws.
		ImmutableList<StorageNode> copyOf = ImmutableList.copyOf(snToTaggedRecords.keys());
		for (StorageNode storageNode : copyOf.subList(start, copyOf.size())) {
			results.add(new StorageNodeRecord(storageNode));
		}
		return results.iterator();	}
}
