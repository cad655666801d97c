/*
 * Collects the tag values in the tag index, either for one storage node or, when no node is set,
 * for every tagged record, and keeps only those passing IS_ENTITY_TAG. The two static factories
 * are the only way to build it, and all() passes null, which execute reads as the whole index.
 * Each record becomes a value through ImmutableTagStoreValue, and equal values collapse in the
 * sets.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.tagindex.model.ImmutableTagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValuePredicates;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;

/**
 * The values of the multi-directional tags (those of albums, artists, tracks, years and genres)
 * of one storage node, or of all of them.
 */
public class QueryForTagStoreValues implements TagStoreQuery<TagStoreValue> {

    private final StorageNode storageNode;

    private QueryForTagStoreValues(StorageNode storageNode) {
        this.storageNode = storageNode;
    }

    public static QueryForTagStoreValues forStorageNode(StorageNode storageNode) {
        return new QueryForTagStoreValues(storageNode);
    }

    public static QueryForTagStoreValues all() {
        // A null node marks the unrestricted query in execute.
        return new QueryForTagStoreValues(null);
    }

    @Override
    public TagStoreQueryResults<TagStoreValue> execute(TagIndexContents tagStoreContents) {
        // With no node, every record passes the always-true predicate; a given node is looked up
        // directly instead.
        Collection<TaggedRecord> records = null == storageNode
                ? tagStoreContents.findTaggedRecords(Predicates.<TaggedRecord>alwaysTrue())
                : tagStoreContents.lookup(storageNode);
        ImmutableSet.Builder<TagStoreValue> values = ImmutableSet.builder();
        for (TaggedRecord record : records) {
            values.add(ImmutableTagStoreValue.createTagStoreValue(record));
        }
        // Only values passing IS_ENTITY_TAG are returned; if none pass, the results are empty.
        return new TagStoreQueryResultsImpl<TagStoreValue>(
                ImmutableSet.copyOf(Iterables.filter(values.build(), TagStoreValuePredicates.IS_ENTITY_TAG)));
    }
}
