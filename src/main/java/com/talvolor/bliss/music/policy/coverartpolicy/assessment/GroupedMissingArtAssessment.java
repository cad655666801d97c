/*
 * Gathers missing-art assessments for an album into one "Missing art" entry and works out how to
 * supply art for it. The constructor records whether any compliant art exists and whether any
 * non-compliant art exists, along with the album and the storage installer. getResponses uses
 * these to pick one of three response strategies. The super class always receives an empty
 * response list, since responses are built on demand from the broker's context. Serialisation goes
 * through a proxy that carries the same fields and calls the public constructor on read.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class GroupedMissingArtAssessment extends GroupedCoverArtAssessment<MissingArtCoverArtAssessment> implements Serializable {

    /**
     * The identifier is keyed by this class's simple name, with "Missing art" as its summary.
     */
    public static final ComplianceAssessmentIdentification MISSING = ComplianceAssessmentIdentification.valueOf(GroupedMissingArtAssessment.class.getSimpleName()).withSummary("Missing art");
    public static final String NAME = "Missing art";

    /**
     * When populated, this is the only source of the response: the existing image is reapplied
     * instead of being looked up.
     */
    private final Option<ImageInfo> anyCompliantArt;
    /**
     * Consulted only when no compliant art is present, to choose between the two lookup parameter
     * sets.
     */
    private final boolean anyNoncompliantArt;
    private final Album album;
    private final StorageStrategyInstaller ssi;

    public GroupedMissingArtAssessment(Collection<? extends MissingArtCoverArtAssessment> missingArt, Option<ImageInfo> anyCompliantArt,
                                       boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi) {
        // An empty list is passed so that stored responses are never used; getResponses below
        // builds them instead.
        super(missingArt, ImmutableList.<Response>of());
        this.anyCompliantArt = anyCompliantArt;
        this.anyNoncompliantArt = anyNoncompliantArt;
        this.album = album;
        this.ssi = ssi;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new GroupedMissingArtAssessmentSerialisationProxy(getGroupedAssessments(), anyCompliantArt, anyNoncompliantArt, album, ssi);
    }

    private static final class GroupedMissingArtAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<MissingArtCoverArtAssessment> {

        private final Option<ImageInfo> anyCompliantArt;
        private final boolean anyNoncompliantArt;
        private final Album album;
        private final StorageStrategyInstaller ssi;

        public GroupedMissingArtAssessmentSerialisationProxy(Collection<? extends MissingArtCoverArtAssessment> groupedAssessments,
                Option<ImageInfo> anyCompliantArt, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi) {
            super(groupedAssessments, ImmutableList.<Response>of());
            this.anyCompliantArt = anyCompliantArt;
            this.anyNoncompliantArt = anyNoncompliantArt;
            this.album = album;
            this.ssi = ssi;
        }

        private Object readResolve() throws ObjectStreamException {
            return new GroupedMissingArtAssessment(groupedAssessments, anyCompliantArt, anyNoncompliantArt, album, ssi);
        }
    }

    @Override
    public String getSummary() {
        // With two or more grouped assessments the summary is the generic name; with one or none
        // it falls back to the inherited summary.
        if (getGroupedAssessments().size() > 1) {
            return NAME;
        } else {
            return super.getSummary();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDetail() {
        // Flattens every grouped assessment's descriptive target files into one sequence. copyOf
        // takes a snapshot of each assessment's files when the lazy view is iterated.
        Iterable<File> files = Iterables.concat(Collections2.transform(getGroupedAssessments(), new Function<MissingArtCoverArtAssessment, Iterable<File>>() {
            @Override
            public Iterable<File> apply(MissingArtCoverArtAssessment arg0) {
                return ImmutableList.copyOf(arg0.getDescriptiveTargetFiles());
            }
        }));
        // Only file names are joined, with ", ", and nulls are skipped, e.g. files a/x.jpg and
        // b/y.jpg are listed by their names x.jpg and y.jpg.
        return "Missing art from " + joinMakeTailItemsStartLowerCase(Joiner.on(", ").skipNulls(), Iterables.transform(files, FileFunctions.NAME));
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        // The context function runs through the broker, and each resulting response is wrapped
        // into a holder by RESPONSE_HOLDER.
        return Iterables.transform(broker.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<? extends Response>>() {
            @Override
            public Iterable<? extends Response> apply(CoverArtPolicyContext ctx) {
                Iterable<? extends Response> matchingResponse;
                // Compliant art elsewhere wins outright, producing exactly one reapply response.
                if (anyCompliantArt.populated()) {
                    matchingResponse = ImmutableList.<Response>of(createReapplyResponse(anyCompliantArt.get(), ctx));
                } else if (!anyNoncompliantArt) {
                    // With no art of any kind, the cache-and-lookup search runs with the
                    // two-threshold form (0.75, 0.85).
                    matchingResponse = CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getLookup(), ssi, 0.75, 0.85);
                } else {
                    // When only non-compliant art exists, the longer overload runs with a
                    // different parameter set (0.75, 0.5, 0.75, false).
                    matchingResponse = CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getLookup(), ssi, 0.75, 0.5, 0.75, false);
                }
                return matchingResponse;
            }

            // Builds a user response for the existing image with 1.0 as its value, installed
            // through the same ssi.
            private Response createReapplyResponse(ImageInfo extantCompliant, CoverArtPolicyContext ctx) {
                return new UserResponseCoverArtAssist(extantCompliant, 1.0, ssi);
            }
        }), ResponseHolderFunctions.RESPONSE_HOLDER);
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return MISSING;
    }
}
