/*
 * Counts storage nodes. The unfiltered query returns the index's entry count directly. The
 * filtered one runs the filter query from start 0 with no length limit, counts its results and
 * caches the count per filter string.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class QueryForAllStorageNodesSize implements TagStoreQuery<Long>{
	
	/**
	 * Instances come only from create().
	 */
	private QueryForAllStorageNodesSize(){}
	
	public TagStoreQueryResults<Long> execute(TagIndexContents tagStoreContents) {
		return new TagStoreQueryResultsImpl<Long>(ImmutableList.of(tagStoreContents.findStorageNodeRecordsLength()));
	}
	
	public static class QueryForAllStorageNodesSizeWithFilter implements TagStoreQuery<Long>{

		/**
		 * Static and keyed only by the filter text, so it is shared across all instances and
		 * contents: a count computed against one index is returned for any other within ten
		 * minutes of being written, and at most 1000 filters are kept.
		 */
		private static final Cache<String, Long>sizeCache = CacheBuilder.newBuilder()
		       .maximumSize(1000)
		       .expireAfterWrite(10, TimeUnit.MINUTES)
		       .build();
		private final String filter;
		
		public QueryForAllStorageNodesSizeWithFilter(String filter) {
			this.filter = filter;
		}

		public TagStoreQueryResults<Long> execute(final TagIndexContents tagStoreContents) {
			try {
				return new TagStoreQueryResultsImpl<Long>(ImmutableList.of(sizeCache.get(filter, new Callable<Long>() {
					public Long call() {
						QueryForAllStorageNodesAndAnyTags.QueryForAllStorageNodesAndAnyTagsWithFilter eagerlyFetch =
								new QueryForAllStorageNodesAndAnyTags.QueryForAllStorageNodesAndAnyTagsWithFilter(
										Optional.<Iterable<StorageNode>> absent(), 0, Integer.MAX_VALUE, filter);
						TagStoreQueryResults<Map.Entry<StorageNode, Iterable<TagStoreValue>>> vals = 
							eagerlyFetch.execute(tagStoreContents);
						return (long) vals.size();
					}
				})));
			} catch (ExecutionException e) {
				// A failure inside call arrives wrapped in ExecutionException and is rethrown
				// unchecked.
				throw Throwables.propagate(e);
			}
		}
	}
	
	public static TagStoreQuery<Long> create(){
		return new QueryForAllStorageNodesSize();
	}

	public static TagStoreQuery<Long> withFilter(String filter) {
		return new QueryForAllStorageNodesSizeWithFilter(filter);
	}

}
