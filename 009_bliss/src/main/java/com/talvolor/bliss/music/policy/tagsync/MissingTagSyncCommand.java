/*
 * Checks an album for its required tags and turns the result into one compliance made of per-tag
 * parts. Each required configuration is first tested against the album's own data through a
 * per-tag lookup. Tags that pass become present parts. Tags that fail are gathered and sent to the
 * supplied tag source in a single request. Each tag the source answers for becomes a part wrapped
 * under that tag: a no-information part, one suggestion (automatable when the configuration asks
 * to autopopulate), or a short list of suggestions. All parts are then combined and passed through
 * ComplianceExecutions.free.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.collections.CachingLazyIterable;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MissingTagSyncCommand implements PolicyCommand {

	private static final Logger LOG = Logger
			.getLogger(MissingTagSyncCommand.class);

	/**
	 * Holds the tag and gives each subclass the same present-tag part, so a subclass only decides
	 * whether the album has the tag set.
	 */
	private abstract static class DefaultTagLookup implements TagLookup {

		private final Tag tag;

		public DefaultTagLookup(Tag tag) {
			this.tag = tag;
		}

		@Override
		public Tag getTag() {
			return tag;
		}


		@Override
		public ComplianceAssessmentPart tagIsSet(Album album) {
			return new PresentTagCompliancePart(getTag(), album);
		}

	}

	/**
	 * A local check for one tag: isSet tests the album's own data, and tagIsSet builds the part
	 * reported when that test passes.
	 */
	private static interface TagLookup {

		boolean isSet(Album album);

		ComplianceAssessmentPart tagIsSet(Album album);

		Tag getTag();
	}

	/**
	 * Only YEAR and GENRE have lookups here; a required tag of any other kind is logged and
	 * skipped in execute. YEAR counts as set when its collection is non-null and non-empty; GENRE
	 * must also contain no blank synonym.
	 */
	private static final Map<Tag, ? extends TagLookup> tagToLookup = ImmutableMap
			.of(CommonTags.YEAR, new DefaultTagLookup(CommonTags.YEAR) {

				@Override
				public boolean isSet(Album album) {
					Collection<String> actualYear = album.getYear();
					if (actualYear != null && !actualYear.isEmpty()) {
						return true;
					}

					return false;
				}

			}, CommonTags.GENRE,
					new DefaultTagLookup(CommonTags.GENRE) {

						@Override
						public boolean isSet(Album album) {
							Collection<String> actualGenre = album.getGenre();
							// A genre of ["Rock", "misc"] counts as unset, because "misc" matches
							// "Misc" when case is ignored.
							if (actualGenre != null
									&& !actualGenre.isEmpty()
									&& !isBlankSynonym(actualGenre)) {
								return true;
							}
							return false;
						}
					});


	/**
	 * Genre values that are treated as if the genre were unset.
	 */
	public static final String[] BLANK_SYNONYMS = new String[] { "other",
			"unknown", "general", "Miscellaneous", "Misc", "No Genre", "NONE" };

	/**
	 * Built once from the array and used for the case-insensitive matching in isBlankSynonym.
	 */
	static final List<String> BLANK_SYNONYMS_LIST = ImmutableList
			.copyOf(BLANK_SYNONYMS);

	/**
	 * True when any single genre value equals any synonym, ignoring case. For example, ["Jazz",
	 * "UNKNOWN"] gives true and ["Jazz"] gives false.
	 */
	private static boolean isBlankSynonym(final Collection<String> actualGenre) {
		return Iterables.any(actualGenre, new Predicate<String>() {

			@Override
			public boolean apply(final String currentGenre) {
				return Iterables.any(BLANK_SYNONYMS_LIST,
						new Predicate<String>() {

							@Override
							public boolean apply(String blankSynonym) {
								return blankSynonym
										.equalsIgnoreCase(currentGenre);
							}

						});
			}
		});
	}

	private final Supplier<TagSource> tagSourceSupplier;

	/**
	 * Holds only the configurations that pass the REQUIRED predicate. This is a lazy Guava view of
	 * the given iterable, so the filter is applied again on each iteration, both here and in
	 * createPart.
	 */
	private final Iterable<TagPolicyConfiguration> tagsToCheck;

	public MissingTagSyncCommand(Supplier<TagSource> tagSourceSupplier,
			Iterable<TagPolicyConfiguration> tagsToCheck) {
		this.tagSourceSupplier = tagSourceSupplier;
		this.tagsToCheck = Iterables.filter(tagsToCheck,
				TagPolicyConfigurationPredicates.REQUIRED);
	}

	@Override
	public ComplianceExecution execute(Album album, Activity activity) {

		List<ComplianceAssessmentPart> parts = Lists.newArrayList();
		// A set, so a configuration that is equal to another one is sent to the tag source only
		// once.
		Collection<TagPolicyConfiguration> tagsToLookup = Sets.newHashSet();

		// check everything locally that we can, pass anything we're not sure of
		// to the TagSource
		for (TagPolicyConfiguration tagConfig : this.tagsToCheck) {
			TagLookup lookup = tagToLookup.get(tagConfig.tag);
			if (lookup == null) {
				LOG.warn("No lookup for tag: " + tagConfig.tag);
				continue;
			}
			// Tags already set are reported compliant without asking the tag source; only the
			// others reach lookupMissingTags.
			if (lookup.isSet(album)) {
				parts.add(lookup.tagIsSet(album));
			} else {
				tagsToLookup.add(tagConfig);
			}
		}

		// Check all the tags we might have missing in a single call
		parts.addAll(lookupMissingTags(album, tagsToLookup));

		return free(new TagComplianceFromParts(album.getName(), parts));
	}

	/**
	 * When nothing is missing, returns an empty list without calling the supplier. Otherwise it
	 * asks the tag source once for all missing tags. Each map entry becomes a single-element
	 * aggregated part keyed by its tag, so a tag the source leaves out of the map gets no part.
	 */
	private Collection<ComplianceAssessmentPart> lookupMissingTags(Album album,
			Collection<TagPolicyConfiguration> missingTagPolicyConfigs) {
		if (missingTagPolicyConfigs.isEmpty()) {
			return Collections.emptyList();
		}

		List<ComplianceAssessmentPart> parts = Lists.newArrayList();
		Iterable<Tag> tagsToLookup = Iterables.transform(
				missingTagPolicyConfigs, TagPolicyConfigurationFunctions.TAG);
		Map<Tag, Iterable<TagResult>> expectedTagValues = this.tagSourceSupplier
				.get().getExpected(album,
						Iterables.toArray(tagsToLookup, Tag.class));
		for (Map.Entry<Tag, Iterable<TagResult>> tagEntry : expectedTagValues
				.entrySet()) {
			parts.add(new AggregatedFacadeTagComplianceAssessmentPart(
					ImmutableList.of(createPart(album, missingTagPolicyConfigs,
							tagEntry)),
					tagEntry.getKey()));

		}

		return parts;
	}

	/**
	 * The results are checked for emptiness, sized and then iterated below, so they are first
	 * wrapped with CachingLazyIterable. An empty result gives a no-information part.
	 */
	private TagComplianceAssessmentPart createPart(Album album,
			Collection<TagPolicyConfiguration> missingTagPolicyConfigs,
			Map.Entry<Tag, Iterable<TagResult>> tagEntry) {
		Iterable<TagResult> tagResults = CachingLazyIterable
				.createFromIterable(tagEntry.getValue());
		if (Iterables.isEmpty(tagResults)) {
			return new MissingTagNoInformationCompliancePart(tagEntry.getKey());
		}

		// find the configuration for this tag; the first one is used
		Iterable<TagPolicyConfiguration> tagPolicyConfigs = Iterables.filter(
				this.tagsToCheck, TagPolicyConfigurationPredicates.tagEquals(tagEntry.getKey()));
		if (Iterables.isEmpty(tagPolicyConfigs)) {
			throw new IllegalStateException(
					"Found a suggested tag value for " + tagEntry.getKey()
							+ " but found no configuration for it.");
		}
		if (Iterables.size(tagPolicyConfigs) > 1) {
			LOG.warn("Found multiple configurations ("
					+ missingTagPolicyConfigs + ") for " + tagEntry.getKey()
					+ ", will use first");
		}
		TagPolicyConfiguration firstConfigForTag = tagPolicyConfigs.iterator()
				.next();

		// With exactly one result, autopopulate chooses between an automatable part and a plain
		// part that holds that one value.
		if (Iterables.size(tagResults) == 1) {
			String value = Iterables.getOnlyElement(tagResults).getValue();
			return firstConfigForTag.autopopulate ?
					new AutomatableMissingTagCompliancePart(album, tagEntry.getKey(),	value, "") :
					new MissingTagCompliancePart(album, tagEntry.getKey(),
					ImmutableList.of(value), "");
		}
		// ok, more than one result

		// collect suggestions up to and including the first one with a high score
		Iterator<TagResult> resultIterator = tagResults.iterator();
		TagResult result = null;
		List<String> suggestions = Lists.newArrayList();
		do {
			result = resultIterator.next();
			suggestions.add(result.getValue());
		} while (result.getScore() < 0.95 && resultIterator.hasNext());

		return new MissingTagCompliancePart(album, tagEntry.getKey(),
				suggestions, "");
	}

	private static ComplianceExecution free(Compliance comp) {
		return ComplianceExecutions.free(comp);
	}

}
