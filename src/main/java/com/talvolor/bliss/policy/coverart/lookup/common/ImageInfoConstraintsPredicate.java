/*
 * Accepts an image only when every given constraint says it complies, passing each constraint
 * evaluation parameters built from the stored HTTP configuration. Iterables.all stops at the first
 * constraint that fails, and an empty constraint array accepts every image.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.EvaluationParametersBuilder;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class ImageInfoConstraintsPredicate implements Predicate<ImageInfo> {

	private final CoverArtConstraints[] coverArtConstraints;
	private final HttpClientConfiguration httpConfig;

	public ImageInfoConstraintsPredicate(final HttpClientConfiguration httpConfig, final CoverArtConstraints ... coverArtConstraints) {
		this.httpConfig = httpConfig;
		this.coverArtConstraints = coverArtConstraints;
	}

	@Override
	public boolean apply(final ImageInfo input) {
		// ImmutableList.copyOf throws a NullPointerException if the array holds a null constraint;
		// a new set of parameters is built for each constraint checked.
		return Iterables.all(ImmutableList.copyOf(coverArtConstraints), new Predicate<CoverArtConstraints>() {

			@Override
			public boolean apply(final CoverArtConstraints constraints) {
				return constraints.complies(input, new EvaluationParametersBuilder().httpConfig(httpConfig).build());
			}

		});
	}

}
