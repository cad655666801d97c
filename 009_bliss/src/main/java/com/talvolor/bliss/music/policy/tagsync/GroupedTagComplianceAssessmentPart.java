/*
 * Combines tag compliance parts, possibly for different tags, into one part and answers from all
 * of its children. getId joins the children's distinct ids, while find and getTags concatenate the
 * children's answers. Serialisation writes a proxy holding the parts, and reading rebuilds the
 * group from them through the public constructor.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class GroupedTagComplianceAssessmentPart extends GroupedAssessmentPart<TagComplianceAssessmentPart>implements TagComplianceAssessmentPart, Serializable {

	public GroupedTagComplianceAssessmentPart(Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
		super(assessmentParts);
	}

	private Object writeReplace() throws ObjectStreamException {
		return new GroupedTagComplianceAssessmentPartSerialisationProxy(getGroupedAssessmentParts());
	}

	private static final class GroupedTagComplianceAssessmentPartSerialisationProxy extends GroupedAssessmentSerialisationProxy<TagComplianceAssessmentPart> {
		public GroupedTagComplianceAssessmentPartSerialisationProxy(Collection<? extends TagComplianceAssessmentPart> parts) {
			super(parts);
		}

		private Object readResolve() throws ObjectStreamException {
			return new GroupedTagComplianceAssessmentPart(groupedAssessments);
		}
	}

	@Override public MusicPolicyName getSource() {
		return TagSyncPolicyName.NAME;
	}

	/**
	 * Child ids are deduplicated in first-seen order before joining, so children with ids x, y and
	 * x give "x+y".
	 */
	@Override public ComplianceAssessmentIdentification getId() {
		return ComplianceAssessmentIdentification.valueOf(Joiner.on("+").join(ImmutableSet.copyOf(Iterables.transform(getGroupedAssessmentParts(), ComplianceAssessmentFunctions.ID))));
	}

	/**
	 * Each child's find results are appended in child order; nothing is deduplicated, and an empty
	 * list means no child matched.
	 */
	@Override public Collection<TagComplianceAssessmentPart> find(final Tag tag) {
		return ImmutableList.copyOf(Iterables.concat(Iterables.transform(getGroupedAssessmentParts(), new Function<TagComplianceAssessmentPart, Iterable<? extends TagComplianceAssessmentPart>>() {
			@Override public Iterable<? extends TagComplianceAssessmentPart> apply(TagComplianceAssessmentPart input) {
				return input.find(tag);
			}
		})));
	}

	/**
	 * Tags are concatenated in child order with repeats kept; for example, children tagged [A] and
	 * [A, B] give A, A, B.
	 */
	@Override public Tag[] getTags() {
		return Iterables.toArray(Iterables.concat(Iterables.transform(getGroupedAssessmentParts(), new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
			@Override public Iterable<Tag> apply(TagComplianceAssessmentPart input) {
				return ImmutableList.copyOf(input.getTags());
			}
		})), Tag.class);
	}

	/**
	 * The uncompliant summary is used only when getState() equals NONCOMPLIANT; any other state
	 * uses the inherited summary.
	 */
	@Override public String getSummary() {
		if (getState().equals(ComplianceState.NONCOMPLIANT)) {
			return getUncompliantSummary();
		} else
			return super.getSummary();
	}
}
