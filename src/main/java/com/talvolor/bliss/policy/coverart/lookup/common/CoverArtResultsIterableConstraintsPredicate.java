/*
 * Extends the single-result constraints predicate to whole iterables. An iterable passes only when
 * every element satisfies every constraint, so an empty iterable passes. The input is first copied
 * with ImmutableList.copyOf, so a null element throws NullPointerException.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class CoverArtResultsIterableConstraintsPredicate implements Predicate<Iterable<? extends CoverArtResult>>{
	private final Predicate<CoverArtResult> wrapped;
	public CoverArtResultsIterableConstraintsPredicate(HttpClientConfiguration httpConfig,
			CoverArtConstraints... coverArtConstraints){
		// The wrapped predicate is built once and reused on every apply call.
		wrapped = new CoverArtResultConstraintsPredicate(httpConfig, coverArtConstraints);
	}
	@Override
	public boolean apply(Iterable<? extends CoverArtResult> input) {
		return Iterables.all(ImmutableList.copyOf(input), wrapped);
	}

}
