/*
 * Records that a cover image is smaller than the minimum allowable pixel size. Unlike the
 * too-large pixel case, it returns no responses at all. It does expose its installer through
 * getStorageStrategyInstaller. The minimum is either given directly or taken from the constraints'
 * minimum allowable size, and serialisation goes through a nested proxy that keeps the size as
 * whole pixels.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.collect.ImmutableList;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class TooSmallCoverArtAssessment extends MissizedCoverArtAssessment implements Serializable, CoverArtAssessmentWithInstaller {
    private final Dimension2D minSize;
    private final StorageStrategyInstaller installer;

    public TooSmallCoverArtAssessment(String sourceDescription, Dimension2D currentSize, CoverArtSizeConstraints constraints, StorageStrategyInstaller installer) {
        this(sourceDescription, currentSize, constraints.getMinimumAllowable(), installer);
    }

    public TooSmallCoverArtAssessment(String sourceDescription, Dimension2D currentSize, Dimension2D minSize, StorageStrategyInstaller installer) {
        super(sourceDescription, currentSize);
        this.minSize = minSize;
        this.installer = installer;
    }

    private Object writeReplace() throws ObjectStreamException {
        // Width and height are truncated to int, so 299.9 x 299.9 is restored as 299 x 299.
        return new TooSmallCoverArtAssessmentSerialisationProxy(getSourceDescription(), (int) getDimension().getWidth(), (int) getDimension().getHeight(), minSize, installer);
    }

    /*
    * Serialised form: stores the current size as whole pixels and rebuilds the assessment when read back.
    */
    private static final class TooSmallCoverArtAssessmentSerialisationProxy extends HasSizeCoverArtAssessment.HasSizeCoverArtAssessmentSerialisationProxy {
        private final Dimension2D minSize;
        private final StorageStrategyInstaller installer;
        private final String sourceDescription;

        public TooSmallCoverArtAssessmentSerialisationProxy(String sourceDescription, int width, int height, Dimension2D minSize, StorageStrategyInstaller installer) {
            super(width, height);
            this.sourceDescription = sourceDescription;
            this.minSize = minSize;
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException {
            return new TooSmallCoverArtAssessment(sourceDescription, new Dimension(width, height), minSize, installer);
        }
    }

    @Override
    protected String getTargetSizeDescription() {
        // A minimum of 300.0 x 300.0 reads "at least 300 x 300"; any fraction is dropped.
        return "at least " + (int) minSize.getWidth() + " x " + (int) minSize.getHeight();
    }

    @Override
    public StorageStrategyInstaller getStorageStrategyInstaller() {
        return installer;
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        // Returns an empty immutable list for any input, so this assessment proposes no response
        // of its own.
        return ImmutableList.of();
    }
}
