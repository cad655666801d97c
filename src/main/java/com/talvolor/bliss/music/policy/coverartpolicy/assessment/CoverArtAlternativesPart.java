/*
 * Offers alternative cover art for one album as a policy part whose compliance state is fixed as
 * irrelevant. getResponses asks the response broker to run a lookup against the current
 * CoverArtPolicyContext and wraps each resulting Response in a ResponseHolder. The album and
 * storage installer are the only state. They travel through serialization in a proxy that rebuilds
 * the part with the private constructor, which recomputes the description.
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
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CoverArtAlternativesPart extends DefaultCoverArtComplianceAssessmentPart implements Serializable {

    /**
     * Part name taken from the class's simple name.
     */
    public static final String NAME = CoverArtAlternativesPart.class.getSimpleName();
    private final Album album;
    private final StorageStrategyInstaller installer;


    /**
     * Takes the album and storage installer from an existing album assessment, so that assessment
     * must already hold both.
     */
    public CoverArtAlternativesPart(final AlbumCoverArtAssessment albumAssessment) {
        this(albumAssessment.getAlbum(), albumAssessment.getStorageStrategyInstaller());
    }

    private CoverArtAlternativesPart(final Album album, final StorageStrategyInstaller installer) {
        // Builds the description once, at construction, from the album-and-artist string.
        super(NAME, ComplianceState.IRRELEVANT, "Cover art alternatives for " + ModelUtils.getAlbumByArtistString(album));
        this.album = album;
        this.installer = installer;
    }

    /**
     * Serialization writes the proxy, which holds only the album and the installer.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CoverArtAlternativesPartSerialisationProxy(album, installer);
    }

    /**
     * broker.returnFromContext runs straight away, but Iterables.transform returns a lazy view.
     * RESPONSE_HOLDER is applied each time an element is read, so iterating twice wraps the same
     * responses again in new holders.
     */
    public Iterable<ResponseHolder> getResponses(final ResponseBroker broker) {
        return Iterables.transform(
            broker.returnFromContext(
                CoverArtPolicyContext.class,
                new Function<CoverArtPolicyContext, Iterable<? extends Response>>() {
                    @Override
                    public Iterable<? extends Response> apply(final CoverArtPolicyContext ctx) {
                        // Responses come from the cache and from the context's lookup, using this
                        // part's album and installer and fixed tuning arguments.
                        return CoverArtUtils.createResponsesFromCacheAndLookup(
                            album,
                            ctx.getLookup(),
                            installer,
                            0.5,
                            0.5,
                            0.5,
                            true
                        );
                    }
                }
            ),
            ResponseHolderFunctions.RESPONSE_HOLDER
        );
    }

    /**
     * Fixed summary, unlike the album-specific description.
     */
    public String getSummary() {
        return "Cover art alternatives";
    }

    private static final class CoverArtAlternativesPartSerialisationProxy implements Serializable {

        private final Album album;
        private final StorageStrategyInstaller installer;

        public CoverArtAlternativesPartSerialisationProxy(final Album album, final StorageStrategyInstaller installer) {
            this.album = album;
            this.installer = installer;
        }

        /**
         * Rebuilds the part through the private constructor, so the description is recomputed from
         * the album.
         */
        private Object readResolve() throws ObjectStreamException {
            return new CoverArtAlternativesPart(album, installer);
        }
    }
}
