/*
 * Models an assessment of cover art pixel dimensions across image locations, with the current size
 * optional when it is unknown. The Builder requires either currentDimensionsAre or noDimensions
 * before build, which passes the builder to the default implementation's constructor.
 * Serialization swaps in a proxy that flattens the Optional to a nullable dimension, and
 * readResolve rebuilds through the builder. The interface also exposes shared identifications for
 * too-small, too-large and unreadable images.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseContexts;
import com.google.common.base.MoreObjects;

import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.util.Optional;

/**
 * Base type for a compliance assessment about art resolution ie in terms of pixels/pixels.
 */
public interface ArtworkResolutionCompliance extends CoverArtCompliance, CoverArtCompliance.WithImageLocations<ArtworkResolutionCompliance> {

	static class DefaultArtworkResolutionCompliance extends CoverArtCompliance.CoverArtComplianceWithLocations<ArtworkResolutionCompliance> implements
			ArtworkResolutionCompliance, CoverArtCompliance.WithReinstallResponses<ArtworkResolutionCompliance> {

		/**
		 * Empty means the size could not be determined; it is never null once built, because
		 * validate rejects a null Optional.
		 */
		private final Optional<Dimension2D> currentDim;

		public DefaultArtworkResolutionCompliance(Builder builder) {
			super(builder);
			this.currentDim = builder.currentDim;
		}

		private Object writeReplace() throws ObjectStreamException {
			return new DefaultArtworkResolutionComplianceSerialisationProxy(this);
		}

		private static final class DefaultArtworkResolutionComplianceSerialisationProxy
				extends CoverArtCompliance.CoverArtComplianceWithLocations.CoverArtComplianceWithLocationsSerialisationProxy {

			private final Dimension2D currentDim;

			public DefaultArtworkResolutionComplianceSerialisationProxy(
					DefaultArtworkResolutionCompliance part) {
				super(part);
				// java.util.Optional is not Serializable, so the proxy stores the dimension
				// itself, or null when it is empty.
				this.currentDim = part.currentDim.orElse(null);
			}

			private Object readResolve() throws ObjectStreamException {
				// currentDimensionsAre wraps with ofNullable, so a stored null comes back as
				// Optional.empty and a no-dimension assessment round-trips unchanged.
				return new DefaultArtworkResolutionCompliance(
						builder(ArtworkResolutionCompliance.builder().currentDimensionsAre(currentDim)
								.in(imageLocations)));
			}
		}

		@Override
		public void accept(AssessmentVisitor visitor) {
			// Double dispatch to the visitor's ArtworkResolutionCompliance overload.
			visitor.visit(this);
		}

		@Override
		public Optional<Dimension2D> getCurrentDimensions() {
			return currentDim;
		}

		@Override
		protected MoreObjects.ToStringHelper addToToString(MoreObjects.ToStringHelper toStringHelper) {
			// Adds the dimension to the inherited toString output; an empty Optional prints as
			// empty rather than being omitted.
			return toStringHelper.add("currentDim", currentDim);
		}
	}

	/**
	 * The id text comes from this interface's simple name, so renaming the interface changes the
	 * identification value.
	 */
	static final ComplianceAssessmentIdentification TOO_SMALL = ComplianceAssessmentIdentification
			.valueOf(ArtworkResolutionCompliance.class.getSimpleName())
			.withSummary("Art is too small");
	static final ComplianceAssessmentIdentification TOO_LARGE = ComplianceAssessmentIdentification
			.valueOf("GroupedTooLargeAssessment")
			.withSummary("Art is too large");

	Optional<Dimension2D> getCurrentDimensions();

	public static class Builder extends
			CoverArtCompliance.WithTargetedResponses.Builder<ArtworkResolutionCompliance, ResponseContexts.InstallPredeterminedImageContext, ArtworkResolutionCompliance.Builder>
			implements WithReinstallResponses<ArtworkResolutionCompliance> {

		/**
		 * Stays null until currentDimensionsAre or noDimensions is called, and validate throws in
		 * that case.
		 */
		public Optional<Dimension2D> currentDim;

		@Override
		protected void validate() {
			super.validate();

			if (null == currentDim) {
				throw new IllegalArgumentException("currentDim cannot be null");
			}
		}

		@Override
		public ArtworkResolutionCompliance build() {
			// Passes the default implementation's constructor to the inherited build, which does
			// the construction.
			return build(DefaultArtworkResolutionCompliance::new);
		}

		public Builder currentDimensionsAre(Dimension2D currentDim) {
			// A null argument gives Optional.empty, which has the same effect as noDimensions().
			this.currentDim = Optional.ofNullable(currentDim);
			return this;
		}

		public Builder noDimensions() {
			this.currentDim = Optional.empty();
			return this;
		}
	}

	/**
	 * Unlike the missing-art builder, this sets no state, id or descriptor; callers must supply
	 * them.
	 */
	static Builder builder() {
		return new Builder();
	}

	public static class BuilderImpl extends Builder {
	}

	/**
	 * Identifications for images that could not be read, kept alongside the size ids so callers
	 * can report them with the same kind of assessment.
	 */
	static final ComplianceAssessmentIdentification COULDNT_READ = ComplianceAssessmentIdentification
			.valueOf("CouldntRead")
			.withSummary("Couldn't read image");

	static final ComplianceAssessmentIdentification COULDNT_READ_IMAGE_ABOVE_MAX_SIZE = ComplianceAssessmentIdentification
			.valueOf("CouldntReadImageAboveMaxSize")
			.withSummary("Couldn't read image above max size");
}
