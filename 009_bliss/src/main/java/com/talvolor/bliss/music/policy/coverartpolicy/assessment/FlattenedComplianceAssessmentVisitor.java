/*
 * Collects the assessments produced by one album's cover-art check and sorts each one by kind into
 * its own list as the visit methods are called. It then flattens those lists into one album
 * compliance made of grouped parts. Callers make all visits first and call createCompliance
 * afterwards. Every list is instance state shared by the visit methods and the part builders, so
 * reset must run before the same instance is reused for another album. Each grouped part gets its
 * children's responses, fetched with an HTTP configuration built from the platform and wrapped by
 * the decorator.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtComplianceFromParts;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.ImageInfoFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class FlattenedComplianceAssessmentVisitor extends NoOpAssessmentVisitor {
	/**
	 * Only the first entry is ever read, and at least one must be present before createCompliance
	 * runs.
	 */
	private final Collection<AlbumCoverArtAssessment> albumAssessments = Lists.newArrayList();
	private final Collection<NoFileButCompliantCoverArtAssessment> noFileButCompliantAssessments = Lists.newArrayList();
	private final Collection<EmbeddedCoverArtAssessment> embeddedAssessments = Lists.newArrayList();
	/**
	 * Holds every size assessment, including the too-small and too-large ones that are also kept
	 * in the two lists below.
	 */
	private final Collection<SizeCoverArtAssessment> sizeAssements = Lists.newArrayList();
	private final Collection<TooSmallCoverArtAssessment> tooSmallAssements = Lists.newArrayList();
	private final Collection<TooLargeCoverArtAssessment> tooLargeAssements = Lists.newArrayList();
	private final Collection<DataSizeCoverArtAssessment> dataSizeAssessments = Lists.newArrayList();
	private final Collection<CouldntReadCoverArtAssessment> corruptedAssessments = Lists.newArrayList();
	/**
	 * Filled in the same visits as extantArt, and always holds a subset of its entries.
	 */
	private final Collection<ImageInfo> extantCompliantArt = Lists.newArrayList();
	private final Collection<ImageInfo> extantArt = Lists.newArrayList();
	/**
	 * Non-compliant embedded assessments that are also StructuralAssessment instances, which feed
	 * the GroupedWrongId3VersionAssessment part.
	 */
	private final Collection<StructuralAssessment> uncompliantForStructuralReasons = Lists.newArrayList();
	private final Collection<MissingArtCoverArtAssessment> missingArt = Lists.newArrayList();
	
	private final Platform platform;
	private final ResponseDecorator decorator;
	
	public FlattenedComplianceAssessmentVisitor(Platform platform, ResponseDecorator decorator) {
		this.platform = platform;
		this.decorator = decorator;
	}

	@Override
	public AlbumCoverArtCompliance createCompliance() {
    	// The guard matters because singleAlbumAssessment, and responsesFor through it, read the
    	// first album entry and would fail with NoSuchElementException on an empty list.
    	if (albumAssessments.isEmpty()) throw new IllegalStateException("Cannot create " +  Compliance.class.getSimpleName() + " without album level assessment");
    	final AlbumCoverArtAssessment albumAssessment = singleAlbumAssessment();
    	
    	return new AlbumCoverArtComplianceFromParts(albumAssessment
    			.getAlbum(), albumAssessment, compliantCoverArt(), anyCoverArt(), getParts(albumAssessment));
    }
	
	/**
	 * Returns a lazy Guava view that maps locations on each iteration, so later visits or reset
	 * change what it yields.
	 */
	private Iterable<CoverArtLocation> compliantCoverArt() {
		return Iterables.transform(extantCompliantArt, ImageInfoFunctions.LOCATION);
	}
	
	private Iterable<CoverArtLocation> anyCoverArt() {
		return Iterables.transform(extantArt, ImageInfoFunctions.LOCATION);
	}

	/**
	 * Takes whichever album assessment was visited first, and relies on the caller having checked
	 * that the list is not empty.
	 */
	private AlbumCoverArtAssessment singleAlbumAssessment() {
		return albumAssessments.iterator().next();
	}

	/**
	 * Builds parts in a fixed order: unsuitable file, non-compliant embedded, missing or present
	 * art, structural, too small, too large, general size, data size, unreadable, and finally
	 * alternatives. Builders return null when they have nothing to report, and those nulls are
	 * skipped.
	 */
	private ComplianceAssessmentPart[] getParts(
			AlbumCoverArtAssessment albumAssessment) {
		Collection<ComplianceAssessmentPart> parts = Lists.newArrayList();
		
		ComplianceAssessmentPart fileAssessmentPart = createFileAssessmentPart();
		if (fileAssessmentPart != null) parts.add(fileAssessmentPart);
    	ComplianceAssessmentPart embeddedAssessmentPart = createEmbeddedAssessmentPart();
    	if (embeddedAssessmentPart != null) parts.add(embeddedAssessmentPart);
    	// The missing-art builder never returns null: with no missing art it yields a
    	// GroupedPresentArtAssessment, so every result contains a missing-or-present part.
    	ComplianceAssessmentPart extantAssessmentPart = createMissingArtAssessmentPart(albumAssessment);
    	if (extantAssessmentPart != null) parts.add(extantAssessmentPart);
    	ComplianceAssessmentPart wrongId3VersionPart = createWrongId3VersionAssessmentPart();
    	if (wrongId3VersionPart != null) parts.add(wrongId3VersionPart);
    	
    	ComplianceAssessmentPart tooSmallAssessmentPart = createTooSmallAssessmentPart(albumAssessment);
    	if (tooSmallAssessmentPart != null) parts.add(tooSmallAssessmentPart);
    	
    	ComplianceAssessmentPart tooLargeAssessmentPart = createTooLargeAssessmentPart(albumAssessment);
    	if (tooLargeAssessmentPart != null) parts.add(tooLargeAssessmentPart);
    	
    	// Because sizeAssements also holds every too-small and too-large child, the general size
    	// part is built only when neither specific part exists. For example, one too-small and one
    	// other size assessment give sizeAssements 2 entries and tooSmall 1, so only the too-small
    	// part is added.
    	if (tooLargeAssessmentPart == null && tooSmallAssessmentPart == null) {
    		ComplianceAssessmentPart sizeAssessmentPart = createSizeAssessmentPart();
        	if (sizeAssessmentPart != null) parts.add(sizeAssessmentPart);
    	}
    	
    	ComplianceAssessmentPart dataSizeAssessmentPart = createDataSizeAssessmentPart();
    	if (dataSizeAssessmentPart != null) parts.add(dataSizeAssessmentPart);
    	ComplianceAssessmentPart corruptedAssessmentPart = createCorruptedAssessmentPart();
    	if (corruptedAssessmentPart != null) parts.add(corruptedAssessmentPart);
    	
    	// Added unconditionally, so the array always has at least two entries: the
    	// missing-or-present part and this one.
    	parts.add(new CoverArtAlternativesPart(albumAssessment));
    	
    	return parts.toArray(new ComplianceAssessmentPart[parts.size()]);
	}

	private ComplianceAssessmentPart createCorruptedAssessmentPart() {
		if (corruptedAssessments.isEmpty()) return null;
		final GroupedCouldntReadAssessment assessment = new GroupedCouldntReadAssessment(corruptedAssessments, responsesFor(corruptedAssessments));
		return assessment;
	}

	private ComplianceAssessmentPart createFileAssessmentPart() {
		if (noFileButCompliantAssessments.isEmpty()) return null;
		final NoSuitableFileAssessment assessment = new NoSuitableFileAssessment(noFileButCompliantAssessments, responsesFor(noFileButCompliantAssessments));
		return assessment;
	}

	private ComplianceAssessmentPart createEmbeddedAssessmentPart() {
		// Filters to non-compliant children and copies them into an ImmutableList, so the part
		// holds a fixed snapshot rather than a live filtered view of embeddedAssessments, which
		// reset clears.
		final Collection<EmbeddedCoverArtAssessment> uncompliantEmbedded = ImmutableList.copyOf(Collections2.filter(embeddedAssessments, CoverArtAssessmentPredicates.UNCOMPLIANT));
		if (uncompliantEmbedded.isEmpty()) return null;
		final GroupedEmbeddedAssessment assessment = new GroupedEmbeddedAssessment(uncompliantEmbedded, responsesFor(uncompliantEmbedded));
		return assessment;
	}
	
	private ComplianceAssessmentPart createMissingArtAssessmentPart(
			AlbumCoverArtAssessment albumAssessment) {
		// When art is missing, the album assessment is walked again to find the first compliant
		// image and to learn whether any non-compliant image exists. These are passed along with
		// the album's constraints.
		if (missingArt.isEmpty()) return new GroupedPresentArtAssessment();
		final CoverArtConstraints[] constraints = AlbumCoverArtAssessmentImpl.getConstraintsAsArray(albumAssessment);
		final GroupedMissingArtAssessment assessment = new GroupedMissingArtAssessment(missingArt, getFirstCompliantArt(albumAssessment), !getNonCompliantArt(albumAssessment).isEmpty(), albumAssessment.getAlbum(), albumAssessment.getStorageStrategyInstaller(), constraints);
		return assessment;
	}
	
	/**
	 * Selects storage assessments by isCompliant, and its negation picks the non-compliant ones in
	 * getNonCompliantArt.
	 */
	private static final Predicate<StorageCoverArtAssessment> IS_COMPLIANT = new Predicate<StorageCoverArtAssessment>() {

		@Override
		public boolean apply(StorageCoverArtAssessment assessment) {
			return assessment.isCompliant();
		}
	};
	
	private Option<ImageInfo> getFirstCompliantArt(
			AlbumCoverArtAssessment albumCoverArtAssessment) {
		// Returns none when no compliant embedded or file assessment carries art, and otherwise
		// the first one in visiting order.
		return Options.headOrNone(findImageInfo(albumCoverArtAssessment, IS_COMPLIANT));
	}

	private Collection<ImageInfo> getNonCompliantArt(
			final AlbumCoverArtAssessment albumCoverArtAssessment) {
		return findImageInfo(albumCoverArtAssessment, Predicates.not(IS_COMPLIANT));
	}
	
	/**
	 * Walks the album assessment with a separate throwaway visitor, so this visitor's own lists
	 * are untouched. Only embedded and file assessments that pass the predicate and actually carry
	 * art contribute an image.
	 */
	private Collection<ImageInfo> findImageInfo(final AlbumCoverArtAssessment albumCoverArtAssessment, final Predicate<StorageCoverArtAssessment> predicate) {
		final Collection<ImageInfo> infos = Lists.newArrayList();
		albumCoverArtAssessment.accept(new NoOpAssessmentVisitor() {
			@Override
			public void visit(EmbeddedCoverArtAssessment compliantEmbedded) {
				extractAnyArt(compliantEmbedded);
			}
			
			@Override
			public void visit(FileCoverArtAssessment compliantFile) {
				extractAnyArt(compliantFile);
			}
			
			private void extractAnyArt(StorageCoverArtAssessment assessment) {
				if (predicate.apply(assessment) && assessment.hasArt()) infos.add(assessment.getArt());	
			}
			
		});
		return infos;
	}

	private ComplianceAssessmentPart createWrongId3VersionAssessmentPart() {
		if (uncompliantForStructuralReasons.isEmpty()) return null;
		final GroupedWrongId3VersionAssessment assessment = new GroupedWrongId3VersionAssessment(uncompliantForStructuralReasons, responsesFor(uncompliantForStructuralReasons));
		return assessment;
	}

	private ComplianceAssessmentPart createSizeAssessmentPart() {
		if (sizeAssements.isEmpty()) return null;
		final GroupedSizeAssessment<SizeCoverArtAssessment> assessment = new GroupedSizeAssessment<SizeCoverArtAssessment>(sizeAssements, responsesFor(sizeAssements));
		return assessment;
	}

	private ComplianceAssessmentPart createTooSmallAssessmentPart(
			AlbumCoverArtAssessment assessment) {
		if (tooSmallAssements.isEmpty()) return null;
		final CoverArtConstraints[] constraints = AlbumCoverArtAssessmentImpl.getConstraintsAsArray(assessment);
		// Built from album context rather than from pre-computed responses: it receives whether
		// non-compliant art exists, the album, its storage strategy installer and its constraints.
		final GroupedTooSmallAssessment<TooSmallCoverArtAssessment> assessment1 = new GroupedTooSmallAssessment<TooSmallCoverArtAssessment>(tooSmallAssements, !getNonCompliantArt(assessment).isEmpty(), assessment.getAlbum(), assessment.getStorageStrategyInstaller(), constraints);
		return assessment1;
	}

	private ComplianceAssessmentPart createTooLargeAssessmentPart(
			AlbumCoverArtAssessment assessment) {
		if (tooLargeAssements.isEmpty()) return null;
		final GroupedTooLargeAssessment<TooLargeCoverArtAssessment> assessment1 = new GroupedTooLargeAssessment<TooLargeCoverArtAssessment>(tooLargeAssements, responsesFor(tooLargeAssements));
		return assessment1;
	}
	
	/**
	 * Asks each child for responses against the first album assessment and a freshly built HTTP
	 * configuration, wraps each response with the decorator, and concatenates the results in child
	 * order.
	 */
	private List<Response> responsesFor(final Collection<? extends CoverArtAssessment> assessments) {
    	List<Response> responses = Lists.newArrayList();
    	for (CoverArtAssessment child : assessments) {
	    	Collection<? extends Response> childResp = child.getResponses(singleAlbumAssessment(), httpConfig());
	    	// decorateResponses returns a lazy transformed view, but addAll iterates it right
	    	// here, so wrap runs once per response at this point and the list holds the wrapped
	    	// results.
	    	responses.addAll(decorateResponses(child, childResp));
    	}
    	return responses;
    }

	private Collection<Response> decorateResponses(final CoverArtAssessment child,
			Collection<? extends Response> childResp) {
		return Collections2.transform(childResp, new Function<Response, Response>() {

			@Override
			public Response apply(Response response) {
				return decorator.wrap(child, response);
			}
		});
	}
    
    /**
     * Protected so a subclass can supply a different configuration; it is rebuilt from the
     * platform on every call, once per child in responsesFor.
     */
    protected HttpClientConfiguration httpConfig() {
		return HttpClientConfigurations.fromPlatform(platform);
	}

	private ComplianceAssessmentPart createDataSizeAssessmentPart() {
		if (dataSizeAssessments.isEmpty()) return null;
		final GroupedDataSizeAssessment assessment = new GroupedDataSizeAssessment(dataSizeAssessments, responsesFor(dataSizeAssessments));
		return assessment;
	}
	
    @Override
    public void visit(FileCoverArtAssessment fileAssessment) {
    	// Art is recorded whether or not the assessment is compliant, and only compliant art also
    	// goes into extantCompliantArt. File assessments other than
    	// NoFileButCompliantCoverArtAssessment contribute art but no grouped part.
    	if (fileAssessment.hasArt()) {
    		ImageInfo art = fileAssessment.getArt();
    		this.extantArt.add(art);
    		if (fileAssessment.isCompliant()) this.extantCompliantArt.add(art);
    	}
    	if (fileAssessment instanceof NoFileButCompliantCoverArtAssessment) {
    		noFileButCompliantAssessments.add((NoFileButCompliantCoverArtAssessment)fileAssessment);
    	}
    }
    
    @Override
    public void visit(EmbeddedCoverArtAssessment embeddedAssessment) {
    	if (embeddedAssessment.hasArt()) {
    		ImageInfo art = embeddedAssessment.getArt();
    		this.extantArt.add(art);
    		if (embeddedAssessment.isCompliant()) this.extantCompliantArt.add(art);
    	}
    	// A non-compliant structural assessment goes only to the structural list. Missing-art
    	// assessments are kept out of the embedded list, because the missing-art list is filled
    	// only by visit(MissingArtCoverArtAssessment). Compliant structural assessments fall
    	// through to the embedded list.
    	if (!embeddedAssessment.isCompliant() && embeddedAssessment instanceof StructuralAssessment) {
	    	uncompliantForStructuralReasons.add((StructuralAssessment)embeddedAssessment);
	    } else if (!(embeddedAssessment instanceof MissingArtCoverArtAssessment)) {
	        embeddedAssessments.add(embeddedAssessment);
    	}
    }
    
    @Override
    public void visit(MissingArtCoverArtAssessment missingArtCoverArtAssessment) {
    	missingArt.add(missingArtCoverArtAssessment);
    }
    
    @Override
    public void visit(DataSizeCoverArtAssessment dataSizeAssessment) {
    	dataSizeAssessments .add(dataSizeAssessment);
    }

    @Override
    public void visit(AlbumCoverArtAssessment albumLevelAssessment) {
    	albumAssessments.add(albumLevelAssessment);
    }
    
    @Override
    public void visit(SizeCoverArtAssessment sizeAssessment) {
    	this.sizeAssements.add(sizeAssessment);
    	// Each size assessment is also added to at most one of the too-small or too-large lists.
    	if (sizeAssessment instanceof TooSmallCoverArtAssessment) {
    		this.tooSmallAssements.add(((TooSmallCoverArtAssessment) sizeAssessment));
    	} else if (sizeAssessment instanceof TooLargeCoverArtAssessment) {
    		this.tooLargeAssements.add(((TooLargeCoverArtAssessment) sizeAssessment));
    	}
    }
    
    @Override
    public void visit(CouldntReadCoverArtAssessment corruptedCoverArtAssessment) {
    	corruptedAssessments.add(corruptedCoverArtAssessment);
    }
    
    @Override
    public void reset() {
    	albumAssessments.clear();
    	embeddedAssessments.clear();
    	extantArt.clear();
    	extantCompliantArt.clear();
    	noFileButCompliantAssessments.clear();
    	missingArt.clear();
    	sizeAssements.clear();
    	dataSizeAssessments.clear();
    	tooLargeAssements.clear();
    	tooSmallAssements.clear();
    	corruptedAssessments.clear();
    	uncompliantForStructuralReasons.clear();
    }
}
