/*
 * Pairs storage nodes with all their tag values. The base query takes its nodes from the explicit
 * list when one is given, and otherwise from a start/length page of the index. It looks up each
 * node's tagged records and puts node and values into a map sorted folder-then-file, so output
 * order does not depend on source order. The filter subclass instead walks every node from the
 * first, keeps nodes with any tag value containing the filter text ignoring case, skips the first
 * start matches and stops after length.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.talvolor.google.collections.StringPredicates;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Returns all StorageNodes and TagStoreValues.
 */
public class QueryForAllStorageNodesAndAnyTags implements TagStoreQuery<Map.Entry<StorageNode, Iterable<TagStoreValue>>> {
	
	protected final int start;
	protected final int length;
	/**
	 * When present, the base query uses exactly these nodes and ignores start and length; the
	 * filter subclass still applies start and length to them.
	 */
	protected final Optional<Iterable<StorageNode>> sns;
	
	public QueryForAllStorageNodesAndAnyTags(Optional<Iterable<StorageNode>> sns, int start, int length) {
		this.sns = sns;
		this.start = start;
		this.length = length;
	}

	public TagStoreQueryResults<Map.Entry<StorageNode, Iterable<TagStoreValue>>> execute(TagIndexContents tagStoreContents){

		Collection<StorageNodeRecord> snRecords = findStorageNodeRecords(tagStoreContents);
		
		// ImmutableSortedMap's build rejects two keys the comparator ranks equal, so the node
		// source must not hold the same node twice.
		ImmutableMap.Builder<StorageNode, Iterable<TagStoreValue>> o = ImmutableSortedMap.orderedBy(StorageNodes.ORDER_BY_FOLDER_THEN_FILE);
				
		for (StorageNodeRecord storageNodeRecord : snRecords) {
			StorageNode sn = storageNodeRecord.getStorageNode();
			Collection<TaggedRecord> lookup = tagStoreContents.lookup(sn);
			o.put(sn, TagStoreValues.ofTaggedRecords(lookup));
		}
		
		return new TagStoreQueryResultsImpl<Map.Entry<StorageNode, Iterable<TagStoreValue>>>(o.build().entrySet());
	}

	protected Collection<StorageNodeRecord> findStorageNodeRecords(
			TagIndexContents tagStoreContents) {
		
		Collection<StorageNodeRecord> snRecords = null; 
		if(sns.isPresent()){
			snRecords = ImmutableList.copyOf(Iterables.transform(sns.get(), StorageNodeRecordFunctions.FROM_STORAGE_NODE));
		}else{		
			snRecords = tagStoreContents.findStorageNodeRecords(start, length);
		}
		return snRecords;
	}

	/**
	 * TODO: this is very inefficient as it has to iterate through all of the data returning everything for each iteration.
	 */
	public static class QueryForAllStorageNodesAndAnyTagsWithFilter extends QueryForAllStorageNodesAndAnyTags {
		
		private final String filter;

		public QueryForAllStorageNodesAndAnyTagsWithFilter(Optional<Iterable<StorageNode>> sns, int start, int length, String filter) {
			super(sns, start, length);
			this.filter = filter;
 		}

		@Override
		public TagStoreQueryResults<Map.Entry<StorageNode, Iterable<TagStoreValue>>> execute(TagIndexContents tagStoreContents){
			Iterator<StorageNodeRecord> snRecords = null;
			if(sns.isPresent()){
				snRecords = ImmutableList.copyOf(Iterables.transform(sns.get(), StorageNodeRecordFunctions.FROM_STORAGE_NODE)).iterator();
			}else{
				snRecords = tagStoreContents.findStorageNodeRecords(0);
			}
			ImmutableMap.Builder<StorageNode, Iterable<TagStoreValue>> o = ImmutableSortedMap.orderedBy(StorageNodes.ORDER_BY_FOLDER_THEN_FILE);
			int cursor = 0;
			int populated = 0;
			// skip the first 'start' matches, then collect up to 'length' matches
			while (populated < length && snRecords.hasNext()) {
				StorageNodeRecord storageNodeRecord = snRecords.next();
				StorageNode sn = storageNodeRecord.getStorageNode();
				Collection<TaggedRecord> lookup = tagStoreContents.lookup(sn);
				// Order matters here: cursor counts only matches, and the post-increment compares
				// the old value. With start 2 and length 3, matches one and two see cursor 0 and 1
				// and are skipped, and matches three to five are taken. The loop then stops once
				// populated hits 3, without reading further nodes.
				if(containsTagValue(lookup, filter) && cursor++ >= start){
					o.put(sn, TagStoreValues.ofTaggedRecords(lookup));
					populated++;
				}
			}
			
			return new TagStoreQueryResultsImpl<Map.Entry<StorageNode, Iterable<TagStoreValue>>>(o.build().entrySet());
		}

		private boolean containsTagValue(Collection<TaggedRecord> lookup,
				String string) {
			// True when any tagged record's value contains the filter text ignoring case; a node
			// with no records never matches.
			return Iterables.any(lookup, Predicates.compose(StringPredicates.containsIgnoreCase(string), TaggedRecordFunctions.TAG_VALUE));
		}
	}
	
	public static QueryForAllStorageNodesAndAnyTags create(){
		return new QueryForAllStorageNodesAndAnyTags(Optional.<Iterable<StorageNode>>absent(), 0, Integer.MAX_VALUE);
	}
	
	public static QueryForAllStorageNodesAndAnyTags page(int start, int length){
		return new QueryForAllStorageNodesAndAnyTags(Optional.<Iterable<StorageNode>>absent(), start, length);
	}
	
	public static QueryForAllStorageNodesAndAnyTags page(int start, int length, String query){
		return new QueryForAllStorageNodesAndAnyTagsWithFilter(Optional.<Iterable<StorageNode>>absent(), start, length, query);
	}
	
	/**
	 * Ignores this query's own fields and returns an unfiltered query over the given nodes.
	 */
	public QueryForAllStorageNodesAndAnyTags storageNodes(Iterable<StorageNode> sns){
		return new QueryForAllStorageNodesAndAnyTags(Optional.of(sns), 0, Integer.MAX_VALUE);
	}


}
