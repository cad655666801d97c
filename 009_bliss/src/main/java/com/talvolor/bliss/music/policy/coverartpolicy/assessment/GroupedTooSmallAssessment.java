/*
 * Groups too-small cover-art assessments as a size group, and also holds whether noncompliant art
 * exists, the album, a storage strategy installer and constraints for building replacement
 * responses. The base class gets an empty response list, because getResponses builds responses
 * from the broker's CoverArtPolicyContext. It asks CoverArtUtils for candidates from the cache and
 * the lookup, then wraps each one with the context's response decorator against the first grouped
 * assessment. A nested proxy carries the members and the extra values across serialisation.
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
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public class GroupedTooSmallAssessment<T extends TooSmallCoverArtAssessment> extends GroupedSizeAssessment<T> implements Serializable
{
    /**
     * Identification keyed by this class's simple name, with summary "Art is too small"; getId
     * returns it.
     */
    public static final ComplianceAssessmentIdentification TOO_SMALL = ComplianceAssessmentIdentification.valueOf(GroupedTooSmallAssessment.class.getSimpleName()).withSummary("Art is too small");

    /**
     * Used only to warn when a response has to stay unwrapped because the group is empty.
     */
    private static final Logger LOG = Logger.getLogger(GroupedTooSmallAssessment.class);
    /**
     * Selects the first threshold passed to the lookup in getResponses.
     */
    private final boolean anyNoncompliantArt;
    private final Album album;
    private final StorageStrategyInstaller ssi;
    private final CoverArtConstraints[] constraints;
    
    public GroupedTooSmallAssessment(Collection<T> sizeAssements, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi, CoverArtConstraints[] constraints)
    {
        // The stored original responses stay empty; responses are produced by getResponses.
        super(sizeAssements, ImmutableList.<Response>of());
        this.anyNoncompliantArt = anyNoncompliantArt;
        this.album = album;
        this.ssi = ssi;
        this.constraints = constraints;
    }
    
    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        // Passes the members and all four extra values, so readResolve can rebuild a group that
        // still produces responses.
        return new GroupedTooSmallAssessmentSerialisationProxy(getGroupedAssessments(), anyNoncompliantArt, album, ssi, constraints);
    }
    
    /**
     * The proxy is typed on TooSmallCoverArtAssessment itself, so the rebuilt group always has
     * that type argument, whatever T was before serialisation.
     */
    @SuppressWarnings("unused")
    private static final class GroupedTooSmallAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<TooSmallCoverArtAssessment>
    {
        private final boolean anyNoncompliantArt;
        private final Album album;
        private final StorageStrategyInstaller ssi;
        private final CoverArtConstraints[] constraints;
        
        public GroupedTooSmallAssessmentSerialisationProxy(Collection<? extends TooSmallCoverArtAssessment> groupedAssessments, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi, CoverArtConstraints[] constraints)
        {
            super(groupedAssessments, ImmutableList.<Response>of());
            this.anyNoncompliantArt = anyNoncompliantArt;
            this.album = album;
            this.ssi = ssi;
            this.constraints = constraints;
        }
        
        private Object readResolve() throws ObjectStreamException
        {
            return new GroupedTooSmallAssessment<TooSmallCoverArtAssessment>(groupedAssessments, anyNoncompliantArt, album, ssi, constraints);
        }
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker)
    {
        return Iterables.transform(broker.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<? extends Response>>() {
            @Override
            public Iterable<? extends Response> apply(final CoverArtPolicyContext ctx) {
                // The first threshold is 0.75 when noncompliant art exists and 0.5 otherwise; 0.85
                // and the constraints stay fixed. Example: with anyNoncompliantArt false, the call
                // gets 0.5, 0.85.
                Iterable<? extends Response> wrappedResponses = 
                        Iterables.transform(
                                CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getWebCoverArtLookupStrategy(), ssi, ctx.getHttpConfiguration(), anyNoncompliantArt ? 0.75 : 0.5, 0.85, constraints),
                                new Function<Response, Response>() {
                                    @Override
                                    public Response apply(Response response)
                                    {
                                        // This runs lazily for each response as it is iterated.
                                        // With an empty group there is no assessment to wrap
                                        // against, so the response passes through unchanged after
                                        // a warning.
                                        if (getGroupedAssessments().isEmpty())
                                        {
                                            LOG.warn("Grouped assessment array was empty, not wrapping response: "+response+" using "+ctx.getResponseDecorator());
                                            return response;
                                        }
                                        // Only the first member given by the collection's iterator
                                        // is used, so which assessment is attached depends on the
                                        // collection the caller passed in.
                                        return ctx.getResponseDecorator().wrap(getGroupedAssessments().iterator().next(), response);
                                    }
                                }
                            );
                        
                return wrappedResponses;
            }
        }), ResponseHolderFunctions.RESPONSE_HOLDER);
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return TOO_SMALL;
    }

}
