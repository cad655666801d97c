/*
 * Carries a minimum score, but both complies checks accept every artwork and image without looking
 * at them. The threshold is only exposed through getMinimumScore. The constructor is
 * package-private, so instances are created within this package, and serialization goes through a
 * proxy holding only the score.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class MinimumScoreConstraints extends DefaultCoverArtConstraints implements Serializable {

	private final double minimumScore;

	/**
	 * Package-private, so code outside this package can't create instances directly; the proxy's
	 * readResolve uses it as well.
	 */
	MinimumScoreConstraints(final double minimumScore) {
		this.minimumScore = minimumScore;
	}

	private Object writeReplace() throws ObjectStreamException {
		return new MinimumScoreConstraintsSerialisationProxy(this.minimumScore);
	}

	private static final class MinimumScoreConstraintsSerialisationProxy implements Serializable {

		private final double minimumScore;

		public MinimumScoreConstraintsSerialisationProxy(final double minimumScore) {
			this.minimumScore = minimumScore;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MinimumScoreConstraints(this.minimumScore);
		}

	}
	@Override
	public boolean complies(final Artwork art) throws IOException {
		// Returns true for any artwork; the minimum score plays no part here.
		return true;
	}

	@Override
	public boolean complies(final ImageInfo image, final EvaluationParameters evalParams) {
		// Likewise true for any image and any evaluation parameters.
		return true;
	}

	public double getMinimumScore() {
		return minimumScore;
	}

}
