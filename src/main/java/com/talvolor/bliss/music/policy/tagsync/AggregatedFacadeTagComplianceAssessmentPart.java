/*
 * Presents a group of tag compliance parts that all concern one tag as a single part for that tag.
 * The tag is either given, or worked out from the children's tags and required to be exactly one.
 * Affected storage nodes and leaf storage-node parts come from static helpers in
 * GroupedTagComplianceAssessmentPart over the same children. Serialisation swaps the object for a
 * proxy holding the children and the tag, and reading the proxy builds the part again.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.StorageNodeAssessmentPart;
import com.talvolor.bliss.music.policy.AggregatedFacadeComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class AggregatedFacadeTagComplianceAssessmentPart extends AggregatedFacadeComplianceAssessmentPart<TagComplianceAssessmentPart> implements TagComplianceAssessmentPart, Serializable {

    /**
     * This tag alone drives find, getSummary and getTags, whatever tags the children report.
     */
    private final Tag tag;

    /**
     * Works out the tag from the children's tags and fails with IllegalArgumentException unless
     * they share exactly one distinct tag.
     */
    public AggregatedFacadeTagComplianceAssessmentPart(final Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
        this(assessmentParts, workOutTag(assessmentParts));
    }

    /**
     * The given tag is stored without being checked against the children's tags.
     */
    public AggregatedFacadeTagComplianceAssessmentPart(final Collection<? extends TagComplianceAssessmentPart> assessmentParts, final Tag tag) {
        super(assessmentParts);
        this.tag = tag;
    }

    /**
     * Gathers every child's tags into one set, so repeats collapse. Children tagged [A] and [A, A]
     * give {A} and return A. Children tagged [A] and [B] give two tags and throw.
     */
    private static Tag workOutTag(final Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
        final Iterable<Tag> concat = Iterables.concat(Iterables.transform(assessmentParts, new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
            public Iterable<Tag> apply(final TagComplianceAssessmentPart input) {
                return ImmutableList.copyOf(input.getTags());
            }
        }));
        final ImmutableSet<Tag> allTagsInParts = ImmutableSet.copyOf(concat);
        if (allTagsInParts.size() > 1) {
            throw new IllegalArgumentException(AggregatedFacadeTagComplianceAssessmentPart.class.getSimpleName() + " only represents one tag");
        }
        if (allTagsInParts.size() < 1) {
            throw new IllegalArgumentException(AggregatedFacadeTagComplianceAssessmentPart.class.getSimpleName() + " couldn't find a tag");
        }
        return allTagsInParts.iterator().next();

    }

    /**
     * The grouped parts and the tag are written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(getGroupedAssessmentParts(), tag);
    }

    protected static class AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy extends GroupedAssessmentPart.GroupedAssessmentSerialisationProxy<TagComplianceAssessmentPart> {
        /**
         * The value computed before the tag was added, so proxies stored without it still read.
         */
        private static final long serialVersionUID = 7220640280262614990L;

        private final Tag tag;

        public AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(final Collection<? extends TagComplianceAssessmentPart> parts, final Tag tag) {
            super(parts);
            this.tag = tag;
        }

        /**
         * The stored tag is used as it is, as the explicit-tag constructor does. A proxy stored
         * without one works the tag out from the parts again.
         */
        private Object readResolve() throws ObjectStreamException {
            return tag == null ? new AggregatedFacadeTagComplianceAssessmentPart(groupedAssessments)
                    : new AggregatedFacadeTagComplianceAssessmentPart(groupedAssessments, tag);
        }
    }

    @Override
    public MusicPolicyName getSource() {
        return TagSyncPolicyName.NAME;
    }

    @Override
    public Collection<TagComplianceAssessmentPart> find(final Tag tag) {
        // A matching tag returns this facade as the only match, never the children, so callers see
        // the group as one part.
        return this.tag.equals(tag) ? ImmutableSet.of(this) : ImmutableSet.of();
    }

    @Override
    public String getSummary() {
        // Underscores become spaces and each word is capitalised, so a tag string "ALBUM_ARTIST"
        // gives "Album Artist".
        return WordUtils.capitalizeFully(StringUtils.replace(tag.toString(), "_", " "));
    }

    @Override
    public Tag[] getTags() {
        // Always holds exactly one element.
        return new Tag[]{tag};
    }

    @Override
    public Optional<? extends Iterable<? extends StorageNode>> getAffectedStorageNodes() {
        // Uses the same flattening helper as the grouped part, so both report affected nodes the
        // same way.
        return GroupedTagComplianceAssessmentPart.flattenGroupedAffectedStorageNodes(getGroupedAssessmentParts());
    }

    @Override
    public Collection<? extends StorageNodeAssessmentPart> getLeafStorageNodeAssessmentParts() {
        return GroupedTagComplianceAssessmentPart.findLeafStorageNodeAssessmentParts(getGroupedAssessmentParts());
    }
}
