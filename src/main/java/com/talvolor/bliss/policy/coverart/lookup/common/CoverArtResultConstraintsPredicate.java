/*
 * Accepts a CoverArtResult only when every constraint's complies returns true, passing each one an
 * EvaluationParameters that carries the HTTP configuration. Iterables.all stops at the first
 * failing constraint, and an empty constraint array accepts every result.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.EvaluationParametersBuilder;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class CoverArtResultConstraintsPredicate implements Predicate<CoverArtResult> {
	private final CoverArtConstraints[] coverArtConstraints;
	private final HttpClientConfiguration httpConfig;
	
	public CoverArtResultConstraintsPredicate(HttpClientConfiguration httpConfig,
			CoverArtConstraints... coverArtConstraints) {
		this.httpConfig = httpConfig;
		// The varargs array is kept without a copy.
		this.coverArtConstraints = coverArtConstraints;
	}

	@Override
	public boolean apply(final CoverArtResult carInput) {
		return Iterables.all(ImmutableList.copyOf(coverArtConstraints), 
				new Predicate<CoverArtConstraints>() {
					@Override
					public boolean apply(CoverArtConstraints input) {
						// Fresh EvaluationParameters are built for each constraint on each call,
						// with only the HTTP configuration set.
						return input.complies(carInput, 
										new EvaluationParametersBuilder()
											.httpConfig(httpConfig)
											.build());
					}
				});
	}
}
