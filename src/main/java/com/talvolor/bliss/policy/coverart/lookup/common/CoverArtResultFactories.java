/*
 * Supplies CoverArtResultFactory implementations. definite() returns one shared stateless factory
 * that produces DefiniteMatchCoverArtResult objects. scored(score) returns a new factory that
 * stamps every image with that fixed score in an ImmutableCoverArtResult.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils.CoverArtResultFactory;

public final class CoverArtResultFactories {
	private CoverArtResultFactories() {}
	
	/**
	 * A single instance is shared because Definite holds no state.
	 */
	private static final CoverArtResultFactory DEFINITE = new Definite();
	
	
	private static final class Definite implements CoverArtResultFactory {
		@Override
		public CoverArtResult createCoverArtResult(ImageInfo image) {
			return DefiniteMatchCoverArtResult.from(image);
		}
	}
	
	private static final class Scored implements CoverArtResultFactory {
		private final double score;
		
		public Scored(double score) {
			this.score = score;
		}
		
		@Override
		public CoverArtResult createCoverArtResult(ImageInfo image) {
			return new ImmutableCoverArtResult(image, score);
		}
	}

	public static CoverArtResultFactory definite() {
		return DEFINITE;
	}

	public static CoverArtResultFactory scored(double score) {
		// Builds a new factory on each call; the score is not range-checked.
		return new Scored(score);
	}
}
