/*
 * Accepts a CoverArtResult only when every one of the given constraints accepts it.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * {@link Predicate} implementation which simply tests input {@link CoverArtResult}s against
 * the supplied {@link CoverArtConstraints}.
 *
 */
public class CoverArtResultConstraintsPredicate implements Predicate<CoverArtResult> {

	private final CoverArtConstraints[] coverArtConstraints;

	public CoverArtResultConstraintsPredicate(CoverArtConstraints... coverArtConstraints) {
		this.coverArtConstraints = coverArtConstraints;
	}

	@Override
	public boolean apply(final CoverArtResult carInput) {
		// The check stops at the first constraint that fails, and with no constraints every result
		// is accepted.
		return Iterables.all(ImmutableList.copyOf(this.coverArtConstraints), new Predicate<CoverArtConstraints>() {
			@Override
			public boolean apply(CoverArtConstraints input) {
				return input.complies(carInput);
			}
		});
	}
}
