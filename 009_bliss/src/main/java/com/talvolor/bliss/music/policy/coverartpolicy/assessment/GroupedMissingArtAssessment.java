/*
 * Groups assessments of files that have no cover art, and offers responses that supply art for
 * them. Besides the members, it holds an optional compliant image found elsewhere, a flag for
 * whether any noncompliant art exists, the album, a storage strategy installer and the
 * constraints. These extra values are read only by getResponses, and the serialisation proxy
 * carries all of them so the rebuilt object can still produce responses. The base class always
 * gets an empty response list, because responses are built on demand from the broker's
 * CoverArtPolicyContext. getDetail names every file that lacks art.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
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

/**
 * One or more files have no cover art.
 */
public class GroupedMissingArtAssessment extends GroupedCoverArtAssessment<MissingArtCoverArtAssessment> implements Serializable
{
    /**
     * Identification keyed by this class's simple name, with summary "Missing art"; getId returns
     * it.
     */
    public static final ComplianceAssessmentIdentification MISSING = ComplianceAssessmentIdentification.valueOf(GroupedMissingArtAssessment.class.getSimpleName()).withSummary("Missing art");

    public static final String NAME = "Missing art";
    
    /**
     * When populated, getResponses offers only a response that reapplies this image, and ignores
     * the cache and the lookup.
     */
    private final Option<ImageInfo> anyCompliantArt;
    /**
     * Chooses which threshold arguments are passed to CoverArtUtils when no compliant art is
     * available.
     */
    private final boolean anyNoncompliantArt;
    private final Album album;
    private final StorageStrategyInstaller ssi;
    private final CoverArtConstraints[] constraints;
    
    public GroupedMissingArtAssessment(Collection<? extends MissingArtCoverArtAssessment> missingArt, Option<ImageInfo> anyCompliantArt, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi, CoverArtConstraints[] constraints)
    {
        // The stored original responses stay empty; candidate responses come from getResponses
        // instead.
        super(missingArt, ImmutableList.<Response>of());
        this.anyCompliantArt = anyCompliantArt;
        this.anyNoncompliantArt = anyNoncompliantArt;
        this.album = album;
        this.ssi = ssi;
        this.constraints = constraints;
    }

    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        // The proxy receives the same six values as the constructor, so readResolve rebuilds an
        // equal instance.
        return new GroupedMissingArtAssessmentSerialisationProxy(getGroupedAssessments(), anyCompliantArt, anyNoncompliantArt, album, ssi, constraints);
    }
    
    private static final class GroupedMissingArtAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<MissingArtCoverArtAssessment>
    {
        private final Option<ImageInfo> anyCompliantArt;
        private final boolean anyNoncompliantArt;
        private final Album album;
        private final StorageStrategyInstaller ssi;
        private final CoverArtConstraints[] constraints;

        public GroupedMissingArtAssessmentSerialisationProxy(Collection<? extends MissingArtCoverArtAssessment> groupedAssessments, Option<ImageInfo> anyCompliantArt, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi, CoverArtConstraints[] constraints )
        {
            super(groupedAssessments, ImmutableList.<Response>of());
            this.anyCompliantArt = anyCompliantArt;
            this.anyNoncompliantArt = anyNoncompliantArt;
            this.album = album;
            this.ssi = ssi;
            this.constraints = constraints;
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            return new GroupedMissingArtAssessment(groupedAssessments, anyCompliantArt, anyNoncompliantArt, album, ssi, constraints);
        }
    }

    @Override
    public String getSummary()
    {
        // With two or more grouped files, the summary is the generic NAME. With zero or one file,
        // the base class's summary is used.
        if (getGroupedAssessments().size() > 1)
            return NAME;
        return super.getSummary();
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDetail()
    {
        // Flattens each member's descriptive target files into one lazy iterable.
        // ImmutableList.copyOf snapshots each member's files when the iterable is walked.
        Iterable<File> files = Iterables.concat(Collections2.transform(getGroupedAssessments(), new Function<MissingArtCoverArtAssessment, Iterable<File>>() {
            @Override
            public Iterable<File> apply(MissingArtCoverArtAssessment assessment)
            {
                return ImmutableList.copyOf(assessment.getDescriptiveTargetFiles());
            }
        }));
        // File names come from FileFunctions.NAME and are joined with ", ", skipping nulls.
        // Example: two files a.mp3 and b.mp3 give "Missing art from " followed by the joined form
        // of "a.mp3, b.mp3".
        return new StringBuilder("Missing art from ").append(joinMakeTailItemsStartLowerCase(Joiner.on(", ").skipNulls(), Iterables.transform(files, FileFunctions.NAME))).toString();
    }
    
    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker)
    {
        // The function is given to the broker for CoverArtPolicyContext. Each Response it yields
        // is lazily turned into a ResponseHolder by RESPONSE_HOLDER.
        return Iterables.transform(broker.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<? extends Response>>() {
            @Override
            public Iterable<? extends Response> apply(CoverArtPolicyContext ctx)
            {
                if (anyCompliantArt.populated())
                    return ImmutableList.of(createReapplyResponse(anyCompliantArt.get(), ctx));
                
                // Without noncompliant art, the lookup gets 0.75 and 0.85. With noncompliant art,
                // it gets the three-value overload 0.75, 0.5, 0.75. The constraints are passed in
                // both cases.
                return !anyNoncompliantArt 
                            ? CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getWebCoverArtLookupStrategy(), ssi, ctx.getHttpConfiguration(), 0.75, 0.85, constraints)
                            : CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getWebCoverArtLookupStrategy(), ssi, ctx.getHttpConfiguration(), 0.75, 0.5, 0.75, constraints);
            }
            
            // Wraps the existing compliant image in a UserResponseCoverArtAssist with the value
            // 1.0 and this group's installer; ctx is not read.
            private Response createReapplyResponse(ImageInfo extantCompliant, CoverArtPolicyContext ctx)
            {
                return new UserResponseCoverArtAssist(extantCompliant, 1.0, ssi);
            }
        }), ResponseHolderFunctions.RESPONSE_HOLDER);
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return MISSING;
    }

}
