package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.google.common.base.Function;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Ensures artwork is within the given size constraints. The minimum and
 * maximum allowable dimensions may be widened by a leniency so as to give a
 * little bit of wriggle room.
 * 
 */
public class ApproximateCoverArtSizeConstraints extends DefaultCoverArtConstraints implements CoverArtSizeConstraints, Serializable {

	private static final Logger LOG = Logger.getLogger(ApproximateCoverArtSizeConstraints.class);
	/**
	 * minAllowable and maxAllowable are the bounds after leniency and are what checks use. max
	 * keeps the maximum exactly as given, before widening.
	 */
	private final Dimension2D minAllowable;
	private final Dimension2D maxAllowable;

	private final Dimension2D max;

	/**
	 * The default absolute limit on dimensions when adding leniency.
	 */
	public static final byte DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT = 10;

	/**
	 * Private: instances come only from the static factories or from deserialisation.
	 */
	private ApproximateCoverArtSizeConstraints(Dimension2D minAllowable, Dimension2D maxAllowable, Dimension2D maxDimension) {
		this.minAllowable = minAllowable;
		this.maxAllowable = maxAllowable;
		this.max = maxDimension;
	}

	/**
	 * All three stored dimensions are serialised, so the bounds are restored as they are and
	 * leniency is not applied again.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ApproximateDimensionsCoverArtConstraintsSerialisationProxy(this.minAllowable, this.maxAllowable, max);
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
			return new ApproximateCoverArtSizeConstraints(this.minAllowable, this.maxAllowable, this.max);
		}
	}

	/**
	 * Both bounds are inclusive on each axis. For example, with 300x300 to 600x600, 300x600 passes
	 * and 299x400 fails.
	 */
	public boolean dimensionsAreOk(final int width, final int height) {
		return minAllowable.getWidth() <= width &&
				minAllowable.getHeight() <= height &&
				maxAllowable.getWidth() >= width &&
				maxAllowable.getHeight() >= height;
	}

	/**
	 * Accessor for {@link #maxAllowable}.
	 * 
	 * @return the maxAllowable
	 */
	public Dimension2D getMaximumAllowable() {
		return this.maxAllowable;
	}

	/**
	 * Accessor for {@link #minAllowable}.
	 * 
	 * @return the minAllowable
	 */
	@Override
	public Dimension2D getMinimumAllowable() {
		return this.minAllowable;
	}

	@Override
	public Dimension2D getMaximum() {
		return this.max;
	}

	@Override
	public boolean complies(final Artwork art) throws IOException {
		// An image whose dimensions cannot be read is logged and counted as non-compliant instead
		// of throwing.
		return CoverArtUtils.openImageDimensionCheckSize(art, new Function<Throwable, Boolean>() {
			@Override
			public Boolean apply(Throwable error) {
				LOG.warn("Image was corrupted: " + art.getCoverArtLocation(), error);
				return false;
			}
		} , new Function<CoverArtDimension, Boolean>() {
			@Override
			public Boolean apply(CoverArtDimension dimension) {
				// Dimensions are truncated to int before comparison, so 599.9 is checked as 599.
				return dimensionsAreOk((int) dimension.getWidth(), (int) dimension.getHeight());
			}
		});
	}

	@Override
	public boolean complies(final ImageInfo image) {
		return dimensionsAreOk(image.getWidth().intValue(), image.getHeight().intValue());
	}

	/**
	 * Uses no leniency and the default absolute limit for dimensions.
	 * 
	 * @see #DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT
	 * @param minDimension
	 *            The minimum acceptable dimension of the artwork to be
	 *            checked.
	 * @param maxDimension
	 *            The maximum acceptable dimension of the artwork to be
	 *            checked.
	 * @return The new constraints.
	 */
	public static CoverArtSizeConstraints exact(final Dimension2D minDimension, final Dimension2D maxDimension) {
		// A leniency of 0 gives a coefficient of 0 and multipliers of exactly 1, so the bounds
		// equal the inputs and the limit never applies.
		return withLeniencyAndLimit(minDimension, maxDimension, 0, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
	}

	/**
	 * Creates new constraints with minimum and maximum dimensions, the max and
	 * min allowable values of which are widened by the given leniency: the
	 * minimum is reduced and the maximum increased by a fraction of
	 * <code>1 / percentageLeniency</code> (none if the leniency is
	 * <code>0</code>).
	 * <strong>This method uses the {@link #DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT}
	 * value for the absolute limit on the dimension change.</strong>
	 * 
	 * @param minDimension
	 *            The minimum acceptable dimension of the artwork to be
	 *            checked.
	 * @param maxDimension
	 *            The maximum acceptable dimension of the artwork to be
	 *            checked.
	 * @param percentageLeniency
	 *            The leniency to work with.
	 * @return The new constraints, with the leniency applied.
	 */
	public static CoverArtSizeConstraints withLeniency(final Dimension2D minDimension, final Dimension2D maxDimension, final int percentageLeniency) {
		return withLeniencyAndLimit(minDimension, maxDimension, percentageLeniency, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
	}

	/**
	 * Creates new constraints with minimum and maximum dimensions, the max and
	 * min allowable values of which are widened by the given leniency: the
	 * minimum is reduced and the maximum increased by a fraction of
	 * <code>1 / percentageLeniency</code> (none if the leniency is
	 * <code>0</code>), but by no more than <code>absoluteLimit</code> pixels.
	 * 
	 * @param minDimension
	 *            The minimum acceptable dimension of the artwork to be
	 *            checked.
	 * @param maxDimension
	 *            The maximum acceptable dimension of the artwork to be
	 *            checked.
	 * @param percentageLeniency
	 *            The leniency to work with.
	 * @param absoluteLimit
	 *            The number of pixels to use as the absolute limit on the change of the dimensions.
	 * @return The new constraints, with the leniency applied.
	 */
	public static CoverArtSizeConstraints withLeniencyAndLimit(final Dimension2D minDimension, final Dimension2D maxDimension, final int percentageLeniency, final int absoluteLimit) {
		// Example with min 500x500, max 1000x1000, leniency 10 and limit 10: the coefficient is
		// 0.1. The min becomes 450, a change of 50, which exceeds 10 and is clamped to 490. The
		// max becomes 1100 and is clamped to 1010.
		return new ApproximateCoverArtSizeConstraints(createApprox(minDimension, 1 - coeff(percentageLeniency), absoluteLimit), createApprox(maxDimension, 1 + coeff(percentageLeniency), -absoluteLimit), maxDimension);
	}

	/**
	 * The sign of absoluteLimit gives the direction of the clamp: positive lowers a minimum and
	 * negative raises a maximum. Its magnitude caps the change in pixels on each axis.
	 */
	private static Dimension2D createApprox(Dimension2D actualDimension, final double minMultiplier, final int absoluteLimit) {
		// The cast truncates, so 333 * 0.9 = 299.7 becomes 299.
		int lenientWidth = (int) (actualDimension.getWidth() * minMultiplier);
		if (Math.abs(lenientWidth - actualDimension.getWidth()) > Math.abs(absoluteLimit)) {
			lenientWidth = (int) (actualDimension.getWidth() - absoluteLimit);
		}
		int lenientHeight = (int) (actualDimension.getHeight() * minMultiplier);
		if (Math.abs(lenientHeight - actualDimension.getHeight()) > Math.abs(absoluteLimit)) {
			lenientHeight = (int) (actualDimension.getHeight() - absoluteLimit);
		}
		return new CoverArtDimension(lenientWidth, lenientHeight);
	}

	private static double coeff(final int percentageLeniency) {
		// Returns the reciprocal, not a percentage: 10 gives 0.1 and 20 gives 0.05. Zero is
		// special-cased because Math.pow(0, -1) is Infinity.
		return percentageLeniency != 0 ? Math.pow(percentageLeniency, -1) : 0;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ApproximateCoverArtSizeConstraints)) {
			return false;
		}
		final ApproximateCoverArtSizeConstraints compare = (ApproximateCoverArtSizeConstraints) obj;
		// Compares the widened bounds, so different inputs that produce the same bounds and max
		// are equal.
		return new EqualsBuilder()
				.append(this.minAllowable, compare.minAllowable)
				.append(this.maxAllowable, compare.maxAllowable)
				.append(this.max, compare.max).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.minAllowable).append(this.maxAllowable).append(this.max).toHashCode();
	}

}
