/*
 * Checks an album's genres against a configured allow list and suggests an allowed replacement for
 * each genre not on it. Suggestions come first from a genre tree: from a similarly named node the
 * search climbs to the nearest allowed ancestor. For inputs of five or more characters it can also
 * fall back to any tree node whose name occurs inside the genre. If the tree gives nothing, the
 * first genre reported by a platform tag source goes through the same search. Each disallowed
 * genre becomes one part, with or without a suggestion, and all parts are aggregated under the
 * genre tag. asFunction offers a broader search that returns every allowed genre related to the
 * input.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.impl.LookupServiceTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.AggregatedFacadeTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.PolicyDescriptions;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

@PolicyCommandOrdering(order = 25)
public class AllowableGenresCommand implements TextualPolicyCommand {
    private static final Logger LOG = Logger.getLogger(AllowableGenresCommand.class);
	/**
	 * Kept as passed; every use copies it into an ImmutableList and tests membership through
	 * StringPredicates.
	 */
	private final String[] allowableGenres;
	private final Supplier<GenreTree> genreTreeSupplier;
	private final Function<? super Platform, TagSource> tagSourceCreator;

	/**
	 * Initialised once when the class loads: the tree is loaded eagerly and the same instance is
	 * returned by every get. A GenreTreeCreationException is logged and replaced by
	 * NullGenreTree.INSTANCE rather than failing class initialisation.
	 */
	public static final Supplier<GenreTree> DEFAULT_GENRE_TREE_SUPPLIER = Suppliers.ofInstance(loadGenreTree());

	public AllowableGenresCommand(final String[] genres) {
		// Default wiring: a new LookupServiceTagSource over the platform's lookup service is built
		// each time a tag source is requested.
		this(genres, DEFAULT_GENRE_TREE_SUPPLIER, new Function<Platform, TagSource>() {
			@Override
			public TagSource apply(final Platform platform) {
				return new LookupServiceTagSource(platform.getLookupService());
			}
		});
	}

	public AllowableGenresCommand(String[] genres, Supplier<GenreTree> genreTreeProvider, final Function<? super Platform, TagSource> tagSourceCreator) {
		this.allowableGenres = genres;
		this.genreTreeSupplier = genreTreeProvider;
		this.tagSourceCreator = tagSourceCreator;
	}

	@Override
	public ComplianceExecution execute(final Album album, final Platform platform, final ActivityLog activityLog) {
		// Genres found in the allow list are dropped here; only the rest produce parts.
		final  Collection<String> genres = album.getGenre();
		final Collection<String> disallowedGenres = Collections2.filter(genres, Predicates.not(inAllowableGenres()));

		// Collections2.transform is a lazy view: the isEmpty check below consults only the
		// filtered genres, and the lookups run when ImmutableList.copyOf iterates the view at the
		// end.
		Collection<? extends TagComplianceAssessmentPart> complianceAssessmentParts = Collections2.transform(disallowedGenres, new Function<String, TagComplianceAssessmentPart>() {
			@Override
			public TagComplianceAssessmentPart apply(final String disallowedGenre) {
				// The disallowed genre itself is tried against the tree first; a hit yields a part
				// carrying that allowed genre as the suggestion.
				final Option<TagComplianceAssessmentPart> map = singleMostSpecificAllowedAsFunction().apply(new FunctionExecutionContext<>(disallowedGenre, album))
						.map(new Option.Function<String, TagComplianceAssessmentPart>() {
							@Override
							public TagComplianceAssessmentPart run(final String contained) {
								return new GenreIsDisallowedPart(album, disallowedGenre, contained, ImmutableList.copyOf(allowableGenres));
							}
						});
				// Java evaluates the argument before getOrElse runs, so attemptLookupGenre queries
				// the tag source for every disallowed genre, even when the tree already produced a
				// suggestion.
				return map.getOrElse(attemptLookupGenre(disallowedGenre));
			}

			// Only the first tag-source result matters: findFirst on the lazily mapped stream
			// converts just that one, and an empty stream yields a part without a suggestion.
			private TagComplianceAssessmentPart attemptLookupGenre(final String currentDisallowedGenre) {
				/** See if we get a valid suggestion from a tag source, if we don't then to a simple determination about correctness */
				return getExpectedGenreFromTagSource(album, getTagSource(platform)).map(new Function<TagResult<String>, TagComplianceAssessmentPart>() {
					@Override
					public TagComplianceAssessmentPart apply(final TagResult<String> suggestionFromTagSource) {
						// The tag source's value goes through the same tree search; an allowed
						// match becomes the suggestion, and otherwise the part carries none.
						final Option<TagComplianceAssessmentPart> map = singleMostSpecificAllowedAsFunction().apply(
								new FunctionExecutionContext<>(suggestionFromTagSource.getValue(), album))
							.map(new Option.Function<String, TagComplianceAssessmentPart>() {
								@Override
								public TagComplianceAssessmentPart run(final String contained) {
									return new GenreIsDisallowedPart(album, currentDisallowedGenre,
											contained, ImmutableList.copyOf(allowableGenres));
								}
							});
						return map.getOrElse(new GenreIsDisallowedPart(album, currentDisallowedGenre, ImmutableList.copyOf(allowableGenres)));
					}
					// see if the genre returned by tag source is actually in our allowable list
				}).findFirst().orElseGet(() -> {
						return new GenreIsDisallowedPart(album, currentDisallowedGenre, ImmutableList.copyOf(allowableGenres));
					}
				);
			}
		});
		// With nothing disallowed, including an album with no genres, a single allowed part stands
		// in for the whole list.
		if (complianceAssessmentParts.isEmpty()) {
			complianceAssessmentParts = ImmutableList.of(new GenreIsAllowedPart());
		}
		// The parts are copied once into an immutable list and grouped under CommonTags.GENRE.
		return ComplianceExecutions.free(new TagComplianceFromParts(album.getName(), new AggregatedFacadeTagComplianceAssessmentPart(ImmutableList.copyOf(complianceAssessmentParts),
				CommonTags.GENRE)));
	}

	/**
	 * Create a tag source
	 * @return Tag source
	 */
	private TagSource getTagSource(final Platform platform) {
		return this.tagSourceCreator.apply(platform);
	}

	/**
	 * Pull genre data from the tag source
	 * @return The genre from the tag source
	 */
	private Stream<TagResult<String>> getExpectedGenreFromTagSource(Album album, TagSource tagSource) {
		// Adapts the result of getExpected to a Stream so the caller can map it lazily.
		return com.google.common.collect.Streams.stream(tagSource.getExpected(album, TagSourceKeys.forStringTag(CommonTags.GENRE)));
	}

	private static GenreTree loadGenreTree() {
		try {
			return InMemoryGenreTree.downloadAndCache();
		} catch (GenreTreeCreationException e) {
			LOG.error("Failed to load genre tree", e);
			return NullGenreTree.INSTANCE;
		}
	}

	private Predicate<String> inAllowableGenres() {
		// Builds a fresh predicate over a fresh copy of the list on every call; the recursive
		// helpers below call it once per node visited.
		return StringPredicates.inIgnoreCase(ImmutableList.copyOf(allowableGenres));
	}

	@Override
	public Function<FunctionExecutionContext<String>, Collection<String>> asFunction() {
		return new Function<FunctionExecutionContext<String>, Collection<String>>() {
			@Override
			public Collection<String> apply(final FunctionExecutionContext<String> input) {
				final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
				// On an exact match the allow list's own entry is returned, not the input string.
				final Optional<String> exactMatch = Iterables.tryFind(ImmutableList.copyOf(allowableGenres), StringPredicates.equalsIgnoreCase(input.initialValue));
				if (exactMatch.isPresent()) {
					builder.addAll(exactMatch.asSet());
				} else {
					// Each similarly named node contributes its allowed self, ancestors and
					// descendants. If the tree finds no similar node the result is empty, and the
					// substring search is not tried.
					final Iterable<GenreNode> genreNode = ImmutableSet.copyOf(findBySimilarName(input.initialValue));
					if (!Iterables.isEmpty(genreNode)) {
						for (final GenreNode similar : genreNode) {
							builder.addAll(findAllAllowed(similar));
						}
						// Inputs under five characters skip the substring search: "Euro Techno"
						// (11) qualifies, "Pop" (3) does not.
						if (input.initialValue.length() >= 5) {
							// Let's make life simple for the common case: Progress Trance, Euro Techno etc
							final Option<String> substringsOfDisallowed = findSubstringsOfDisallowed(input.initialValue);
							builder.addAll(substringsOfDisallowed);
						}
					}
				}
				// The set keeps insertion order and drops duplicates contributed by several nodes.
				return builder.build();
			}
		};
	}

	public Function<FunctionExecutionContext<String>, Option<String>> singleMostSpecificAllowedAsFunction() {
		return new Function<FunctionExecutionContext<String>, Option<String>>() {
			@Override
			public Option<String> apply(final FunctionExecutionContext<String> input) {
				// Tree ancestors are tried before substrings, and substrings only for inputs of at
				// least five characters. Example: with a tree Electronic > Trance where only
				// "Electronic" is allowed, a node found for "Trance" climbs to "Electronic".
				return findMostSpecificParent(input.initialValue).orElse(input.initialValue.length() >= 5 ? findSubstringsOfDisallowed(input.initialValue) : Option.<String>none());
			}
		};
	}

	/**
	 * Find the most specific genre parent
	 */
	private Option<String> findMostSpecificParent(final String input) {
		final Iterable<GenreNode> mostSpecificGenreNodeParsed = findBySimilarName(input);
		final Function<GenreNode, Option<String>> getMostSpecific = new Function<GenreNode, Option<String>>() {
			@Override
			public Option<String> apply(final GenreNode input) {
				return findFirstAllowed(input);
			}
		};
		// The first allowed name found across the similar nodes wins, in the order the tree
		// returns them.
		return Options.headOrNone(Iterables.concat(Iterables.transform(mostSpecificGenreNodeParsed, getMostSpecific)));

	}

	private Iterable<GenreNode> findBySimilarName(final String input) {
		final GenreTree genreTree = genreTreeSupplier.get();
		final Iterable<GenreNode> genreNode = genreTree.findBySimilarName(input);
		return genreNode;
	}

	private Option<String> findFirstAllowed(final GenreNode similar) {
		// The node itself is checked before its parent, so an allowed node returns its own name;
		// at the root with nothing allowed the result is none.
		if (inAllowableGenres().apply(similar.getName())) {
			return Option.some(similar.getName());
		}
		final Option<GenreNode> parent = similar.getParent();
		if (parent.populated()) {
			return findFirstAllowed(parent.get());
		}
		return Option.none();
	}

	/**
	 * Collects the allowed names on the path to the root, nearest parent first, without the node
	 * itself.
	 */
	private Iterable<String> findAllAllowedAncestors(final GenreNode similar) {
		final ImmutableList.Builder<String> builder = ImmutableList.builder();
		final Option<GenreNode> parent = similar.getParent();
		if (parent.populated()) {
			final GenreNode parentNode = parent.get();
			if (inAllowableGenres().apply(parentNode.getName())) {
				builder.add(parentNode.getName());
			}
			builder.addAll(findAllAllowedAncestors(parentNode));
		}
		return builder.build();
	}

	/**
	 * Depth-first: each allowed child is listed before its own descendants.
	 */
	private Iterable<String> findAllAllowedDescendents(final GenreNode similar) {
		final ImmutableList.Builder<String> builder = ImmutableList.builder();
		final List<GenreNode> children = similar.getChildren();
		for (final GenreNode child : children) {
			if (inAllowableGenres().apply(child.getName())) {
				// found an allowable child
				builder.add(child.getName());
			}
			builder.addAll(findAllAllowedDescendents(child));
		}
		return builder.build();
	}

	/**
	 * Combines the node, its allowed ancestors and its allowed descendants in that order, and the
	 * ImmutableSet drops repeats.
	 */
	private Collection<String> findAllAllowed(final GenreNode similar) {
		final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		final Iterable<String> allowableParents = findAllAllowedAncestors(similar);
		final Iterable<String> allowableDescendents = findAllAllowedDescendents(similar);

		if (inAllowableGenres().apply(similar.getName())) {
			builder.add(similar.getName());
		}
		builder.addAll(allowableParents);
		builder.addAll(allowableDescendents);
		return builder.build();
	}

	/**
	 * Scans every node in the order all() returns them and returns the first one whose name occurs
	 * in the input and that has an allowed self or ancestor. String.contains is case-sensitive, so
	 * "euro techno" does not contain a node named "Techno".
	 */
	private Option<String> findSubstringsOfDisallowed(final String input) {
		final GenreTree genreTree = genreTreeSupplier.get();
		final List<GenreNode> allNodes = genreTree.all();
		final Iterator<GenreNode> iterator = allNodes.iterator();
		while (iterator.hasNext()) {
			final GenreNode next = iterator.next();
			if (input.contains(next.getName())) {
				final Option<String> findAllowed = findFirstAllowed(next);
				if (findAllowed.populated()) {
					return findAllowed;
				}
			}
		}
		return Option.none();
	}

	public Iterable<PolicyDescription> describe() {
		// Reports the allow list alongside every genre name the tree lists.
		return PolicyDescriptions.GenreConsolidation.consolidateGenres(ImmutableList.copyOf(this.allowableGenres),
				GenreUtils.listAllGenres(this.genreTreeSupplier.get())
		);
	}
}
