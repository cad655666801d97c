/*
 * Provides visitors that walk cover art compliance assessments and collect results from them.
 * NoopAssessmentVisitor ignores every visit and reports empty collections.
 * ArtworkInfoAssessmentVisitor gathers expected locations, images from compliant existing art, and
 * resolution assessments. ArtworkSizeAssessmentVisitor feeds resolution assessments into an inner
 * info visitor, keeps the noncompliant ones, and createCompliance merges all that it has seen into
 * one result. Visitors keep mutable state across visits, so a result should be read only after
 * every visit, and reset clears the state for reuse.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtConstraintsAssessor;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.vavr.collection.List;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

public class AssessmentVisitors {

	/**
	 * Delegates to BlissHttpClientConfigurations with the platform; this class adds nothing to the
	 * configuration.
	 */
	public static HttpClientConfiguration httpConfig(Platform platform) {
		return BlissHttpClientConfigurations.fromPlatform(platform);
	}

	public static ArtworkInfoAssessmentVisitor findArt() {
		return new ArtworkInfoAssessmentVisitor();
	}

	public static class ArtworkInfoAssessmentVisitor extends NoopAssessmentVisitor {
		/**
		 * Images from locations judged compliant, added only by visits whose overall state is
		 * COMPLIANT.
		 */
		private final Collection<ImageInfo> extantCompliantArt = new ArrayList<>();
		/**
		 * Every location named by an existence assessment, whether the art there was missing or
		 * present.
		 */
		private final Collection<ImageLocation> expectedLocations = new ArrayList<>();
		/**
		 * All resolution assessments visited, compliant or not; the size visitor reads this to
		 * find dimensions.
		 */
		private final Collection<ArtworkResolutionCompliance> sizeAssessments = Lists
				.newArrayList();

		@Override
		public void visit(ArtworkMissingCompliance missingArtComp) {
			addAnyArt(missingArtComp);
		}

		/**
		 * Shared by the missing and exists visits, so expectedLocations covers both kinds; it
		 * returns the locations so the exists visit can filter them further.
		 */
		private Collection<ImageLocation> addAnyArt(
				ArtworkExistenceCompliance existenceComp) {
			Collection<ImageLocation> art = existenceComp.getArt();
			expectedLocations.addAll(art);
			return art;
		}

		@Override
		public void visit(ArtworkExistsCompliance extantArtComp) {
			Collection<ImageLocation> art = addAnyArt(extantArtComp);

			Collection<ImageLocation> missing = extantArtComp
					.getNonCompliantLocations();
			// Keeps the images of the locations that are not listed as noncompliant; for example,
			// art at {A, B} with B noncompliant yields only A's images.
			java.util.List<ImageInfo> compliantArt = List
					.ofAll(art)
					.filter(il -> !missing.contains(il))
					.flatMap(il -> il.getImages())
					.asJava();
			// The filtered images are computed every time, but they are kept only when the whole
			// assessment is COMPLIANT.
			if (ComplianceState.COMPLIANT == extantArtComp.getState()) {
				extantCompliantArt.addAll(compliantArt);
			}
		}

		@Override
		public void visit(ArtworkResolutionCompliance sizeAssessment) {
			sizeAssessments.add(sizeAssessment);
		}

		@Override
		public Collection<ImageInfo> compliantArt() {
			// Returns the internal list itself, so later visits or reset change what the caller
			// holds.
			return extantCompliantArt;
		}

		@Override
		public Iterable<ImageLocation> anyArt() {
			return expectedLocations;
		}
		@Override
		public void reset() {
			extantCompliantArt.clear();
			expectedLocations.clear();
			sizeAssessments.clear();
		}
	}

	public static ArtworkSizeAssessmentVisitor sizeVisitor(PolicyDescriptor pdDescriptor,
			Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance> capCreatorFromAssessments) {
		return new ArtworkSizeAssessmentVisitor(pdDescriptor, capCreatorFromAssessments);
	}

	public static class ArtworkSizeAssessmentVisitor extends NoopAssessmentVisitor {
		/**
		 * Only resolution visits are forwarded to this, so of its collections only sizeAssessments
		 * gets filled.
		 */
		private final ArtworkInfoAssessmentVisitor infoVisitor = findArt();
		private final Collection<ArtworkResolutionCompliance> nonComp = Lists
				.newArrayList();
		private final PolicyDescriptor pdDescriptor;
		private final Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance> capCreatorFromAssessments;

		public ArtworkSizeAssessmentVisitor(PolicyDescriptor pdDescriptor, Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance> capCreatorFromAssessments) {
			this.pdDescriptor = pdDescriptor;
			this.capCreatorFromAssessments = capCreatorFromAssessments;
		}

		@Override
		public void visit(ArtworkResolutionCompliance sizeAssessment) {
			// Every resolution assessment is forwarded, including compliant ones, so
			// createCompliance can still find the measured dimensions.
			infoVisitor.visit(sizeAssessment);
			if (ComplianceState.NONCOMPLIANT == sizeAssessment.getState()) {
				nonComp.add(sizeAssessment);
			}
		}

		@Override
		public void reset() {
			infoVisitor.reset();
			nonComp.clear();
		}

		/**
		 * Checks run in order: any noncompliant assessment wins, then the case with no known
		 * dimensions, then a compliant result carrying a dimension.
		 */
		public ArtworkResolutionCompliance createCompliance() {

			if (!nonComp.isEmpty()) {
				// The function receives the live internal list, not a snapshot.
				return capCreatorFromAssessments.apply(nonComp);
			}

			// No visited size assessment carries known dimensions, so the result is compliant with
			// no dimensions and no installer.
			if (List.ofAll(infoVisitor.sizeAssessments).forAll(c -> !c.getCurrentDimensions().isPresent())) {
				// forAll is true on an empty list, so a visitor that saw no resolution assessment
				// also ends up here.
				return CoverArtConstraintsAssessor.compliantBuilder(pdDescriptor)
						.description("Couldn't determine the size of the cover art")
						.noDimensions().noInstaller()
						.build();
			}
			// Uses the first distinct present dimension; for sizes [empty, 500x500, 600x600] it
			// reports 500x500. head cannot fail, because the check above guarantees at least one
			// present dimension.
			return CoverArtConstraintsAssessor.compliantBuilder(pdDescriptor).description("Artwork is the correct size")
					.currentDimensionsAre(
							List.ofAll(infoVisitor.sizeAssessments)
									.map(c -> c.getCurrentDimensions())
									.filter(Optional::isPresent)
									.map(Optional::get)
									.distinct()
									.head())
					.build();
		}
	}

	public static class NullAssessmentVisitor extends NoopAssessmentVisitor {
	}

	public static class UnimplAssessmentVisitor extends NoopAssessmentVisitor {
	}

	/**
	 * Gives every visit an empty body and every query an empty result, so subclasses override only
	 * the cases they handle.
	 */
	static abstract class NoopAssessmentVisitor implements AssessmentVisitor {

		@Override
		public void visit(ArtworkMissingCompliance missingArtComp) {
		}

		@Override
		public void visit(CoverArtCompliance comp) {

		}

		@Override
		public void visit(ArtworkExistsCompliance extantArtComp) {
		}

		@Override
		public void visit(ArtworkResolutionCompliance sizeAssessment) {
		}

		@Override
		public void visit(ArtworkDataSizeCompliance sizeAssessment) {
		}

		@Override
		public void visit(ArtworkImageFormatCompliance assessment) {
		}

		@Override
		public void reset() {
		}

		@Override
		public Collection<ImageInfo> compliantArt() {
			// A new immutable empty list, so callers cannot add to a no-op visitor's result.
			return ImmutableList.of();
		}

		@Override
		public Iterable<ImageLocation> anyArt() {
			return ImmutableList.of();
		}
	}
}
