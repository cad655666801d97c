/*
 * Finds the storage nodes that hold any of a given set of tag and name pairs. For each Tagged
 * element it looks up the matching records in the tag index and merges them into one set. It then
 * returns the distinct storage nodes of those records, wrapped as query results.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class QueryForStorageNodesWithNamedTag implements
        TagStoreQuery<StorageNode> {
    private static final Logger LOG = Logger.getLogger(QueryForStorageNodesWithNamedTag.class);

    private final Tagged[] elements;

    public QueryForStorageNodesWithNamedTag(Tagged[] elements) {
        super();
        this.elements = elements;
    }

    /**
     * Static factory for fluent use that stores the varargs array as given. Calling it with no
     * arguments gives a query that returns no nodes, because the lookup loop never runs.
     */
    public static QueryForStorageNodesWithNamedTag containing(Tagged... elements) {
        return new QueryForStorageNodesWithNamedTag(elements);
    }

    @Override
    public TagStoreQueryResults<StorageNode> execute(TagIndexContents tagStoreContents) {
        Set<StorageNode> toReturn = new HashSet<>();

        // lookup each tag and value pair
        Collection<TaggedRecord> taggedRecords = new HashSet<>();
        for (Tagged tagged : elements) {
            Collection<TaggedRecord> lookup = tagStoreContents.lookup(tagged.getTag(), tagged.getName());
            taggedRecords.addAll(lookup);
        }

        // collect results
        for (TaggedRecord taggedRecord : taggedRecords) {
            // Several records at one node collapse to a single entry, because the result is a set.
            toReturn.add(taggedRecord.getTagFieldRecord().getStorageNode());
        }

        return new TagStoreQueryResultsImpl<>(toReturn);
    }

}
