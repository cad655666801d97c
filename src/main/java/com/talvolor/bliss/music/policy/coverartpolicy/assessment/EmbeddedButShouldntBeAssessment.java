/*
 * Flags embedded cover art that the storage strategy does not allow, so it is always
 * non-compliant. It offers one response that removes the embedded art, using the held storage
 * installer, and it is the only class here that dispatches itself to the visitor. It reports no
 * usable art, and getArt throws, so callers must check hasArt first. Serialization goes through a
 * proxy carrying only the installer.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.RemoveEmbeddedResponse;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class EmbeddedButShouldntBeAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment,Serializable  {

    /**
     * Handed to the removal response so that response works with the same storage strategy.
     */
    private final StorageStrategyInstaller installer;


    public EmbeddedButShouldntBeAssessment(final StorageStrategyInstaller installer) {
        this.installer = installer;
    }

    /**
     * Only the installer is written during serialization; the proxy rebuilds through the public
     * constructor.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new EmbeddedButShouldntBeAssessmentSerialisationProxy(installer);
    }

    private static final class EmbeddedButShouldntBeAssessmentSerialisationProxy implements Serializable {

        private final StorageStrategyInstaller installer;

        public EmbeddedButShouldntBeAssessmentSerialisationProxy(final StorageStrategyInstaller installer) {
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException {
            return new EmbeddedButShouldntBeAssessment(installer);
        }
    }

    @Override
    public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {

        // Ignores both arguments and builds a new single-element mutable list on each call.
        return Lists.newArrayList(new RemoveEmbeddedResponse(installer));
    }

    @Override
    public boolean isCompliant() {
        // The presence of embedded art is itself the violation, so this is never compliant.
        return false;
    }


    @Override
    public void accept(final AssessmentVisitor assessmentVisitor) {
        // Overrides the base no-op so the visitor's overload for this type runs.
        assessmentVisitor.visit(this);
    }

    @Override
    public ImageInfo getArt() {
        // Unlike the failed embedded assessment, which returns a null image object, this throws;
        // hasArt returning false is the guard callers must check.
        throw new UnsupportedOperationException(EmbeddedButShouldntBeAssessment.class.getSimpleName() + " cannot supply art");
    }

    @Override
    public boolean hasArt() {
        // Pairs with getArt: false here means getArt must not be called.
        return false;
    }

    @Override
    public String getDescription() {
        return "Embedded, but shouldn't be";
    }
    @Override
    public String getSummary() {
        // Overrides the inherited 10-character abbreviation with a one-word summary.
        return "Embedded";
    }
}
