/*
 * Combines several tag compliance parts into one composite part. Its id joins the distinct child
 * ids with "+". Its tags are the distinct child tags, and a tag lookup gathers every child's
 * matches. The package-level static helpers flatten the children's affected storage nodes and leaf
 * storage-node parts, and AggregatedFacadeTagComplianceAssessmentPart reuses them. Serialisation
 * writes only the children through a proxy, whose readResolve builds a new grouped part from them.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.StorageNodeAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.collections.IterableFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class GroupedTagComplianceAssessmentPart extends GroupedAssessmentPart<TagComplianceAssessmentPart> implements TagComplianceAssessmentPart, Serializable {

    public GroupedTagComplianceAssessmentPart(final Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
        super(assessmentParts);
    }

    /**
     * Only the children are written, since every other value here is worked out from them.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new GroupedTagComplianceAssessmentPartSerialisationProxy(getGroupedAssessmentParts());
    }

    private static final class GroupedTagComplianceAssessmentPartSerialisationProxy extends GroupedAssessmentSerialisationProxy<TagComplianceAssessmentPart> {

        public GroupedTagComplianceAssessmentPartSerialisationProxy(final Collection<? extends TagComplianceAssessmentPart> parts) {
            super(parts);
        }

        private Object readResolve() throws ObjectStreamException {
            return new GroupedTagComplianceAssessmentPart(groupedAssessments);
        }
    }

    /**
     * The unchecked cast relies on every child being a TagComplianceAssessmentPart, which the
     * constructor's parameter type ensures.
     */
    @SuppressWarnings("unchecked")
    public Collection<? extends TagComplianceAssessmentPart> getNonCompliantChildren() {
        return (Collection<? extends TagComplianceAssessmentPart>) super.getUncompliantChildren();
    }

    @Override
    public MusicPolicyName getSource() {
        return TagSyncPolicyName.NAME;
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        // Repeated ids are dropped and first-seen order is kept. Children with ids a, b, a give
        // the id "a+b".
        return ComplianceAssessmentIdentification.valueOf(Joiner.on("+").join(ImmutableSet.copyOf(Iterables.transform(getGroupedAssessmentParts(), ComplianceAssessmentFunctions.ID))));
    }

    @Override
    public Collection<TagComplianceAssessmentPart> find(final Tag tag) {
        // Each child's matches are listed in child order, and duplicates are kept.
        return ImmutableList.copyOf(Iterables.<TagComplianceAssessmentPart>concat(Iterables.transform(getGroupedAssessmentParts(), new Function<TagComplianceAssessmentPart, Iterable<? extends TagComplianceAssessmentPart>>() {
            public Iterable<? extends TagComplianceAssessmentPart> apply(final TagComplianceAssessmentPart input) {
                return input.find(tag);
            }
        })));
    }

    @Override
    public Tag[] getTags() {
        // The set removes repeated tags while keeping first-seen order. Children tagged [A, B] and
        // [B, C] give [A, B, C].
        return Iterables.toArray(ImmutableSet.copyOf(Iterables.concat(Iterables.transform(getGroupedAssessmentParts(), new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
            public Iterable<Tag> apply(final TagComplianceAssessmentPart input) {
                return ImmutableList.copyOf(input.getTags());
            }
        }))), Tag.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getSummary() {
        // Non-compliant groups describe their failing children, and any other state uses the
        // inherited summary.
        if (getState().equals(ComplianceState.NONCOMPLIANT)) {
            return getUncompliantSummary();
        }
        return super.getSummary();
    }

    @Override
    public Optional<? extends Iterable<? extends StorageNode>> getAffectedStorageNodes() {
        return flattenGroupedAffectedStorageNodes(getGroupedAssessmentParts());
    }

    @Override
    public Collection<? extends StorageNodeAssessmentPart> getLeafStorageNodeAssessmentParts() {
        return findLeafStorageNodeAssessmentParts(getGroupedAssessmentParts());
    }

    /**
     * Goes down one level only. Deeper leaves are reached because each child answers with its own
     * leaf parts.
     */
    static Collection<StorageNodeAssessmentPart> findLeafStorageNodeAssessmentParts(final Collection<? extends TagComplianceAssessmentPart> childParts) {
        return ImmutableList.copyOf(Iterables.<StorageNodeAssessmentPart>concat(Iterables.transform(childParts, new Function<TagComplianceAssessmentPart, Iterable<? extends StorageNodeAssessmentPart>>() {
            public Iterable<? extends StorageNodeAssessmentPart> apply(final TagComplianceAssessmentPart input) {
                return input.getLeafStorageNodeAssessmentParts();
            }
        })));
    }

    /**
     * Starts absent and stays absent until some child reports nodes. From then on, each later
     * child's result is passed to IterableFunctions.append and applied to the accumulated nodes.
     * Optional.or only takes the child's value while nothing has been accumulated. If every child
     * is absent, the result is absent.
     */
    static <T> Optional<? extends Iterable<? extends StorageNode>> flattenGroupedAffectedStorageNodes(final Collection<? extends TagComplianceAssessmentPart> groupedAssessmentParts) {
        Optional<Iterable<? extends StorageNode>> toReturn = Optional.absent();
        for (TagComplianceAssessmentPart tagComplianceAssessmentPart : groupedAssessmentParts) {
            toReturn = toReturn.transform(IterableFunctions.append(tagComplianceAssessmentPart.getAffectedStorageNodes())).or(tagComplianceAssessmentPart.getAffectedStorageNodes());
        }
        return toReturn;
    }

}
