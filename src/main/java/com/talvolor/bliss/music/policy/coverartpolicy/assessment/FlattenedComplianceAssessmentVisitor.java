/*
 * Collects the assessments of one album's cover art, visited one at a time, into typed buckets and
 * then folds them into a single AlbumCoverArtCompliance built from report parts. Each visit method
 * sorts an assessment into one or more buckets. File and embedded visits also record which images
 * exist and which of them are compliant. createCompliance needs at least one album-level visit
 * first: it takes the first album assessment and turns each non-empty bucket into a grouped part
 * in a fixed order. Child responses are wrapped by the ResponseDecorator. The buckets are plain
 * lists shared by all methods, and reset empties every one so the instance can be reused.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtComplianceFromParts;
import com.talvolor.bliss.music.policy.coverartpolicy.CompositeStorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations;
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

/**
 * Not thread safe
 */
public class FlattenedComplianceAssessmentVisitor extends NoOpAssessmentVisitor {

    /**
     * Album-level assessments in visit order; only the first one added is ever read, through
     * singleAlbumAssessment.
     */
    private final Collection<AlbumCoverArtAssessment> albumAssessments = Lists.newArrayList();

    /**
     * File assessments of the NoFileButCompliant subtype, reported together as one
     * NoSuitableFileAssessment part.
     */
    private final Collection<NoFileButCompliantCoverArtAssessment> noFileButCompliantAssessments = Lists.newArrayList();
    /**
     * Embedded assessments that are neither structurally non-compliant nor missing-art; compliant
     * and non-compliant ones both land here, but only the non-compliant ones become a part.
     */
    private final Collection<EmbeddedCoverArtAssessment> embeddedAssessments = Lists.newArrayList();

    /**
     * Every size assessment, including the too-small and too-large ones, which are also copied
     * into the two lists below.
     */
    private final Collection<SizeCoverArtAssessment> sizeAssements = Lists.newArrayList();
    private final Collection<TooSmallCoverArtAssessment> tooSmallAssements = Lists.newArrayList();
    private final Collection<TooLargeCoverArtAssessment> tooLargeAssements = Lists.newArrayList();
    private final Collection<DataSizeCoverArtAssessment> dataSizeAssessments = Lists.newArrayList();

    /**
     * Assessments whose image could not be read.
     */
    private final Collection<CouldntReadCoverArtAssessment> corruptedAssessments = Lists.newArrayList();

    /**
     * Images from file or embedded assessments that have art and are compliant; each one is also
     * in extantArt.
     */
    private final Collection<ImageInfo> extantCompliantArt = Lists.newArrayList();
    private final Collection<ImageInfo> extantArt = Lists.newArrayList();

    /**
     * Non-compliant embedded assessments that are StructuralAssessments; they go here instead of
     * embeddedAssessments.
     */
    private final Collection<StructuralAssessment> uncompliantForStructuralReasons = Lists.newArrayList();
    private final Collection<MissingArtCoverArtAssessment> missingArt = Lists.newArrayList();

    /**
     * Every image format assessment; the incorrect ones appear both here and in the list below.
     */
    private final Collection<ImageFormatCoverArtAssessment> imageFormatAssessments = Lists.newArrayList();
    private final Collection<IncorrectImageFormatCoverArtAssessment> nonCompliantImageFormatAssessments = Lists.newArrayList();

    /**
     * Wraps each child response before it is stored in a part; see decorateResponses.
     */
    private final ResponseDecorator decorator;

    public FlattenedComplianceAssessmentVisitor(ResponseDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * Throws IllegalStateException unless an album-level assessment has been visited. The
     * compliant-art and all-art locations are passed as lazy views over this visitor's lists.
     */
    @Override
    public AlbumCoverArtCompliance createCompliance(Platform platform) {

        if (albumAssessments.isEmpty())
            throw new IllegalStateException("Cannot create " + Compliance.class.getSimpleName() + " without album level assessment");

        AlbumCoverArtAssessment albumAssessment = singleAlbumAssessment();

        return new AlbumCoverArtComplianceFromParts(
                albumAssessment.getAlbum(),
                albumAssessment,
                compliantCoverArt(),
                anyCoverArt(),
                getParts(albumAssessment, platform));
    }

    /**
     * Maps each compliant image to its location with ImageInfoFunctions.LOCATION, evaluated lazily
     * on iteration.
     */
    private Iterable<CoverArtLocation> compliantCoverArt() {
        return Iterables.transform(extantCompliantArt, ImageInfoFunctions.LOCATION);
    }

    private Iterable<CoverArtLocation> anyCoverArt() {
        return Iterables.transform(extantArt, ImageInfoFunctions.LOCATION);
    }

    /**
     * Returns the first album assessment added. With none visited, the iterator throws
     * NoSuchElementException; this also affects responsesFor.
     */
    private AlbumCoverArtAssessment singleAlbumAssessment() {
        return albumAssessments.iterator().next();
    }

    /**
     * Builds parts in a fixed order: file, embedded, missing or present art, wrong ID3 version,
     * too small, too large, general size, data size, unreadable, image format, then alternatives.
     * A creator returns null when its bucket has nothing to report, and null parts are skipped.
     */
    private ComplianceAssessmentPart[] getParts(AlbumCoverArtAssessment albumAssessment, Platform platform) {
        Collection<ComplianceAssessmentPart> parts = Lists.newArrayList();

        ComplianceAssessmentPart fileAssessmentPart = createFileAssessmentPart(platform);
        if (null != fileAssessmentPart)
            parts.add(fileAssessmentPart);

        ComplianceAssessmentPart embeddedAssessmentPart = createEmbeddedAssessmentPart(platform);
        if (null != embeddedAssessmentPart)
            parts.add(embeddedAssessmentPart);

        // Never null: with no missing art this yields a GroupedPresentArtAssessment, so a
        // present-or-missing part is always included.
        ComplianceAssessmentPart extantAssessmentPart = createMissingArtAssessmentPart(albumAssessment);
        if (null != extantAssessmentPart)
            parts.add(extantAssessmentPart);

        ComplianceAssessmentPart wrongId3VersionPart = createWrongId3VersionAssessmentPart(platform);
        if (null != wrongId3VersionPart)
            parts.add(wrongId3VersionPart);

        ComplianceAssessmentPart tooSmallAssessmentPart = createTooSmallAssessmentPart(albumAssessment);
        if (null != tooSmallAssessmentPart)
            parts.add(tooSmallAssessmentPart);

        ComplianceAssessmentPart tooLargeAssessmentPart = createTooLargeAssessmentPart(albumAssessment, platform);
        if (null != tooLargeAssessmentPart)
            parts.add(tooLargeAssessmentPart);

        // If there're either too small or too large results, don't bother to put the general size assessment in
        if (null == tooLargeAssessmentPart && null == tooSmallAssessmentPart) {
            // Example: one too-small assessment sits in both sizeAssements and tooSmallAssements.
            // The too-small part is added and this general part is skipped, so that assessment is
            // not reported twice.
            ComplianceAssessmentPart sizeAssessmentPart = createSizeAssessmentPart(platform);
            if (null != sizeAssessmentPart)
                parts.add(sizeAssessmentPart);
        }

        ComplianceAssessmentPart dataSizeAssessmentPart = createDataSizeAssessmentPart(platform);
        if (null != dataSizeAssessmentPart)
            parts.add(dataSizeAssessmentPart);

        ComplianceAssessmentPart corruptedAssessmentPart = createCorruptedAssessmentPart(platform);
        if (null != corruptedAssessmentPart)
            parts.add(corruptedAssessmentPart);

        ComplianceAssessmentPart imageFormatAssessmentPart = createImageFormatAssessmentPart(platform);
        if (null != imageFormatAssessmentPart)
            parts.add(imageFormatAssessmentPart);

        // Always add the cover art alternatives part
        parts.add(new CoverArtAlternativesPart(albumAssessment));

        return parts.toArray(new ComplianceAssessmentPart[parts.size()]);
    }

    /**
     * The incorrect-format part takes precedence. The general format part would hold the same
     * incorrect assessments, so it is built only when no format assessment is incorrect. Returns
     * null when no format was assessed.
     */
    private ComplianceAssessmentPart createImageFormatAssessmentPart(Platform platform) {
        if (!nonCompliantImageFormatAssessments.isEmpty()) return new DefaultGroupedCoverArtAssessment<>(
                nonCompliantImageFormatAssessments,
                responsesFor(nonCompliantImageFormatAssessments, platform),
                "Incorrect image format",
                IncorrectImageFormatCoverArtAssessment.INCORRECT_IMAGE_FORMAT);

        if (!imageFormatAssessments.isEmpty()) return new DefaultGroupedCoverArtAssessment<>(
                imageFormatAssessments,
                responsesFor(imageFormatAssessments, platform),
                "Image format",
                CorrectImageFormatCoverArtAssessment.CORRECT_IMAGE_FORMAT);

        return null;
    }

    private ComplianceAssessmentPart createCorruptedAssessmentPart(Platform platform) {
        if (corruptedAssessments.isEmpty())
            return null;
        return new GroupedCouldntReadAssessment(corruptedAssessments, responsesFor(corruptedAssessments, platform));
    }

    private ComplianceAssessmentPart createFileAssessmentPart(Platform platform) {
        if (noFileButCompliantAssessments.isEmpty())
            return null;
        return new NoSuitableFileAssessment(noFileButCompliantAssessments, responsesFor(noFileButCompliantAssessments, platform));
    }


    private ComplianceAssessmentPart createEmbeddedAssessmentPart(Platform platform) {
        // Copying the filtered view fixes the non-compliant subset now, so later additions to
        // embeddedAssessments do not change this part.
        Collection<EmbeddedCoverArtAssessment> uncompliantEmbedded = ImmutableList.copyOf(Collections2.filter(embeddedAssessments, CoverArtAssessmentPredicates.UNCOMPLIANT));

        if (uncompliantEmbedded.isEmpty())
            return null;

        return new GroupedEmbeddedAssessment(uncompliantEmbedded, responsesFor(uncompliantEmbedded, platform));
    }

    /**
     * If there are no missing art assessments, then there is enough art already (Even if it's not all in the right places).
     * If there is some missing then we'd better produce a Part detailing the fact that it's missing
     */
    private ComplianceAssessmentPart createMissingArtAssessmentPart(AlbumCoverArtAssessment albumAssessment) {
        if (missingArt.isEmpty())
            return new GroupedPresentArtAssessment();

        // Copying applies the installer function once per missing-art assessment into a fixed
        // list, which is then combined into one composite installer.
        Iterable<StorageStrategyInstaller> installers =
                ImmutableList.copyOf(Iterables.transform(missingArt, CoverArtAssessmentWithInstallerFunctions.INSTALLER));

        StorageStrategyInstaller ssi = new CompositeStorageStrategyInstaller(installers);

        // The second and third arguments come from a fresh walk of the album assessment: the first
        // compliant image if there is one, and whether any non-compliant image exists.
        return new GroupedMissingArtAssessment(missingArt,
                getFirstCompliantArt(albumAssessment),
                !getNonCompliantArt(albumAssessment).isEmpty(),
                albumAssessment.getAlbum(),
                ssi);
    }

    /**
     * Selects storage assessments that report themselves compliant; Predicates.not negates it for
     * the non-compliant search.
     */
    private static final Predicate<StorageCoverArtAssessment> IS_COMPLIANT = new Predicate<StorageCoverArtAssessment>() {
        public boolean apply(StorageCoverArtAssessment assessment) {
            return assessment.isCompliant();
        }
    };

    /**
     * Returns the first compliant image in the order the album assessment visits its children, or
     * none.
     */
    private Option<ImageInfo> getFirstCompliantArt(AlbumCoverArtAssessment albumCoverArtAssessment) {
        return Options.headOrNone(findImageInfo(albumCoverArtAssessment, IS_COMPLIANT));
    }

    private Collection<ImageInfo> getNonCompliantArt(AlbumCoverArtAssessment albumCoverArtAssessment) {
        return findImageInfo(albumCoverArtAssessment, Predicates.not(IS_COMPLIANT));
    }

    /**
     * Walks the album assessment with a throwaway visitor that looks only at embedded and file
     * assessments. It keeps the image of each one that matches the predicate and has art, in
     * visiting order. This visitor's own buckets are not touched.
     */
    private Collection<ImageInfo> findImageInfo(AlbumCoverArtAssessment albumCoverArtAssessment, final Predicate<StorageCoverArtAssessment> predicate) {
        final Collection<ImageInfo> infos = Lists.newArrayList();

        albumCoverArtAssessment.accept(new NoOpAssessmentVisitor() {
            public void visit(EmbeddedCoverArtAssessment compliantEmbedded) {
                extractAnyArt(compliantEmbedded);
            }

            public void visit(FileCoverArtAssessment compliantFile) {
                extractAnyArt(compliantFile);
            }

            private void extractAnyArt(StorageCoverArtAssessment assessment) {
                if (predicate.apply(assessment) && assessment.hasArt()) infos.add(assessment.getArt());
            }
        });

        return infos;
    }

    private ComplianceAssessmentPart createWrongId3VersionAssessmentPart(Platform platform) {
        if (uncompliantForStructuralReasons.isEmpty())
            return null;

        return new GroupedWrongId3VersionAssessment(uncompliantForStructuralReasons, responsesFor(uncompliantForStructuralReasons, platform));
    }

    private ComplianceAssessmentPart createSizeAssessmentPart(Platform platform) {
        if (sizeAssements.isEmpty())
            return null;

        return new GroupedSizeAssessment<>(sizeAssements, responsesFor(sizeAssements, platform));
    }

    private ComplianceAssessmentPart createTooSmallAssessmentPart(AlbumCoverArtAssessment assessment) {
        if (tooSmallAssements.isEmpty())
            return null;

        // Takes no responses, unlike the other parts; it gets the album, whether any non-compliant
        // art exists, and the album's storage strategy installer.
        return new GroupedTooSmallAssessment<>(tooSmallAssements, !getNonCompliantArt(assessment).isEmpty(), assessment.getAlbum(), assessment.getStorageStrategyInstaller());
    }

    private ComplianceAssessmentPart createTooLargeAssessmentPart(AlbumCoverArtAssessment assessment, Platform platform) {
        if (tooLargeAssements.isEmpty())
            return null;

        return new GroupedTooLargeAssessment<>(tooLargeAssements, responsesFor(tooLargeAssements, platform));
    }

    /**
     * For each child, fetches its responses using the first album assessment and an HTTP
     * configuration derived from the platform, then wraps each response through the decorator. An
     * album assessment must already be visited; an empty collection gives an empty list.
     */
    private List<Response> responsesFor(Collection<? extends CoverArtAssessment> assessments, Platform platform) {
        List<Response> responses = Lists.newArrayList();
        for (CoverArtAssessment child : assessments)
            responses.addAll(decorateResponses(child, child.getResponses(singleAlbumAssessment(), httpConfig(platform))));
        return responses;
    }

    private Collection<Response> decorateResponses(final CoverArtAssessment child, Collection<? extends Response> childResp) {
        // Returns a lazy view, so decorator.wrap runs when the caller iterates it, which here is
        // during addAll in responsesFor.
        return Collections2.transform(childResp, new Function<Response, Response>() {
            public Response apply(Response response) {
                return decorator.wrap(child, response);
            }
        });
    }

    /**
     * Protected so a subclass can supply a different HTTP configuration for response lookup.
     */
    protected HttpClientConfiguration httpConfig(Platform platform) {
        return BlissHttpClientConfigurations.fromPlatform(platform);
    }

    private ComplianceAssessmentPart createDataSizeAssessmentPart(Platform platform) {
        if (dataSizeAssessments.isEmpty())
            return null;

        return new GroupedDataSizeAssessment(dataSizeAssessments, responsesFor(dataSizeAssessments, platform));
    }

    // Visitor pattern
    public void visit(FileCoverArtAssessment fileAssessment) {
        // Records any art as existing, and also as compliant when the assessment is compliant; the
        // NoFileButCompliant subtype is kept as well for its own part.
        if (fileAssessment.hasArt()) {
            ImageInfo art = fileAssessment.getArt();
            extantArt.add(art);

            if (fileAssessment.isCompliant())
                extantCompliantArt.add(art);
        }

        if (fileAssessment instanceof NoFileButCompliantCoverArtAssessment)
            noFileButCompliantAssessments.add((NoFileButCompliantCoverArtAssessment) fileAssessment);
    }

    /**
     * Art bookkeeping matches the file visit.
     */
    public void visit(EmbeddedCoverArtAssessment embeddedAssessment) {
        if (embeddedAssessment.hasArt()) {
            ImageInfo art = embeddedAssessment.getArt();
            extantArt.add(art);

            if (embeddedAssessment.isCompliant())
                extantCompliantArt.add(art);
        }

        // A compliant StructuralAssessment fails this test and falls through to
        // embeddedAssessments.
        if (!embeddedAssessment.isCompliant() && embeddedAssessment instanceof StructuralAssessment)
            uncompliantForStructuralReasons.add((StructuralAssessment) embeddedAssessment);
        else if (!(embeddedAssessment instanceof MissingArtCoverArtAssessment))
            // otherwise we don't want it because we are already capturing it in missingArt
            embeddedAssessments.add(embeddedAssessment);
    }

    /**
     * Missing-art assessments are reported through missingArt and its installers, never through
     * the embedded part.
     */
    public void visit(MissingArtCoverArtAssessment missingArtCoverArtAssessment) {
        missingArt.add(missingArtCoverArtAssessment);
    }

    public void visit(DataSizeCoverArtAssessment dataSizeAssessment) {
        dataSizeAssessments.add(dataSizeAssessment);
    }

    public void visit(AlbumCoverArtAssessment albumLevelAssessment) {
        albumAssessments.add(albumLevelAssessment);
    }

    /**
     * Example: a TooLargeCoverArtAssessment is added to sizeAssements and tooLargeAssements; a
     * plain size assessment goes only to the first.
     */
    public void visit(SizeCoverArtAssessment sizeAssessment) {
        sizeAssements.add(sizeAssessment);
        if (sizeAssessment instanceof TooSmallCoverArtAssessment)
            tooSmallAssements.add((TooSmallCoverArtAssessment) sizeAssessment);
        else if (sizeAssessment instanceof TooLargeCoverArtAssessment)
            tooLargeAssements.add((TooLargeCoverArtAssessment) sizeAssessment);
    }

    public void visit(CouldntReadCoverArtAssessment corruptedCoverArtAssessment) {
        corruptedAssessments.add(corruptedCoverArtAssessment);
    }

    /**
     * Every format assessment goes to the first list; an incorrect one goes to the second as well.
     */
    public void visit(ImageFormatCoverArtAssessment imageFormatCoverArtAssessment) {
        imageFormatAssessments.add(imageFormatCoverArtAssessment);
        if (imageFormatCoverArtAssessment instanceof IncorrectImageFormatCoverArtAssessment)
            nonCompliantImageFormatAssessments.add((IncorrectImageFormatCoverArtAssessment) imageFormatCoverArtAssessment);
    }

    /**
     * Empties every bucket so the same instance can assess another album. Call it between albums,
     * because createCompliance always uses the first album assessment added.
     */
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
        imageFormatAssessments.clear();
        nonCompliantImageFormatAssessments.clear();
        uncompliantForStructuralReasons.clear();
    }
}
