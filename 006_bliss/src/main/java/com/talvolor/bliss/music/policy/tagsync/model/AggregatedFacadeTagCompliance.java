/*
 * Combines several TagCompliance assessments about one tag into a single TagCompliance, with the
 * combining of parts handled by the AggregatedFacadeCompliance superclass. The static factories
 * differ only in which function turns the parts' list of ResponseHolders into one, or, for
 * aggregatedFacadeCalculateTag, in working out the tag from the parts themselves. Storage-node
 * queries are delegated to GroupedTagCompliance helpers over the grouped parts. Serialization goes
 * through a proxy that adds the tag to the superclass proxy's state.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentSource;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.StorageNodeAssessmentPart;
import com.talvolor.bliss.music.policy.AggregatedFacadeCompliance;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import io.vavr.API;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggregatedFacadeTagCompliance extends AggregatedFacadeCompliance<TagCompliance> implements TagCompliance, Serializable {

	/**
	 * Reported by getTags and toString; the constructor takes it as given and does not check it
	 * against the parts' tags.
	 */
	private final Tag tag;

	/**
	 * rhCreator is handed to the superclass as the function that turns a list of response holders
	 * into one.
	 */
	public AggregatedFacadeTagCompliance(
			ComplianceAssessmentSource source,
			Collection<? extends TagCompliance> assessmentParts,
			Tag tag, Function<List<ResponseHolder>, ResponseHolder> rhCreator) {
		super(source, assessmentParts, rhCreator);
		this.tag = tag;
	}

	// Preserves each response individually
	public static AggregatedFacadeTagCompliance preserveResponseGranularity(
			ComplianceAssessmentSource source,
			Collection<? extends TagCompliance> assessmentParts,
			Tag tag) {
		return new AggregatedFacadeTagCompliance(source, assessmentParts, tag, AGGREGATED);
	}

	// Aggregates responses together into 1 new response
	public static AggregatedFacadeTagCompliance aggregatedFacade(
			ComplianceAssessmentSource source,
			Collection<? extends TagCompliance> assessmentParts,
			Tag tag) {
		return new AggregatedFacadeTagCompliance(source, assessmentParts, tag, AGGREGATED_FACADE);
	}

	public static AggregatedFacadeTagCompliance aggregatedFacadeCalculateTag(
			ComplianceAssessmentSource source,
			Collection<? extends TagCompliance> assessmentParts) {
		// Works only when the parts together carry exactly one distinct tag; see workOutTag.
		return aggregatedFacade(source, assessmentParts, workOutTag(assessmentParts));
	}

	// Lets a custom response holder creator be used
	public static AggregatedFacadeTagCompliance withRespHolderCreator(
			ComplianceAssessmentSource source,
			Collection<? extends TagCompliance> assessmentParts,
			Tag tag, Function<List<ResponseHolder>, ResponseHolder> respHolderCreator) {
		return new AggregatedFacadeTagCompliance(source, assessmentParts, tag, respHolderCreator);
	}

	private static Tag workOutTag(Collection<? extends TagCompliance> assessmentParts) {
		// Collects distinct tags over all parts; for example, parts tagged A and A give {A}, and
		// parts tagged A and B give {A, B}.
		Set<Tag> allTagsInParts = assessmentParts.stream().flatMap(p -> Stream.of(p.getTags())).collect(Collectors.toSet());
		// Two or more distinct tags are rejected, and so is an empty set, which results when there
		// are no parts or none of them carry tags.
		if (allTagsInParts.size() > 1) {
			throw new IllegalArgumentException(AggregatedFacadeTagCompliance.class.getSimpleName() + " only represents one tag");
		} else if (allTagsInParts.size() < 1) {
			throw new IllegalArgumentException(AggregatedFacadeTagCompliance.class.getSimpleName() + " couldn't find a tag");
		}
		return allTagsInParts.iterator().next();
	}

	/**
	 * Serialization writes the proxy, which records the tag alongside the superclass proxy's
	 * state.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(this);
	}

	protected static class AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy extends AggregatedFacadeComplianceAssessmentPartSerialisationProxy<TagCompliance> {
		private final Tag tag;

		public AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(AggregatedFacadeTagCompliance cap) {
			super(cap);
			this.tag = cap.tag;
		}

		/**
		 * source, groupedAssessments and rhCreator come from the superclass proxy, so the object
		 * read back uses the same response-holder creator as the one written.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new AggregatedFacadeTagCompliance(source, groupedAssessments, tag, rhCreator);
		}
	}

	@Override
	public Tag[] getTags() {
		// Returns a new one-element array on each call.
		return new Tag[]{tag};
	}

	@Override
	public Optional<? extends Iterable<? extends StorageNode>> getAffectedStorageNodes() {
		return GroupedTagCompliance.flattenGroupedAffectedStorageNodes(getGroupedAssessmentParts());
	}

	@Override
	public Collection<? extends StorageNodeAssessmentPart> getLeafStorageNodeAssessmentParts() {
		return GroupedTagCompliance.findLeafStorageNodeAssessmentParts(getGroupedAssessmentParts());
	}

	@Override
	public String toString() {
		Collection<? extends TagCompliance> groupedAssessmentParts = getGroupedAssessmentParts();

		// Maps each part's compliance state to the library-relative paths of its affected nodes;
		// parts with no affected nodes add no entries, and parts that share a state have their
		// paths merged under that key.
		ArrayListMultimap<ComplianceState, String> collect = groupedAssessmentParts
				.stream()
				.map(tc -> {
					Optional<? extends Iterable<? extends StorageNode>> optSns = tc.getAffectedStorageNodes();
					List<? extends StorageNode> sns = optSns.isPresent() ? ImmutableList.copyOf(optSns.get()) : ImmutableList.of();
					return API.Tuple(tc.getState(), sns);
				})
				.map(t2ComplianceStateStorageNodes ->
						t2ComplianceStateStorageNodes.map2(sns ->
								sns.stream()
										.map(StorageNode::getLibraryRelativePath)
										.map(File::getPath)
										.collect(Collectors.toList())))
				.collect(
						ArrayListMultimap::create,
						(acc, t2ComplianceStateStorageNodes) -> acc.putAll(t2ComplianceStateStorageNodes._1, t2ComplianceStateStorageNodes._2),
						Multimap::putAll);

		// Each source is listed once, as the policy class simple name and descriptor, in
		// first-seen order.
		List<String> sources = groupedAssessmentParts
				.stream()
				.map(Compliance::getSource)
				.map(s -> s.getPolicyName().getSimpleName() + "::" + s.getPolicyDescriptor())
				.distinct()
				.collect(Collectors.toList());

		// The result is the class name, state, tag, progress, comma-joined sources, then the
		// state-to-paths multimap in brackets.
		return getClass().getSimpleName() + " " + getState() + " " + tag + " (" + getProgress() + ") " + Joiner.on(",").join(sources) + " [" + collect + "]";
	}
}
