/*
 * Presents a collection of tag compliance parts that all concern one Tag as a single part for that
 * tag. The one-argument constructor derives the tag from the children's getTags() and demands
 * exactly one distinct tag. The two-argument constructor takes the tag as given. find, getTags and
 * getSummary all answer from that stored tag rather than from the children. Serialisation goes
 * through a proxy that writes the parts and the tag.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.talvolor.bliss.music.policy.AggregatedFacadeComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class AggregatedFacadeTagComplianceAssessmentPart extends AggregatedFacadeComplianceAssessmentPart<TagComplianceAssessmentPart>implements TagComplianceAssessmentPart, Serializable {

	/**
	 * The single tag every answer of this facade is based on.
	 */
	private final Tag tag;

	public AggregatedFacadeTagComplianceAssessmentPart(Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
		this(assessmentParts, workOutTag(assessmentParts));
	}

	public AggregatedFacadeTagComplianceAssessmentPart(Collection<? extends TagComplianceAssessmentPart> assessmentParts, final Tag tag) {
		super(assessmentParts);
		this.tag = tag;
	}

	/**
	 * Collects every child's tags into a set, so repeats collapse. Children tagged [A] and [A, A]
	 * give {A}; [A] and [B] give two tags and are rejected. An empty collection, or children with
	 * no tags at all, give an empty set and are rejected too.
	 */
	private static Tag workOutTag(Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
		ImmutableSet<Tag> allTagsInParts = ImmutableSet.copyOf(Iterables.concat(Iterables.transform(assessmentParts, new Function<TagComplianceAssessmentPart, Iterable<Tag>>() {
			@Override public Iterable<Tag> apply(TagComplianceAssessmentPart input) {
				return ImmutableList.copyOf(input.getTags());
			}
		})));
		if (allTagsInParts.size() > 1)
			throw new IllegalArgumentException(AggregatedFacadeTagComplianceAssessmentPart.class.getSimpleName() + " only represents one tag");
		if (allTagsInParts.size() < 1)
			throw new IllegalArgumentException(AggregatedFacadeTagComplianceAssessmentPart.class.getSimpleName() + " couldn't find a tag");
		return allTagsInParts.iterator().next();
	}

	/**
	 * The parts and the tag are written, and reading rebuilds the part with that same tag.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(getGroupedAssessmentParts(), tag);
	}

	/**
	 * readResolve calls the two-argument constructor, so a deserialised part keeps the written tag
	 * and workOutTag is not run again.
	 */
	protected static class AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy extends GroupedAssessmentPart.GroupedAssessmentSerialisationProxy<TagComplianceAssessmentPart> {
		private final Tag tag;

		public AggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(Collection<? extends TagComplianceAssessmentPart> parts, final Tag tag) {
			super(parts);
			this.tag = tag;
		}

		private Object readResolve() throws ObjectStreamException {
			return new AggregatedFacadeTagComplianceAssessmentPart(groupedAssessments, tag);
		}
	}

	@Override public MusicPolicyName getSource() {
		return TagSyncPolicyName.NAME;
	}

	/**
	 * On a match by equals it returns this facade itself, not its children; any other tag gives an
	 * empty set.
	 */
	@Override public Collection<TagComplianceAssessmentPart> find(Tag tag) {
		return this.tag.equals(tag) ? ImmutableSet.<TagComplianceAssessmentPart> of(this) : ImmutableSet.<TagComplianceAssessmentPart> of();
	}

	/**
	 * Underscores become spaces and each word is capitalised with the rest lowercased, so a tag
	 * whose toString is "ALBUM_ARTIST" reads "Album Artist".
	 */
	@Override public String getSummary() {
		return WordUtils.capitalizeFully(StringUtils.replace(tag.toString(), "_", " "));
	}

	/**
	 * A new one-element array is built on each call.
	 */
	@Override public Tag[] getTags() {
		return new Tag[] { tag };
	}

}
