/*
 * Models a noncompliant assessment listing the image locations where cover art was expected but
 * absent. builder() presets the NONCOMPLIANT state, the MISSING id and the missing-art policy
 * description, missingFrom supplies the locations, and build validates before creating the default
 * implementation. Serialization writes a proxy in place of the object, and the proxy rebuilds a
 * fresh instance through the same builder path.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;

import java.io.ObjectStreamException;
import java.util.Collection;

/**
 * Base interface for a missing art compliance assessment.
 */
public interface ArtworkMissingCompliance extends ArtworkExistenceCompliance {

	static class DefaultArtworkMissingCompliance
			extends ArtworkExistenceCompliance.DefaultArtworkExistenceCompliance implements ArtworkMissingCompliance {

		public DefaultArtworkMissingCompliance(MissingBuilder builder) {
			super(builder);
		}

		/**
		 * Java serialization calls this and writes the proxy instead of this object, so the stream
		 * never holds this class directly.
		 */
		private Object writeReplace() throws ObjectStreamException {
			return new DefaultArtworkMissingComplianceSerialisationProxy(
					this);
		}

		private static final class DefaultArtworkMissingComplianceSerialisationProxy
				extends ArtworkExistenceCompliance.DefaultArtworkExistenceCompliance.DefaultArtworkExistenceComplianceSerialisationProxy {

			public DefaultArtworkMissingComplianceSerialisationProxy(
					DefaultArtworkMissingCompliance part) {
				super(part);
			}

			/**
			 * Starts from a fresh builder() carrying the preset state, id and descriptor, adds the
			 * saved missing locations, and hands that to the inherited builder(...).
			 */
			private Object readResolve() throws ObjectStreamException {
				return new DefaultArtworkMissingCompliance(
						builder(ArtworkMissingCompliance.builder().missingFrom(
								nonCompIi)));
			}
		}

		@Override
		public void accept(AssessmentVisitor visitor) {
			// Double dispatch: passing this as the static type selects the visitor's
			// ArtworkMissingCompliance overload.
			visitor.visit(this);
		}
	}

	/**
	 * the art is missing from the specified image locations (aka anywhere where it was expected)
	 */
	static final ComplianceAssessmentIdentification MISSING = ComplianceAssessmentIdentification
			.valueOf(GroupedMissingArtCompliance.class.getSimpleName())
			.withSummary("Missing art");

	public static class MissingBuilder extends
			Builder<ArtworkMissingCompliance, MissingBuilder> {

		@Override
		protected void validate() {
			super.validate();
			// Only null is rejected; an empty collection of locations passes validation.
			if (null == nonCompIi) {
				throw new IllegalArgumentException(
						"missingLocations cannot be null");
			}
		}

		@Override
		public ArtworkMissingCompliance build() {
			// Validation runs first, so a builder without missingFrom throws here instead of
			// producing an assessment with null locations.
			validate();
			return new DefaultArtworkMissingCompliance(this);
		}

		public MissingBuilder missingFrom(Collection<ImageLocation> missingLocations) {
			// Stores the caller's collection reference as given; no copy is taken here.
			this.nonCompIi = missingLocations;
			return this.getThis();
		}
	}

	/**
	 * Every assessment built from here is NONCOMPLIANT with the MISSING id unless a caller
	 * overrides these afterwards.
	 */
	static MissingBuilder builder() {
		return new MissingBuilder().is(ComplianceState.NONCOMPLIANT)
				.id(MISSING).policyDescription(CoverArtPolicy.MISSING_DESCRIPTOR);
	}

}
