/*
 * Finds the tagged elements of one tag across every storage node that shares a parent with any of
 * the given nodes. The given nodes are included when the index lists them as children of their
 * parent. Execution runs in three passes: collect the distinct parents, gather the index's
 * immediate children of each parent, then look up each child's records and turn those of the
 * wanted tag into elements via QueryUtils. The given nodes are copied at construction, so later
 * changes to the caller's collection do not affect the query.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeRecord;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tagged values of a tag in the storage nodes that share a parent with the given nodes, the
 * given nodes included.
 */
public class QueryForTaggedInSiblingStorageNodes<T extends Tagged> implements TagStoreQuery<T> {

    private final TaggedModel model;
    private final Collection<? extends StorageNode> potentialSiblings;
    private final Tag tag;

    private QueryForTaggedInSiblingStorageNodes(TaggedModel model, Collection<? extends StorageNode> potentialSiblings,
            Tag tag) {
        this.model = model;
        this.potentialSiblings = ImmutableList.copyOf(potentialSiblings);
        this.tag = tag;
    }

    public static <T extends Tagged> QueryForTaggedInSiblingStorageNodes<T> from(TaggedModel model,
            Collection<? extends StorageNode> potentialSiblings, Tag tag) {
        return new QueryForTaggedInSiblingStorageNodes<>(model, potentialSiblings, tag);
    }

    @Override
    public TagStoreQueryResults<T> execute(TagIndexContents tagStoreContents) {
        // Linked sets keep first-seen order and drop repeats, so two given nodes under one parent
        // query that parent once.
        Set<StorageNode> parents = new LinkedHashSet<>();
        for (StorageNode sn : potentialSiblings) {
            parents.add(sn.getParent());
        }
        Set<StorageNode> siblings = new LinkedHashSet<>();
        for (StorageNode parent : parents) {
            for (StorageNodeRecord record : tagStoreContents.findImmediateChildStorageNodeRecords(parent)) {
                siblings.add(record.getStorageNode());
            }
        }
        ImmutableSet.Builder<T> tagged = ImmutableSet.builder();
        for (StorageNode sibling : siblings) {
            for (TaggedRecord record : tagStoreContents.lookup(sibling)) {
                // Records match on their tag field's tag; with tag ARTIST, a sibling holding an
                // album name and two artists yields two artist elements.
                if (tag.equals(record.getTagFieldRecord().getTag())) {
                    tagged.add(QueryUtils.<T>createTaggedFromTagRecord(model, record));
                }
            }
        }
        // Equal elements found in different siblings appear once, since the builder is a set.
        return new TagStoreQueryResultsImpl<>(tagged.build());
    }
}
