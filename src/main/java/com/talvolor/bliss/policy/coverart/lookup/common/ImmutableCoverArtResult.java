/*
 * Pairs an image description with its score as a value object whose fields never change after
 * construction. Equality and hash code both use the image and the score, so two results match only
 * when both agree. toString comes from the parent class, and the of factory returns the result as
 * the interface type.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ImmutableCoverArtResult extends DisplayableCoverArtResult {



	private final ImageInfo imageInfo;
	private final double score;

	public ImmutableCoverArtResult(final ImageInfo image, final double score) {
		this.imageInfo = image;
		this.score = score;
	}

	public static CoverArtResult of(final ImageInfo img, final double score) {
		return new ImmutableCoverArtResult(img, score);
	}

	@Override
	public double getScore() {
		return score;
	}

	@Override
	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	@Override
	public boolean equals(final Object obj) {
		// A null argument or any object of another type gives false.
		if (!(obj instanceof ImmutableCoverArtResult)) {
			return false;
		}

		final ImmutableCoverArtResult compare = (ImmutableCoverArtResult)obj;

		// EqualsBuilder compares doubles by their bit patterns, so NaN equals NaN while 0.0 and
		// -0.0 differ.
		return new EqualsBuilder()
			.append(imageInfo, compare.imageInfo)
			.append(score, compare.score)
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(imageInfo)
			.append(score)
			.toHashCode();
	}
}
