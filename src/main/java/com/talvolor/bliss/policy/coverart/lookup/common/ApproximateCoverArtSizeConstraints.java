package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Function;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Size constraints whose bounds are widened around the desired dimensions by a leniency factor,
 * capped at an absolute pixel limit.
 */
public class ApproximateCoverArtSizeConstraints extends DefaultCoverArtConstraints implements CoverArtSizeConstraints, Serializable {
	private static final Logger LOG = Logger.getLogger(ApproximateCoverArtSizeConstraints.class);

	/** the allowable minimum size. */
	private final Dimension2D minAllowable;

	/** the allowable maximum size. */
	private final Dimension2D maxAllowable;

	/** the desired maximum size. */
	private final Dimension2D max;

	/** Default absolute limit, in pixels, on the allowed deviation */
	public final static byte DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT = 10;

	private ApproximateCoverArtSizeConstraints(Dimension2D minAllowable, Dimension2D maxAllowable, Dimension2D maxDimension) {
		this.minAllowable = minAllowable;
		this.maxAllowable = maxAllowable;
		this.max = maxDimension;
	}


	/**
	 * Serialised through a proxy, so deserialisation rebuilds via the constructor instead of
	 * restoring fields directly.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ApproximateDimensionsCoverArtConstraintsSerialisationProxy(minAllowable, maxAllowable, max);
	}

	private static final class ApproximateDimensionsCoverArtConstraintsSerialisationProxy implements Serializable {
		private final Dimension2D minAllowable;
		private final Dimension2D maxAllowable;
		private final Dimension2D max;

		public ApproximateDimensionsCoverArtConstraintsSerialisationProxy(Dimension2D minAllowable, Dimension2D maxAllowable, Dimension2D max) {
			this.minAllowable = minAllowable;
			this.maxAllowable = maxAllowable;
			this.max = max;
		}

		private Object readResolve() throws ObjectStreamException {
			return new ApproximateCoverArtSizeConstraints(minAllowable, maxAllowable, max);
		}
	}

	/**
	 * Both bounds are inclusive, and width and height must each fall within them.
	 */
	public boolean dimensionsAreOk(int width, int height) {
		if (minAllowable.getWidth() <= width && minAllowable.getHeight() <= height) {
			if (maxAllowable.getWidth() >= width && maxAllowable.getHeight() >= height) {
				return true;
			}
		}
		return false;
	}

	public Dimension2D getMaximumAllowable() {
		return maxAllowable;
	}

	/** {@inheritDoc} */
	@Override
	public Dimension2D getMinimumAllowable() {
		return minAllowable;
	}

	/** {@inheritDoc} */
	@Override
	public Dimension2D getMaximum() {
		return max;
	}

	/** {@inheritDoc} */
	@Override
	public boolean complies(final Artwork art) throws IOException {
		// An image that cannot be opened is logged and treated as non-compliant; no exception
		// reaches the caller.
		return CoverArtUtils.openImageDimensionCheckSize(art, new Function<Throwable, Boolean>() {

			@Override
			public Boolean apply(Throwable t) {
				LOG.warn("Image was corrupted: " + art.getCoverArtLocation(), t);
				return false;
			}
		}, new Function<CoverArtDimension, Boolean>() {

			@Override
			public Boolean apply(CoverArtDimension dimension) {
				// Fractional dimensions are truncated before comparison.
				return dimensionsAreOk((int) dimension.getWidth(), (int) dimension.getHeight());
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public boolean complies(ImageInfo image, EvaluationParameters evalParams) {
		return dimensionsAreOk(image.getWidth().intValue(), image.getHeight().intValue());
	}

	/**
	 * Creates a new {@link CoverArtSizeConstraints} that requires zero leniency between the two dimensions
	 * @param minDimension the minimum desired dimension
	 * @param maxDimension the maximum desired dimension
	 * @return a constraints instance requiring zero leniency
	 */
	public static CoverArtSizeConstraints exact(Dimension2D minDimension, Dimension2D maxDimension) {
		// Zero leniency gives a multiplier of 1, so the bounds equal the given dimensions and the
		// absolute limit never applies.
		return withLeniencyAndLimit(minDimension, maxDimension, 0, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
	}

	/**
	 * Creates a new {@link CoverArtSizeConstraints} that accepts deviations up to the default absolute limit and the leniency provided
	 * @param minDimension first desired dimension
	 * @param maxDimension second desired dimension
	 * @param percentage the acceptable deviation from the desired dimensions
	 * @return a constraints instance with the given leniency
	 */
	public static CoverArtSizeConstraints withLeniency(Dimension2D minDimension, Dimension2D maxDimension, int percentage) {
		return withLeniencyAndLimit(minDimension, maxDimension, percentage, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
	}

	/**
	 * Creates a new {@link CoverArtSizeConstraints} that accepts deviations up to the given absolute limit and the leniency provided
	 * @param minDimension first desired dimension
	 * @param maxDimension second desired dimension
	 * @param percentageLeniency the acceptable percentage deviation from the desired dimensions
	 * @param absoluteLimit the acceptable absolute deviation from the desired dimensions
	 * @return a constraints instance with the given leniency and limit
	 */
	public static CoverArtSizeConstraints withLeniencyAndLimit(Dimension2D minDimension, Dimension2D maxDimension, int percentageLeniency,
			int absoluteLimit) {
		// The minimum bound shrinks and the maximum grows; the negated limit makes createApprox
		// add rather than subtract. Example: desired 500x500 with multiplier 0.9 gives 450, 50
		// pixels off, beyond a limit of 10, so the minimum becomes 490. With multiplier 1.1 the
		// maximum likewise becomes 510 instead of 550. The unmodified maxDimension is kept as the
		// desired maximum.
		return new ApproximateCoverArtSizeConstraints(
				createApprox(minDimension, (1 - coeff(percentageLeniency)), absoluteLimit),
				createApprox(maxDimension, (1 + coeff(percentageLeniency)), -absoluteLimit), maxDimension);
	}

	/**
	 * Create another dimension that is approximately as big as the desired dimension.
	 * @param actualDimension the desired dimension
	 * @param minMultiplier multiply the width and height of the desired dimension by this amount to find the size that
	 * should be considered good enough
	 * @param absoluteLimit the tolerance in pixels beyond which it will should no longer accept the preferred dimension
	 */
	private static Dimension2D createApprox(Dimension2D actualDimension, double minMultiplier, int absoluteLimit) {

		// The cast truncates, so a fractional product rounds toward zero.
		int lenientWidth = (int) (actualDimension.getWidth() * minMultiplier);
		// The deviation is capped at the absolute limit, and the sign of absoluteLimit decides
		// which way the cap moves.
		if (Math.abs(lenientWidth - actualDimension.getWidth()) > Math.abs(absoluteLimit)) {
			lenientWidth = (int) (actualDimension.getWidth() - absoluteLimit);
		}

		int lenientHeight = (int) (actualDimension.getHeight() * minMultiplier);
		if (Math.abs(lenientHeight - actualDimension.getHeight()) > Math.abs(absoluteLimit)) {
			lenientHeight = (int) (actualDimension.getHeight() - absoluteLimit);
		}

		return new CoverArtDimension(lenientWidth, lenientHeight);
	}

	private static double coeff(int percentageLeniency) {
		// A percentage as a fraction; zero gives zero, so zero leniency leaves the dimensions
		// unchanged.
		return percentageLeniency / 100.0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// Equality covers all three bounds, matching hashCode.
		if (!(obj instanceof ApproximateCoverArtSizeConstraints)) {
			return false;
		}
		ApproximateCoverArtSizeConstraints compare = (ApproximateCoverArtSizeConstraints) obj;
		return new EqualsBuilder().append(minAllowable, compare.minAllowable).append(maxAllowable, compare.maxAllowable)
				.append(max, compare.max).isEquals();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(minAllowable).append(maxAllowable).append(max).toHashCode();
	}
}
