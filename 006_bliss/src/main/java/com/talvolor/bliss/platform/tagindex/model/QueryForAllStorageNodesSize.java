/*
 * Queries that report a storage-node count as a single Long result. The plain query reads the
 * index's stored length. The filtered query counts the rows of a filtered node-and-tags query and
 * caches the count. Instances come only from the create and withFilter factories.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class QueryForAllStorageNodesSize implements TagStoreQuery<Long>
{

    private QueryForAllStorageNodesSize()
    {
    }

    @Override
    public TagStoreQueryResults<Long> execute(final TagIndexContents tagStoreContents)
    {
        return new TagStoreQueryResultsImpl<Long>(ImmutableList.of(tagStoreContents.findStorageNodeRecordsLength()));
    }

    public static class QueryForAllStorageNodesSizeWithFilter implements TagStoreQuery<Long>
    {
        /**
         * Static, so one cache serves every instance: a count is keyed by filter text alone and
         * kept for up to ten minutes after writing, for at most 1000 filters, even if a different
         * index is passed in meanwhile.
         */
        private final static Cache<String, Long> sizeCache = CacheBuilder
                .newBuilder().maximumSize(1000).expireAfterWrite(10, TimeUnit.MINUTES)
                .build();

        final String filter;

        public QueryForAllStorageNodesSizeWithFilter(String filter)
        {
            this.filter = filter;
        }

        /** This is expensive so use sparingly. */
        @Override
        public TagStoreQueryResults<Long> execute(final TagIndexContents tagStoreContents)
        {
            try
            {
                return new TagStoreQueryResultsImpl<Long>(ImmutableList.of(sizeCache.get(filter, new Callable<Long>()
                {
                    @Override
                    public Long call()
                    {
                        // Asks for rows 0 to Integer.MAX_VALUE, so every matching row is built
                        // just to be counted.
                        final QueryForAllStorageNodesAndAnyTags.QueryForAllStorageNodesAndAnyTagsWithFilter eagerlyFetch = new QueryForAllStorageNodesAndAnyTags.QueryForAllStorageNodesAndAnyTagsWithFilter(0, Integer.MAX_VALUE, filter);
                        TagStoreQueryResults<Map.Entry<StorageNode, Iterable<TagStoreValue>>> vals = eagerlyFetch.execute(tagStoreContents);
                        return (long) vals.size();
                    }
                })));
            } catch (ExecutionException e)
            {
                // Cache.get wraps loader failures in the checked ExecutionException; propagate
                // rethrows it wrapped in a RuntimeException.
                throw Throwables.propagate(e);
            }
        }

    }

    public static TagStoreQuery<Long> create()
    {
        return new QueryForAllStorageNodesSize();
    }

    public static TagStoreQuery<Long> withFilter(String filter)
    {
        return new QueryForAllStorageNodesSizeWithFilter(filter);
    }
}
