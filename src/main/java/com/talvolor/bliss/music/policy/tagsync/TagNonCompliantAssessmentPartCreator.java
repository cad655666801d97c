package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultFunctions;
import com.talvolor.bliss.music.info.tagsource.impl.TagResults;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.base.OptionalFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.util.Collection;

/**
 * Builds a compliance assessment part for a tag from suggested values, choosing the factory method
 * by whether the tag is missing and by how many distinct values were suggested.
 */
public class TagNonCompliantAssessmentPartCreator {
	private Album album;
	private TagSyncComplianceAssessmentPartFactory factory;
	
	public TagNonCompliantAssessmentPartCreator(final Album album,
			final TagSyncComplianceAssessmentPartFactory factory) {
		this.album = album;
		this.factory = factory;
	}
	
	/**
	 * Create an assessment part for a non-compliant tag from the suggested values given.
	 * @param tag	The tag to improve.
	 * @param isMissing	Whether the tag is known to be missing.
	 * @param results	Results of what the tag might correctly be set to, 
	 * 	together with how confident the tag result sources are about these values.
	 * @param affectedNodes	The nodes affected by the problem, if they are known.
	 * @param automatable	Whether the tag can be set automatically when there is a single suggested value.
	 * @return the assessment part describing the problem and the suggestions
	 */
	@SuppressWarnings("unchecked")
	public <T> TagComplianceAssessmentPart createPart(final Tag tag, final boolean isMissing,
			final Iterable<TagResult<Optional<T>>> results,
			final Optional<Iterable<? extends StorageNode>> affectedNodes,
			final boolean automatable) {
		
		
		// With no results there is nothing to suggest, so only the no-information parts apply;
		// isMissing picks the missing or the unsynced variant.
		if (Iterables.isEmpty(results)) {
			/*
			 * No results, so nothing to suggest
			 */
			return isMissing ?
					factory.missingNoInformation(album, tag, affectedNodes)
					: factory.unsyncedNoInformation(album, tag, affectedNodes);
			
		}
		
		/*
		 * Group the results by their value.
		 */
		final ImmutableListMultimap<Optional<T>, TagResult<Optional<T>>> indexedByValue = 
				Multimaps.<Optional<T>, TagResult<Optional<T>>>index(results, TagResultFunctions.<Optional<T>>value());
		
		/*
		 * Keep the highest scoring result for each distinct value.
		 */
		Collection<TagResult<Optional<T>>> distinctValueResults = Maps.transformValues(
				indexedByValue.asMap(), 
				new Function<Collection<TagResult<Optional<T>>>, TagResult<Optional<T>>>() {

					@Override
					public TagResult<Optional<T>> apply(final Collection<TagResult<Optional<T>>> input) {
						// Ties on score are settled by the ordering's max, so which source's
						// result represents a value may depend on input order.
						return TagResults.ORDER_BY_SCORE.<TagResult<Optional<T>>>max(input);
					}
	
				}
			).values();
	
		
		
		
		// An absent suggestion counts as a distinct value of its own, so {"A", absent} gives two
		// distinct values and goes to the else branch.
		if (distinctValueResults.size() == 1) {
			/*
			 * Only one distinct value was suggested
			 */
			final TagResult<Optional<T>> result = distinctValueResults.iterator().next();
			// Agreeing sources collapse to one value, so the single suggestion keeps the caller's
			// automatable flag.
			if (result.getValue().isPresent()) {
				return isMissing ?
						factory.missingFoundInformation(album, tag, 
							ImmutableList.of(result.getValue().get().toString()), automatable, affectedNodes)
						: factory.unsyncedFoundInformation(album, tag, ImmutableList.of(result.getValue().get().toString()), "", automatable, affectedNodes)
						;
			} else {
				/*
				 * The only suggestion is that the tag be absent, so remove it
				 */
				return factory.unsyncedRemoveTag(album, tag, "", automatable, affectedNodes);
			}
		} else {
			/*
			 * Suggest other possibilities
			 */
			
			/**
			 * Absent values can't be offered as suggestions.
			 */
			final Predicate<TagResult<Optional<T>>> removeAbsentSuggestions = new Predicate<TagResult<Optional<T>>>() {

				@Override
				public boolean apply(final TagResult<Optional<T>> input) {
					return input.getValue().isPresent();
				}
				
			};
			
			
			// With two or more distinct values at most one can be absent, so at least one
			// suggestion survives the filter. copyOf freezes the lazy transform so the factory
			// gets a fixed, score-ordered list.
			final Iterable<String> suggestions = ImmutableList.copyOf((Iterables.transform(
								TagResults.ORDER_BY_SCORE.immutableSortedCopy(
											Iterables.filter(distinctValueResults, removeAbsentSuggestions)
								),
								Functions.compose(Functions.<Object>toStringFunction(), Functions.compose(OptionalFunctions.<T>get(), TagResultFunctions.<Optional<T>>value()))
								)
							)
					);
			
			
			// automatable is forced to false here because several candidates need the user to
			// choose one.
			return 
				isMissing ? 
						factory.missingFoundInformation(album, tag, suggestions, false, affectedNodes)
						: factory.unsyncedFoundInformation(album, tag, suggestions, 
								"", //Impossible to sync for real at all without user confirming what they want. 
								false, 
								affectedNodes);
		}
		
	}

	

	/**
	 * Creates the parts this class returns; the no-information methods are used only when there
	 * are no results at all.
	 */
	public interface TagSyncComplianceAssessmentPartFactory {
		TagComplianceAssessmentPart missingNoInformation(final Album album, 
				final Tag tag, final Optional<Iterable<? extends StorageNode>> affectedNodes);
		
		TagComplianceAssessmentPart missingFoundInformation(final Album album, 
				final Tag tag, final Iterable<String> suggestions, 
				final boolean automatable, 
				final Optional<Iterable<? extends StorageNode>> affectedNodes);
	
		TagComplianceAssessmentPart unsyncedNoInformation(final Album album,
				final Tag tag, final Optional<Iterable<? extends StorageNode>> affectedNodes);
	
		TagComplianceAssessmentPart unsyncedFoundInformation(final Album album,
				final Tag tag, 
				final Iterable<String> suggestions, 
				final String resultOnOverride,
				final boolean automatable, 
				final Optional<Iterable<? extends StorageNode>> affectedNodes);

		TagComplianceAssessmentPart unsyncedRemoveTag(final Album album,
				final Tag tag, String string, final boolean automatable, final Optional<Iterable<? extends StorageNode>> filesWithProblem);
	}







}
