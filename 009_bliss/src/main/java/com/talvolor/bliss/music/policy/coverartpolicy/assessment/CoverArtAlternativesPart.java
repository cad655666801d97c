/*
 * Represents the cover art alternatives for one album as an assessment part whose responses are
 * candidate replacement images. The public constructor takes the album, its constraints and the
 * storage installer from an AlbumCoverArtAssessment. getResponses later passes those three values
 * to CoverArtUtils, together with a CoverArtPolicyContext supplied by the broker. Serialisation
 * goes through a proxy that holds the same three values.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.DefaultCoverArtComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Denotes a potential replacement image
 */
public class CoverArtAlternativesPart extends DefaultCoverArtComplianceAssessmentPart implements Serializable
{
    public static final String NAME = CoverArtAlternativesPart.class.getSimpleName();
    private final Album album;
    /** Constraints used to generate the alternatives */
    private final CoverArtConstraints[] constraints;
    /** Installer we should use */
    private final StorageStrategyInstaller installer;


    public CoverArtAlternativesPart(final AlbumCoverArtAssessment albumAssessment)
    {
        this(albumAssessment.getAlbum(), AlbumCoverArtAssessmentImpl.getConstraintsAsArray(albumAssessment), albumAssessment.getStorageStrategyInstaller());
    }


    private CoverArtAlternativesPart(final Album album, final CoverArtConstraints[] constraints, final StorageStrategyInstaller installer)
    {
        // Compliance is fixed at IRRELEVANT for every instance. The description is built here from
        // the album, so rebuilding a part through this constructor on read recomputes it.
        super(NAME, ComplianceState.IRRELEVANT, "Cover art alternatives for "+ModelUtils.getAlbumByArtistString(album));
        this.album = album;
        this.constraints = constraints;
        this.installer = installer;
    }

    /**
     * Writes a proxy in place of this object, so only album, constraints and installer reach the
     * stream.
     */
    private Object writeReplace() throws ObjectStreamException
    {
        return new CoverArtAlternativesPartSerialisationProxy(album, constraints, installer);
    }

    private static final class CoverArtAlternativesPartSerialisationProxy implements Serializable
    {
        private final Album album;
        private final CoverArtConstraints[] constraints;
        private final StorageStrategyInstaller installer;

        public CoverArtAlternativesPartSerialisationProxy(final Album album, final CoverArtConstraints[] constraints, final StorageStrategyInstaller installer)
        {
            this.album = album;
            this.constraints = constraints;
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new CoverArtAlternativesPart(album, constraints, installer);
        }
    }

    @Override
    public Iterable<ResponseHolder> getResponses(final ResponseBroker broker)
    {
        // The broker applies the function with a CoverArtPolicyContext and returns an iterable of
        // response iterables. The context supplies the lookup strategy and HTTP configuration; the
        // other arguments come from this part's fields.
        Iterable<Iterable<? extends Response>> iterableOfIterables = broker.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<? extends Response>>()
        {
            @Override
            public Iterable<? extends Response> apply(final CoverArtPolicyContext ctx)
            {
                // The three 0.5 arguments are passed as they stand, along with the same
                // constraints array this part holds.
                return CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getWebCoverArtLookupStrategy(), installer,
                        ctx.getHttpConfiguration(),
                        0.5,
                        0.5,
                        0.5,
                        constraints);
            }
        });

        // Iterables.transform gives a lazy view, so RESPONSE_HOLDER wraps each inner iterable only
        // as the result is iterated, and again on every new iteration.
        return Iterables.transform(iterableOfIterables, ResponseHolderFunctions.RESPONSE_HOLDER);
    }


    /**
     * Fixed text without the album name, unlike the description.
     */
    @Override
    public String getSummary()
    {
        return "Cover art alternatives";
    }
}
