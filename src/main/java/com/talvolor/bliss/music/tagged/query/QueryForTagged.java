/*
 * Immutable, fluent query that returns Tagged objects for index records, optionally narrowed by
 * storage nodes and by tags. execute chooses one of three lookup paths. When nodes are set, it
 * scans each node's records and keeps those whose tag is listed, or all of them if no tags are
 * given. When only tags are set, it looks up each tag. With neither, it takes every record in the
 * index. Records are deduplicated in an ImmutableSet builder before the model converts each one.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TagFieldRecord;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

public class QueryForTagged<T extends Tagged> extends
        LocatedStorageNodeQuery implements TagStoreQuery<T> {

    private final Tag[] tags;

    private final TaggedModel model;

    private QueryForTagged(TaggedModel model, Tag[] tags, StorageNode[] storageNode) {
        super(storageNode);
        this.model = model;
        this.tags = tags;
    }

    /**
     * Convenience overload that copies any Iterable into an array and reuses the varargs version.
     */
    public QueryForTagged<T> in(Iterable<? extends StorageNode> storageNode) {
        return in(Iterables.toArray(storageNode, StorageNode.class));
    }

    public QueryForTagged<T> in(StorageNode... storageNode) {
        return new QueryForTagged<T>(model, tags, storageNode);
    }

    public QueryForTagged<T> tagged(Tag... tags) {
        return new QueryForTagged<T>(model, tags, storageNodes);
    }

    public static <T extends Tagged> QueryForTagged<T> create(TaggedModel model) {
        return new QueryForTagged<>(model, null, null);
    }

    @Override
    public TagStoreQueryResults<T> execute(TagIndexContents tagStoreContents) {
        ImmutableSet.Builder<TaggedRecord> tagged = ImmutableSet.builder();
        // A null or empty node array means no node filter. A null or empty tags array likewise
        // means no tag filter in the checks below.
        if (storageNodes != null && storageNodes.length > 0) {
            // filter by storage nodes
            for (StorageNode sn : storageNodes) {
                Collection<TaggedRecord> allForSn = tagStoreContents.lookup(sn);
                for (TaggedRecord taggedRecord : allForSn) {
                    // filter resource types:
                    if (null == tags || tags.length == 0
                            || ArrayUtils.contains(tags, taggedRecord.getTagFieldRecord().getTag())) {
                        tagged.add(taggedRecord);
                    }
                }
            }
        } else {
            // filter by tags
            if (tags != null && tags.length > 0) {
                for (Tag tag : tags) {
                    tagged.addAll(tagStoreContents.lookup(tag));
                }
            } else {
                // With no nodes and no tags every record matches, so the whole index is converted.
                tagged.addAll(tagStoreContents.findTaggedRecords(Predicates.<TaggedRecord> alwaysTrue()));
            }
        }

        // ImmutableSet.Builder ignores duplicates and keeps first-insertion order, so two records
        // that convert to equal Tagged values produce one result.
        ImmutableSet.Builder<T> toReturn = ImmutableSet.builder();
        for (TaggedRecord taggedRecord : tagged.build()) {
            // create the appropriate Tagged
            T createTaggedFromTagRecord = QueryUtils.createTaggedFromTagRecord(model, taggedRecord);
            toReturn.add(createTaggedFromTagRecord);
        }

        return new TagStoreQueryResultsImpl<>(toReturn.build());
    }

    private boolean storageNodeConstraintSatisfied(TagFieldRecord tfr) {
        return !isStorageNodeSpecified() || storageNodeIs(tfr.getStorageNode());
    }

}
