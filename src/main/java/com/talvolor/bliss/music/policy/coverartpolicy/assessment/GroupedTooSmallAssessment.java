/*
 * Gathers too-small art assessments for an album under the TOO_SMALL identifier and offers
 * replacement art found through cache and lookup. Each offered response is wrapped by the
 * context's response decorator together with the first grouped assessment, so the response stays
 * tied to the problem it remedies. The album, the installer and a flag for existing non-compliant
 * art are captured at construction, and the super class gets an empty response list. Serialisation
 * goes through a proxy holding the same fields.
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
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public class GroupedTooSmallAssessment<T extends TooSmallCoverArtAssessment> extends GroupedSizeAssessment<T> implements Serializable {

	public static final ComplianceAssessmentIdentification TOO_SMALL = ComplianceAssessmentIdentification.valueOf(GroupedTooSmallAssessment.class.getSimpleName()).withSummary("Art is too small");
	/**
	 * Used only to warn when a response cannot be paired with an assessment.
	 */
	private static final Logger LOG = Logger.getLogger(GroupedTooSmallAssessment.class);

	/**
	 * Chooses the first lookup threshold passed to createResponsesFromCacheAndLookup.
	 */
	private final boolean anyNoncompliantArt;
	private final Album album;
	private final StorageStrategyInstaller ssi;

	public GroupedTooSmallAssessment(Collection<? extends T> sizeAssements, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi) {
        super(sizeAssements, ImmutableList.<Response>of());
        this.anyNoncompliantArt = anyNoncompliantArt;
        this.album = album;
		this.ssi  = ssi;
    }

    private Object writeReplace() throws ObjectStreamException {
		return new GroupedTooSmallAssessmentSerialisationProxy(getGroupedAssessments(), anyNoncompliantArt, album, ssi);
	}

	private static final class GroupedTooSmallAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<TooSmallCoverArtAssessment> {

		private final boolean anyNoncompliantArt;
		private final Album album;
		private final StorageStrategyInstaller ssi;

		public GroupedTooSmallAssessmentSerialisationProxy(Collection<? extends TooSmallCoverArtAssessment> collection, boolean anyNoncompliantArt, Album album, StorageStrategyInstaller ssi) {
			super(collection, ImmutableList.<Response>of());
			this.anyNoncompliantArt = anyNoncompliantArt;
            this.album = album;
			this.ssi = ssi;
        }

		private Object readResolve() throws ObjectStreamException {
			// The type argument is fixed to TooSmallCoverArtAssessment on read, whatever subtype T
			// the original used.
			return new GroupedTooSmallAssessment<TooSmallCoverArtAssessment>(groupedAssessments, anyNoncompliantArt, album, ssi);
		}
	}

	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
		// Everything here is a lazy view, so the lookup and the wrapping happen only when the
		// caller iterates the holders.
		return Iterables.transform(
            broker.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<? extends Response>>() {
                @Override
                public Iterable<? extends Response> apply(final CoverArtPolicyContext ctx) {
                    return
                        Iterables.transform(
                            CoverArtUtils.createResponsesFromCacheAndLookup(album, ctx.getLookup(), ssi, anyNoncompliantArt ? 0.75 : 0.5, 0.85),
                            new Function<Response, Response>() {
                                @Override
                                public Response apply(Response arg0) {
									// With no grouped assessment there is nothing to pair the
									// response with, so it passes through unwrapped and a warning
									// is logged. The check runs once per response as the iteration
									// reaches it.
									if (getGroupedAssessments().isEmpty()) {
										LOG.warn("Grouped assessment array was empty, not wrapping response: " + arg0 + " using " + ctx.getResponseDecorator());
										return arg0;
									} else {
										// Only the first assessment in the collection's iteration
										// order is used, even when several are grouped.
										return ctx.getResponseDecorator().wrap(getGroupedAssessments().iterator().next(), arg0);
									}
                                }
                            });
                }
            }),
            ResponseHolderFunctions.RESPONSE_HOLDER);
	}

	@Override
	public ComplianceAssessmentIdentification getId() {
		return TOO_SMALL;
	}
}
