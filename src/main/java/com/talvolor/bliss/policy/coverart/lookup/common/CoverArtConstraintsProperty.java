/*
 * Accepts cover-art values for the COVER_ART property only when a CoverArtResult passes every
 * supplied CoverArtConstraints; the check is a CoverArtResultConstraintsPredicate that is handed
 * to the superclass at construction. getConstraints reduces the same array to a single size
 * constraint. It keeps the CoverArtSizeConstraints entries, takes the first that raises the
 * unconstrained minimum in both dimensions and the first that lowers the unconstrained maximum in
 * both, and wraps their bounds as optional doubles. That wrapper gives the bounds to a
 * PropertyConstraintVisitor and can also check compliance. Equality and hashing compare the
 * constraint array element by element.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.music.info.MultiValuePropertyWithPostProcessing;
import com.talvolor.bliss.music.info.PropertyConstraintVisitor;
import com.talvolor.bliss.music.info.PropertyConstraints;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CoverArtConstraintsProperty extends MultiValuePropertyWithPostProcessing<CoverArtResult> {

	/**
	 * Holds up to four optional pixel bounds; an absent value leaves that side of the range open.
	 */
	private static class CoverArtPropertySizeConstraints implements PropertyConstraints, CoverArtConstraints {
		private final Optional<Double> minWidth;
		private final Optional<Double> minHeight;
		private final Optional<Double> maxWidth;
		private final Optional<Double> maxHeight;
		
		public CoverArtPropertySizeConstraints(Optional<Double> minWidth, Optional<Double> minHeight, Optional<Double> maxWidth, Optional<Double> maxHeight) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth =  maxWidth;
			this.maxHeight =  maxHeight;
		}
		
		public void accept(PropertyConstraintVisitor visitor) {
			// The visitor gets the raw optionals, so an absent bound reaches it as absent rather
			// than as a default number.
			visitor.coverArtResolutionConstraints(minWidth, minHeight, maxWidth, maxHeight);
			
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CoverArtPropertySizeConstraints)) {
				return false;
			}
			CoverArtPropertySizeConstraints compare = (CoverArtPropertySizeConstraints) obj;
			return new EqualsBuilder()
				.append(compare.minWidth, minWidth)
				.append(compare.minHeight, minHeight)
				.append(compare.maxWidth, maxWidth)
				.append(compare.maxHeight, maxHeight)
				.isEquals();
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(minWidth)
				.append(minHeight)
				.append(maxWidth)
				.append(maxHeight)
				.toHashCode();
		}

		/**
		 * An absent minimum becomes 0 and an absent maximum becomes Integer.MAX_VALUE, and
		 * intValue truncates the doubles, so a minWidth of 299.9 becomes 299. A new delegate is
		 * built on every complies call.
		 */
		private CoverArtConstraints coverArtConstraintsDelegate() {
			return ApproximateCoverArtSizeConstraints.exact(
					new CoverArtDimension(minWidth.or(0.0).intValue(),minHeight.or(0.0).intValue()), 
					new CoverArtDimension(maxWidth.or((double) Integer.MAX_VALUE).intValue(), maxHeight.or((double) Integer.MAX_VALUE).intValue()));
		}

		@Override
		public boolean complies(Artwork art) throws IOException {
			return coverArtConstraintsDelegate().complies(art);
		}

		@Override
		public boolean complies(ImageInfo image,EvaluationParameters evalParams) {
			return coverArtConstraintsDelegate().complies(image, evalParams);
		}

		@Override
		public boolean complies(CoverArtResult result, EvaluationParameters evalParams) {
			return coverArtConstraintsDelegate().complies(result, evalParams);
		}
		
	}

	/**
	 * Stored as passed in, without a copy; the predicate given to the superclass keeps a reference
	 * to the same array.
	 */
	private final CoverArtConstraints[] constraints;
	
	public CoverArtConstraintsProperty(CoverArtConstraints[] constraints, HttpClientConfiguration httpConfig) {
		super(PropertyKeys.COVER_ART, createPredicate(constraints,httpConfig));
		
		this.constraints = constraints;
	}

	public CoverArtConstraintsProperty(CoverArtConstraints... constraints) {
		// Uses the null HTTP configuration, so constraints are evaluated without real HTTP
		// settings.
		this(constraints, HttpClientConfigurations.nullConfig());
	}

	private static com.google.common.base.Predicate<CoverArtResult> createPredicate(
			CoverArtConstraints[] constraints,HttpClientConfiguration httpConfig) {
		return new CoverArtResultConstraintsPredicate(httpConfig,constraints);
	}

	public Iterable<PropertyConstraints> getConstraints() {
		// Only instances of CoverArtSizeConstraints survive the filter. ImmutableList.copyOf
		// throws NullPointerException if the array holds a null.
		Iterable<CoverArtSizeConstraints> sizeConstraints 
			= Iterables.filter(ImmutableList.copyOf(constraints), CoverArtSizeConstraints.class);
		
		
		
				
		// Width and height must both be strictly above the unconstrained minimum, so a constraint
		// that raises only the width is ignored here.
		Iterable<CoverArtSizeConstraints> minSizeConstraints = Iterables.filter(sizeConstraints,
				new Predicate<CoverArtSizeConstraints>() {
					@Override
					public boolean apply(CoverArtSizeConstraints c) {
						if (c.getMinimumAllowable() != null) {
							if (c.getMinimumAllowable().getWidth() > NoConstraintsCoverArtSizeConstraints.INSTANCE.getMinimumAllowable().getWidth()) {
								if (c.getMinimumAllowable().getHeight() > NoConstraintsCoverArtSizeConstraints.INSTANCE.getMinimumAllowable().getHeight()) {
									return true;
								}
							}
						}
						return false;
					};
				});
		
		Iterable<CoverArtSizeConstraints> maxSizeConstraints = Iterables.filter(sizeConstraints,
				new Predicate<CoverArtSizeConstraints>() {
					@Override
					public boolean apply(CoverArtSizeConstraints c) {
						if (c.getMaximum() != null) {
							if (c.getMaximum().getWidth() < NoConstraintsCoverArtSizeConstraints.INSTANCE.getMaximum().getWidth()) {
								if (c.getMaximum().getHeight() < NoConstraintsCoverArtSizeConstraints.INSTANCE.getMaximum().getHeight()) {
									return true;
								}
							}
						}
						return false;
					}
				});

		// Only the first qualifying constraint is used, and the minimum and maximum may come from
		// two different constraints.
		Optional<CoverArtSizeConstraints> minSize = Optional.fromNullable(Iterables.getFirst(minSizeConstraints, null));
		Optional<Double> minWidth = minSize.isPresent() ? Optional.of((double) minSize.get().getMinimumAllowable().getWidth()) : Optional.<Double>absent();
		Optional<Double> minHeight = minSize.isPresent() ? Optional.of((double) minSize.get().getMinimumAllowable().getHeight()) : Optional.<Double>absent();
		
		Optional<CoverArtSizeConstraints> maxSize = Optional.fromNullable(Iterables.getFirst(maxSizeConstraints, null));
		Optional<Double> maxWidth = maxSize.isPresent() ? Optional.of((double) maxSize.get().getMaximum().getWidth()) : Optional.<Double>absent();
		Optional<Double> maxHeight = maxSize.isPresent() ? Optional.of((double) maxSize.get().getMaximum().getHeight()) : Optional.<Double>absent();
		
		// The list always has exactly one element; with no qualifying size constraints all four
		// bounds are absent.
		return ImmutableList.<PropertyConstraints>of(
				new CoverArtPropertySizeConstraints(minWidth, minHeight, maxWidth, maxHeight));
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CoverArtConstraintsProperty)) {
			return false;
		}
		CoverArtConstraintsProperty compare = (CoverArtConstraintsProperty) obj;
		// EqualsBuilder compares the two arrays element by element, so arrays with equal contents
		// in the same order make equal properties.
		return new EqualsBuilder()
			.append(compare.constraints, constraints)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(constraints)
			.toHashCode();
	}
	
	
}
