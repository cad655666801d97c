/*
 * Records that a cover image's pixel dimensions exceed the allowed maximum, and offers one remedy:
 * a ReduceSizeResponse that shrinks the album's current art to that maximum. The storage context
 * supplies the album and its current art, and the installer is handed on to the response. The
 * maximum is either given directly or taken from the constraints' maximum. Serialisation goes
 * through a nested proxy: writeReplace puts the proxy in the stream, and the proxy's readResolve
 * builds a fresh assessment when it is read back.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ReduceSizeResponse;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class TooLargeCoverArtAssessment extends MissizedCoverArtAssessment implements Serializable {
    /**
     * Source of the album and its current cover art when the resize response is built.
     */
    private final StorageStrategyContext context;
    private final Dimension2D maxSize;
    private final StorageStrategyInstaller installer;

    /**
     * Make an assessment where the given image size is too large
     */
    public TooLargeCoverArtAssessment(String sourceDescription, Dimension2D currentSize, StorageStrategyContext context, CoverArtSizeConstraints constraints, StorageStrategyInstaller installer) {
        this(sourceDescription, currentSize, context, constraints.getMaximum(), installer);
    }

    /**
     * Make an assessment where the given image size is too large
     */
    public TooLargeCoverArtAssessment(String sourceDescription, Dimension2D currentSize, StorageStrategyContext context, Dimension2D maxSize, StorageStrategyInstaller installer) {
        super(sourceDescription, currentSize);
        this.context = context;
        this.maxSize = maxSize;
        this.installer = installer;
    }

    /**
     * Puts the proxy in the stream in place of this object; width and height are cast to int, so a
     * size of 640.7 x 480.2 is stored, and later restored, as 640 x 480.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new TooLargeCoverArtAssessmentSerialisationProxy(getSourceDescription(), (int) getDimension().getWidth(), (int) getDimension().getHeight(), context, maxSize, installer);
    }

    /*
     * Serialised form: stores the current size as whole pixels and rebuilds the assessment when read back.
     */
    private static final class TooLargeCoverArtAssessmentSerialisationProxy extends HasSizeCoverArtAssessment.HasSizeCoverArtAssessmentSerialisationProxy {
        private final StorageStrategyContext context;
        private final Dimension2D maxSize;
        private final StorageStrategyInstaller installer;
        private final String sourceDescription;

        public TooLargeCoverArtAssessmentSerialisationProxy(String sourceDescription, int width, int height, StorageStrategyContext context, Dimension2D maxSize, StorageStrategyInstaller installer) {
            super(width, height);
            this.sourceDescription = sourceDescription;
            this.context = context;
            this.maxSize = maxSize;
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException {
            // width and height are the pixel fields held by the parent proxy class; wrapping them
            // in a java.awt.Dimension restores the current size.
            return new TooLargeCoverArtAssessment(sourceDescription, new Dimension(width, height), context, maxSize, installer);
        }
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        // Returns exactly one response whatever album assessment or HTTP configuration is passed
        // in.
        return Lists.newArrayList(new ReduceSizeResponse(context.getAlbum(), context.getCurrentCoverArt(), maxSize, installer));
    }

    @Override
    protected String getTargetSizeDescription() {
        // Fractions are dropped, so a maximum of 1000.0 x 800.5 reads "at most 1000 x 800".
        return "at most " + (int) maxSize.getWidth() + " x " + (int) maxSize.getHeight();
    }
}
