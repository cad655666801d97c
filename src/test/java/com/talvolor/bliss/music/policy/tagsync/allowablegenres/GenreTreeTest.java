/*
 * Checks that a genre command maps a genre to its nearest allowed ancestor in a small tree, or to
 * nothing when the genre is not in the tree. Each call builds a fresh command over the shared tree
 * and applies its single-most-specific function to one genre.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.util.Option;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class GenreTreeTest {

	/**
	 * The leading tabs set the depth, so Deep House sits under House, which sits under Electronic.
	 */
	private static final GenreTree TREE = InMemoryGenreTree.parse(ImmutableList.of(
			"Electronic", "\tHouse", "\t\tDeep House", "\tTechno", "Rock", "\tHard Rock"));

	private static Option<String> mostSpecificAllowed(final String genre, final String... allowed) {
		return new AllowableGenresCommand(allowed, Suppliers.ofInstance(TREE), null)
				.singleMostSpecificAllowedAsFunction().apply(new FunctionExecutionContext<String>(genre, null));
	}

	@Test
	public void disallowedGenreMapsToItsNearestAllowedAncestor() {
		// House is not in the allowed list, so the answer passes over it to Electronic.
		assertEquals(Option.some("Electronic"), mostSpecificAllowed("Deep House", "Electronic", "Rock"));
		// The lower-case input still matches Deep House, and House wins here because it is nearer
		// than Electronic.
		assertEquals(Option.some("House"), mostSpecificAllowed("deep house", "House", "Electronic"));
	}

	@Test
	public void genreOutsideTheTreeHasNoSuggestion() {
		assertEquals(Option.<String>none(), mostSpecificAllowed("Polka", "Electronic", "Rock"));
	}
}
