/*
 * Checks an album's genres against a fixed list of allowed genres and builds one compliance part
 * per genre that is not on the list, with an allowed replacement where one can be found. A
 * replacement is first sought in a genre tree: the closest-named node and then its ancestors, up
 * to the first allowed one. If that fails and the name has five or more characters, any tree node
 * whose name occurs inside the genre is tried. As a last resort, the tag source's expected genres
 * are mapped the same way. All parts are aggregated under the genre tag. asTagSourceSupplier wraps
 * the tag source so that genre queries yield allowed genres.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultFunctions;
import com.talvolor.bliss.music.info.tagsource.impl.TagResults;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.AggregatedFacadeTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.talvolor.util.OptionFunctions;
import com.talvolor.util.OptionPredicates;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AllowableGenresCommand implements TextualPolicyCommand{
	private static final Logger LOG = Logger.getLogger(AllowableGenresCommand.class);

	/**
	 * The array is kept as given and copied into a fresh ImmutableList on each use.
	 */
	private final String[] allowableGenres;
	private final Supplier<GenreTree> genreTreeSupplier;
	private final Supplier<TagSource> tagSource;

	public AllowableGenresCommand(final String[] genres, final TagSource supplier){
		this(genres, Suppliers.ofInstance(supplier));
	}
	public AllowableGenresCommand(final String[] genres, final Supplier<TagSource> supplier){
		// The genre tree is loaded once, during construction, and the same instance is then served
		// by the supplier.
		this(genres, supplier,Suppliers.ofInstance(loadGenreTree()));
	}

	public AllowableGenresCommand(final String[] genres, final Supplier<TagSource> tagLookup, final Supplier<GenreTree> genreTreeProvider){
		allowableGenres = genres;
		genreTreeSupplier = genreTreeProvider;
		tagSource = tagLookup;
	}

	public ComplianceExecution execute(final Album album, final Activity activity) {
		final Collection<String> genres = album.getGenre();
		// Collections2.filter and transform return lazy views. The mapping below runs when the
		// parts are iterated, which happens in the ImmutableList.copyOf call further down.
		Collection<String> disallowedGenres = Collections2.filter(genres, Predicates.not(inAllowableGenres()));

		Collection<? extends TagComplianceAssessmentPart> complianceAssessmentParts =
				Collections2.transform(disallowedGenres, new Function<String, TagComplianceAssessmentPart>() {
					@Override
					public TagComplianceAssessmentPart apply(final String disallowedGenre) {
						// The fallback passed to getOrElse is built before getOrElse runs, so the
						// tag source is queried even when the tree finds an allowed match.
						return asFunction(album)
								.apply(disallowedGenre)
								.map(new Option.Function<String, TagComplianceAssessmentPart>() {
									@Override
									public TagComplianceAssessmentPart run(final String contained) {
										return new GenreIsDisallowedPart(
											album, 
											disallowedGenre, 
											contained,
											ImmutableList.copyOf(allowableGenres)
										);
									}
								}).getOrElse(attemptLookupGenre(disallowedGenre));
					}
					
					// Builds one candidate part per tag-source suggestion. getOrElse receives a
					// part with no replacement to use when there are no candidates.
					private TagComplianceAssessmentPart attemptLookupGenre(final String currentDisallowedGenre){
						final Iterable<TagComplianceAssessmentPart> possibles = Iterables.transform(
								getExpectedGenreFromTagSource(album), new Function<TagResult, TagComplianceAssessmentPart>() {

									@Override
									public TagComplianceAssessmentPart apply(final TagResult suggestionFromTagSource) {
										// A suggestion that maps to an allowed genre becomes the
										// replacement. Otherwise the part carries no replacement.
										return asFunction(album)
												.apply(suggestionFromTagSource.getValue())
												.map(new Option.Function<String, TagComplianceAssessmentPart>() {
													@Override
													public TagComplianceAssessmentPart run(final String contained) {
														return new GenreIsDisallowedPart(
															album, 
															currentDisallowedGenre, 
															contained,
															ImmutableList.copyOf(allowableGenres)
														);
													}
												}).getOrElse(new GenreIsDisallowedPart(
														album, 
														currentDisallowedGenre, 
														ImmutableList.copyOf(allowableGenres)));
									}
						});
						return com.talvolor.google.collections.Iterables.getOrElse(possibles,new GenreIsDisallowedPart(
								album, 
								currentDisallowedGenre, 
								ImmutableList.copyOf(allowableGenres))
						);
					}
				});
		// The aggregate is never empty: an album whose genres are all allowed, or that has no
		// genres, gets a single allowed part.
		if(complianceAssessmentParts.isEmpty()) {
			complianceAssessmentParts = ImmutableList.of(new GenreIsAllowedPart());
		}
		return ComplianceExecutions.free(new TagComplianceFromParts(
				album.getName(),
				new AggregatedFacadeTagComplianceAssessmentPart(ImmutableList.copyOf(complianceAssessmentParts),CommonTags.GENRE)));
	}

	private Iterable<TagResult> getExpectedGenreFromTagSource(final Album album) {
		return tagSource.get().getExpected(album, CommonTags.GENRE);
	}
	
	/**
	 * A failed download or cache is logged and replaced by NullGenreTree, so constructing the
	 * command does not throw.
	 */
	private static GenreTree loadGenreTree() {
		try {
			return InMemoryGenreTree.downloadAndCache();
		} catch (GenreTreeCreationException e) {
			LOG.error("Failed to load genre tree",e);
			return NullGenreTree.INSTANCE;
		}
	}
	
	/**
	 * Predicates.in uses the list's contains, so matching is exact and case-sensitive.
	 */
	private Predicate<String> inAllowableGenres() {
		return Predicates.in(ImmutableList.copyOf(allowableGenres));		
	}

	/**
	 * Example: the closest node is "Progressive Rock" with parent "Rock", and the allowed list is
	 * ["Rock"]. findAllowed rejects "Progressive Rock", climbs to "Rock" and returns some("Rock").
	 * The substring fallback is evaluated before orElse is called, even when the parent walk
	 * succeeds.
	 */
	public Function<String, Option<String>> asFunction(final Album album) {
		return new Function<String, Option<String>>() {
			@Override
			public Option<String> apply(final String input) {
				// substring matching is only tried for names of at least five characters
				return findMostSpecificParent(input)
						.orElse(input.length() >= 5 ? findSubstringsOfDisallowed(input) : Option.none());
			}
		};
	}

	private Option<String> findMostSpecificParent(final String input){
		final GenreTree genreTree = genreTreeSupplier.get();
		final Option<GenreNode> genreNode = genreTree.findBySimilarName(input);
		return genreNode.map(new Option.Function<GenreNode, Option<String>>(){
			@Override
			public Option<String> run(final GenreNode contained) {
				return findAllowed(contained);
			}
		}).getOrElse(Option.none());
	}
	/**
	 * Recurses up the parent chain and stops at the first allowed name, or returns none at a node
	 * with no parent.
	 */
	private Option<String> findAllowed(final GenreNode genreNode){
		if(inAllowableGenres().apply(genreNode.getName())){
			return Option.some(genreNode.getName());
		}
		final Option<GenreNode> parent = genreNode.getParent();
		if(parent.populated()){
			return findAllowed( parent.get() );
		}
		return Option.none();
	}
	/**
	 * Scans nodes in the order genreTree.all returns them, and the first contained name with an
	 * allowed ancestor wins. For example, with nodes ["Jazz", "Fusion"] and "Jazz" allowed, "Dark
	 * Jazz Fusion" gives some("Jazz"). The contains test is case-sensitive.
	 */
	private Option<String> findSubstringsOfDisallowed(final String input){
		final GenreTree genreTree = genreTreeSupplier.get();
		final List<GenreNode> allNodes = genreTree.all();
		for(GenreNode genreNode : allNodes){
			if(input.contains(genreNode.getName())){
				Option<String> findAllowed = findAllowed(genreNode);
				if(findAllowed.populated()){
					return findAllowed;
				}
			}
		}
		return Option.none();
	}
	public Supplier<TagSource> asTagSourceSupplier() {
		// Each get creates a new wrapper. Tags other than genre are passed straight through to the
		// wrapped source.
		return new Supplier<TagSource>() {
			@Override
			public TagSource get() {
				return new TagSource() {
					@Override
					public Map<Tag, Iterable<TagResult>> getExpected(final Album album, final Tag... tags) {
						// ImmutableMap.Builder rejects duplicate keys, so repeating a tag in the
						// varargs makes build throw.
						final ImmutableMap.Builder<Tag, Iterable<TagResult>> builder = ImmutableMap.builder();
						for (Tag tag : tags) {
							builder.put(tag, getExpected(album, tag));
						}
						return builder.build();
					}

					@Override
					public Iterable<TagResult> getExpected(final Album album, final Tag tag) {
						if(!CommonTags.GENRE.equals(tag)){
							return tagSource.get().getExpected(album, tag);
						}
						// Genre values from the source are mapped through asFunction, and only
						// those that resolve to an allowed genre are kept.
						final Iterable<String> valuesFromTagSource = Iterables.transform(getExpectedGenreFromTagSource(album), TagResultFunctions.VALUE);
						final Iterable<Option<String>> allowedValuesFromTagSource = Iterables.transform(valuesFromTagSource,asFunction(album));
						final Iterable<String> extantAllowedValuesFromTagSource = 
								Iterables.transform(Iterables.filter(allowedValuesFromTagSource, OptionPredicates.EXTANT), OptionFunctions.get());
						
						// Resolved genres become definite results in a set, which drops equal
						// duplicates.
						final ImmutableSet<TagResult> allowableResults = ImmutableSet.copyOf(Iterables.transform(extantAllowedValuesFromTagSource, TagResults.DEFINITE));
						// If nothing resolves, every allowed genre is offered as a maybe result
						// with 0.5. For example, source value "Polka" with allowed ["Rock",
						// "Jazz"] gives two maybe results. The isEmpty check iterates the lazy
						// chain again, repeating the tree lookups.
						return ImmutableList.copyOf(Iterables.isEmpty(extantAllowedValuesFromTagSource) ? Iterables.transform(ImmutableList.copyOf(allowableGenres), TagResults.maybe(0.5)) : allowableResults);
					}

				};
			}
		};
	}
}
