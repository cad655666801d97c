/*
 * Holds a timestamped, titled compliance result built from tag assessment parts, and answers
 * queries across those parts. The convenience constructors stamp the current time and merge parts
 * that share a name before handing them to the superclass. The timestamped constructor takes the
 * parts exactly as given. Serialisation writes a small proxy holding the time, parts and title,
 * and reading it back rebuilds through the timestamped constructor. Lookups by tag and the tag
 * listing both walk the stored parts in order and flatten what each part returns.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.AbstractCompliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.toArray;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Multimaps.index;

public class TagComplianceFromParts extends ComplianceFromParts<TagComplianceAssessmentPart> implements TagCompliance, Serializable {

    private final String title;

    /**
     * Uses the parts exactly as passed, with no grouping by name; the serialisation proxy relies
     * on this to restore a stored result unchanged.
     */
    public TagComplianceFromParts(long timestamp, String title, TagComplianceAssessmentPart... complianceAssessmentParts) {
        super(timestamp, complianceAssessmentParts);
        this.title = title;
    }

    public TagComplianceFromParts(String title, TagComplianceAssessmentPart... complianceAssessmentParts) {
        // Grouping is skipped for zero or one part, since there is nothing to merge; two or more
        // parts go through groupByName.
        this(System.currentTimeMillis(),
                title,
                complianceAssessmentParts.length < 2 ? complianceAssessmentParts : groupByName(complianceAssessmentParts));
    }

    // Parts sharing a name are merged into a single grouped part
    private static TagComplianceAssessmentPart[] groupByName(final TagComplianceAssessmentPart[] complianceAssessmentParts) {
        // Indexes the parts by getName into a Guava multimap, which keeps keys in order of first
        // appearance and rejects null parts or names, then maps each name's group to one part. For
        // parts named A, B, A the result is two parts: a grouped part holding both A parts, then
        // the B part.
        return toArray(
                transform(index(ImmutableList.copyOf(complianceAssessmentParts), new Function<TagComplianceAssessmentPart, String>() {
                    @Override
                    public String apply(final TagComplianceAssessmentPart part) {
                        return part.getName();
                    }
                }).asMap().entrySet(),
                        new Function<Map.Entry<String, Collection<TagComplianceAssessmentPart>>, TagComplianceAssessmentPart>() {
                            @Override
                            public TagComplianceAssessmentPart apply(final Map.Entry<String, Collection<TagComplianceAssessmentPart>> entry) {
                                // A lone part is kept as it is rather than wrapped, so grouping
                                // only changes names that repeat.
                                return entry.getValue().size() == 1 ? entry.getValue().iterator().next() :
                                        new GroupedTagComplianceAssessmentPart(entry.getValue());
                            }
                        }), TagComplianceAssessmentPart.class);
    }

    public TagComplianceFromParts(String title, Collection<ComplianceAssessmentPart> complianceAssessmentParts) {
        // Every element must be a TagComplianceAssessmentPart or the array store fails with
        // ArrayStoreException; the parts then take the grouping path.
        this(title, complianceAssessmentParts.toArray(new TagComplianceAssessmentPart[complianceAssessmentParts.size()]));
    }

    /**
     * Java serialisation writes the proxy in place of this object, carrying the timestamp as
     * milliseconds, the parts and the title.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new TagComplianceFromPartsSerialisationProxy(
                getTimestamp().getTime(),
                getParts(),
                title);
    }

    private static final class TagComplianceFromPartsSerialisationProxy extends
            AbstractCompliance.AbstractComplianceSerializationProxy {
        private final Collection<? extends TagComplianceAssessmentPart> parts;
        private final String title;

        public TagComplianceFromPartsSerialisationProxy(long timestamp, Collection<? extends TagComplianceAssessmentPart> parts, String title) {
            super(timestamp);
            this.title = title;
            this.parts = parts;
        }

        /**
         * Rebuilds through the timestamped constructor with the inherited created value, so the
         * original time is kept and the parts are not merged a second time.
         */
        private Object readResolve() throws ObjectStreamException {
            return new TagComplianceFromParts(
                    created,
                    title,
                    parts.toArray(new TagComplianceAssessmentPart[parts.size()])
            );
        }
    }

    public URI getThumbnail() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Collection<ComplianceAssessmentPart> findAssessmentParts(final Tag tag) {
        // Asks each stored part for its matches and joins them in part order into an immutable
        // list, which is empty when no part matches.
        return findComplianceAssessmentPartForTag(tag, getParts());
    }

    private Collection<ComplianceAssessmentPart> findComplianceAssessmentPartForTag(final Tag tag, Collection<? extends TagComplianceAssessmentPart> parts) {
        return ImmutableList.copyOf(concat(transform(parts, new Function<TagComplianceAssessmentPart, Iterable<? extends ComplianceAssessmentPart>>() {
            @Override
            public Iterable<? extends ComplianceAssessmentPart> apply(TagComplianceAssessmentPart input) {
                return input.find(tag);
            }
        })));
    }

    @Override
    public Tag[] getTags() {
        // Flattens each part's tags into one array in part order; a tag used by several parts
        // appears once per part, as no duplicates are removed.
        return toArray(
                concat(transform(
                        getParts(),
                        new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
                            @Override
                            public Iterable<Tag> apply(TagComplianceAssessmentPart tagComplianceAssessmentPart) {
                                return ImmutableList.copyOf(tagComplianceAssessmentPart.getTags());
                            }
                        })
                )
                , Tag.class);
    }
}
