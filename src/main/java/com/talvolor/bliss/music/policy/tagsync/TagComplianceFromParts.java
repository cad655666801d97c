/*
 * Builds a titled compliance result from tag compliance parts. The title-first constructors stamp
 * the current time. When given two or more parts, they merge the parts that share a name into one
 * GroupedTagComplianceAssessmentPart. Tag lookups ask each top-level part's own find and
 * concatenate the answers. Serialisation writes the timestamp, the stored parts and the title, and
 * readResolve rebuilds through the timestamp constructor.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.AbstractCompliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

public class TagComplianceFromParts extends ComplianceFromParts<TagComplianceAssessmentPart> implements TagCompliance, Serializable {

    private final String title;

    /**
     * Stores the parts exactly as given, with no grouping by name.
     */
    public TagComplianceFromParts(final long timestamp,
                                  final String title,
                                  final TagComplianceAssessmentPart... complianceAssessmentParts) {
        super(timestamp, complianceAssessmentParts);
        this.title = title;
    }

    public TagComplianceFromParts(String title, TagComplianceAssessmentPart... complianceAssessmentParts) {
        // With zero or one part there is nothing to merge, so grouping is skipped.
        this(System.currentTimeMillis(), title, complianceAssessmentParts.length < 2 ? complianceAssessmentParts : groupByName(complianceAssessmentParts));
    }

    /**
     * Groups parts by getName, keeping the first-seen name order. A name with one part keeps that
     * part, and a name with several parts gets a grouped part. Parts named a, b, a give
     * [grouped(a, a), b].
     */
    private static TagComplianceAssessmentPart[] groupByName(final TagComplianceAssessmentPart[] complianceAssessmentParts) {

        Iterable<TagComplianceAssessmentPart> transform = Iterables.transform(Multimaps.index(ImmutableList.copyOf(complianceAssessmentParts), new Function<TagComplianceAssessmentPart, String>() {
            public String apply(final TagComplianceAssessmentPart part) {
                return part.getName();
            }
        }).asMap().entrySet(), new Function<Map.Entry<String, Collection<TagComplianceAssessmentPart>>, TagComplianceAssessmentPart>() {
            public TagComplianceAssessmentPart apply(final Map.Entry<String, Collection<TagComplianceAssessmentPart>> entry) {
                return entry.getValue().size() == 1 ? entry.getValue().iterator().next() : new GroupedTagComplianceAssessmentPart(entry.getValue());
            }
        });
        return Iterables.toArray(transform, TagComplianceAssessmentPart.class);
    }

    public TagComplianceFromParts(String title, Collection<TagComplianceAssessmentPart> complianceAssessmentParts) {
        // The collection is turned into an array so it goes through the same grouping as the
        // varargs form.
        this(title, complianceAssessmentParts.toArray(new TagComplianceAssessmentPart[complianceAssessmentParts.size()]));
    }

    private Object writeReplace() throws ObjectStreamException {
        // The stored parts are already grouped. The proxy rebuilds through the timestamp
        // constructor, which keeps the original time and does not group the parts again.
        return new TagComplianceFromPartsSerialisationProxy(getTimestamp().getTime(), getParts(), title);
    }

    private static final class TagComplianceFromPartsSerialisationProxy extends AbstractCompliance.AbstractComplianceSerializationProxy {
        private final Collection<? extends TagComplianceAssessmentPart> parts;
        private final String title;

        public TagComplianceFromPartsSerialisationProxy(final long timestamp, final Collection<? extends TagComplianceAssessmentPart> parts, String title) {
            super(timestamp);
            this.title = title;
            this.parts = parts;
        }

        private Object readResolve() throws ObjectStreamException {
            // The created value comes from the superclass proxy and restores the original
            // timestamp.
            return new TagComplianceFromParts(created, title, parts.toArray(new TagComplianceAssessmentPart[parts.size()]));
        }
    }

    @Override
    public URI getThumbnail() {
        // No thumbnail is offered, so callers receive null.
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Collection<TagComplianceAssessmentPart> findAssessmentParts(Tag tag) {
        return findComplianceAssessmentPartForTag(tag, getParts());

    }

    private Collection<TagComplianceAssessmentPart> findComplianceAssessmentPartForTag(final Tag tag, Collection<? extends TagComplianceAssessmentPart> parts) {
        return ImmutableList.copyOf(Iterables.<TagComplianceAssessmentPart>concat(Iterables.transform(parts, new Function<TagComplianceAssessmentPart, Iterable<? extends TagComplianceAssessmentPart>>() {
            public Iterable<? extends TagComplianceAssessmentPart> apply(final TagComplianceAssessmentPart input) {
                return input.find(tag);
            }
        })));
    }

    @Override
    public Tag[] getTags() {
        // Unlike the grouped part, repeats are kept: two parts both tagged A give [A, A].
        return Iterables.toArray(Iterables.concat(Iterables.transform(getParts(), new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
            public Iterable<Tag> apply(TagComplianceAssessmentPart tagComplianceAssessmentPart) {
                return ImmutableList.copyOf(tagComplianceAssessmentPart.getTags());
            }
        })), Tag.class);
    }
}
