/*
 * Builds and runs an immutable query over the tag index for records whose value equals a given
 * name under any of a set of tags. Each fluent method (in, tagged, withSiblingTags) returns a new
 * instance with one group of parameters replaced. create is the starting point and leaves every
 * parameter null. execute gathers the matching records and keeps only those whose storage node
 * passes the inherited node filter. When both sibling tags and a sibling value are set, a kept
 * record's node must also hold another record with that value under one of the sibling tags. The
 * model turns each surviving record into a Tagged object.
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
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class QueryForTagValue<T extends Tagged> extends LocatedStorageNodeQuery
        implements TagStoreQuery<T> {
    private static final Logger LOG = Logger.getLogger(QueryForTagValue.class);

    // tag search parameters
    private final Tag[] tags;
    /**
     * Exact tag value passed to every lookup in execute.
     */
    private final String namedExactly;
    private final TaggedModel model;

    // 'also' search parameters
    private final Tag[] siblingTags;
    /**
     * The sibling filter applies only when both this and siblingTags are non-null, as tested in
     * siblingsSpecified.
     */
    private final String siblingValue;

    /**
     * The node array goes to LocatedStorageNodeQuery, and the fluent methods read it back from the
     * inherited storageNodes field so that it carries over.
     */
    private QueryForTagValue(TaggedModel model, Tag[] tags, StorageNode[] storageNode,
            String namedExactly, String siblingValue, Tag[] siblingTags) {
        super(storageNode);
        this.model = model;
        this.tags = tags;
        this.namedExactly = namedExactly;
        this.siblingTags = siblingTags;
        this.siblingValue = siblingValue;
    }

    public QueryForTagValue<T> in(StorageNode... storageNode) {
        return new QueryForTagValue<>(model, tags, storageNode, namedExactly, siblingValue, siblingTags);
    }

    /**
     * Replaces the tag list and the exact value together. The name is passed to lookup unchanged,
     * even when it is null.
     */
    public QueryForTagValue<T> tagged(String name, Tag... tags) {
        return new QueryForTagValue<>(model, tags, storageNodes, name, siblingValue, siblingTags);
    }

    public QueryForTagValue<T> withSiblingTags(String siblingValue, Tag... siblingTags) {
        return new QueryForTagValue<>(model, tags, storageNodes, namedExactly, siblingValue, siblingTags);
    }

    /**
     * Every parameter starts null, so tagged must be called before execute, because execute
     * iterates tags without a null check.
     */
    public static <T extends Tagged> QueryForTagValue<T> create(TaggedModel model) {
        return new QueryForTagValue<>(model, null, null, null, null, null);
    }

    @Override
    public TagStoreQueryResults<T> execute(TagIndexContents tagStoreContents) {
        Set<T> toReturn = new HashSet<>();

        // lookup each tag with the specified exact tag value
        Collection<TaggedRecord> records = new HashSet<>();
        // Results for all tags are merged into one set, so a record returned for more than one tag
        // is handled once.
        for (Tag tag : tags) {
            records.addAll(tagStoreContents.lookup(tag, namedExactly));
        }

        // collect results
        if (LOG.isDebugEnabled()) {
            LOG.debug("Records for " + tags + "=" + namedExactly + ": " + records);
        }

        if (null != siblingTags && LOG.isDebugEnabled()) {
            LOG.debug("Will check there are any siblings: " + ImmutableList.copyOf(siblingTags) + " : " + siblingValue);
        }

        for (TaggedRecord taggedRecord : records) {
            TagFieldRecord tfr = taggedRecord.getTagFieldRecord();

            // check filter for tag field
            boolean storageNodeConstraintSatisfied = storageNodeConstraintSatisfied(tfr);
            // Both flags are computed before the combined test, so the sibling lookup runs for
            // every record, even one whose node already failed the filter.
            boolean siblingsExist = siblingsExist(tfr, tagStoreContents);

            if (!storageNodeConstraintSatisfied && LOG.isDebugEnabled()) {
                LOG.debug("!storageNodeConstraintSatisfied");
            }
            if (!siblingsExist && LOG.isDebugEnabled()) {
                LOG.debug("!siblingsExist : " + tfr);
            }

            // Example: with tags {A}, name "x" and nodes {n1}, a record at n2 is dropped. A record
            // at n1 is kept when no siblings are set. When siblings are set, it is kept only if n1
            // also has a record with siblingValue under one of the sibling tags.
            if (storageNodeConstraintSatisfied && siblingsExist) {
                // create a Tagged
                T createTaggedFromTagRecord = QueryUtils.createTaggedFromTagRecord(model, taggedRecord);
                // add to result set
                toReturn.add(createTaggedFromTagRecord);
            }
        }

        return new TagStoreQueryResultsImpl<>(toReturn);
    }

    private boolean siblingsExist(TagFieldRecord tfr, TagIndexContents tagStoreContents) {
        // Returns true at once when no sibling filter is configured, so ensureSiblingsExist only
        // runs when both siblingTags and siblingValue are non-null.
        return !siblingsSpecified() || ensureSiblingsExist(tfr, tagStoreContents);
    }

    private boolean ensureSiblingsExist(final TagFieldRecord tfr, final TagIndexContents tagStoreContents) {
        // Fetches every record indexed at the candidate's storage node. No record is excluded, so
        // any one that matches both the value and the tag satisfies the test.
        Collection<TaggedRecord> lookup = tagStoreContents.lookup(tfr.getStorageNode());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Tagged records in " + tfr.getStorageNode() + ": " + lookup);
        }

        // does any tag value pair at the storage node have the sibling value
        // under one of the sibling tags?
        boolean any = Iterables.any(lookup,
                new Predicate<TaggedRecord>() {
                    @Override
                    public boolean apply(TaggedRecord input) {
                        // The value comparison is an exact equals. Tag membership uses
                        // ArrayUtils.contains, which also compares with equals.
                        return input.getTagValue().equals(siblingValue) && ArrayUtils.contains(siblingTags, input.getTagFieldRecord().getTag());
                    }
                });
        return any;
    }

    private boolean siblingsSpecified() {
        return null != siblingTags && null != siblingValue;
    }

    /**
     * A null namedExactly accepts any value. Otherwise the record's value must equal it exactly.
     */
    private boolean namedExactlyConstraintSatisfied(TaggedRecord taggedRecord) {
        return null == namedExactly || taggedRecord.getTagValue().equals(namedExactly);
    }

    /**
     * Passes when the inherited isStorageNodeSpecified reports no node filter. Otherwise it defers
     * to storageNodeIs for the record's node.
     */
    private boolean storageNodeConstraintSatisfied(TagFieldRecord tfr) {
        return !isStorageNodeSpecified() || storageNodeIs(tfr.getStorageNode());
    }

}
