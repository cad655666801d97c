/*
 * Offers the same resize as ReduceSizeResponse under a data-size title and description, inheriting
 * execute, so scaling and storage behave identically. Serialisation goes through a nested proxy:
 * writeReplace copies the album, cover art, target dimensions and installer into the proxy, and
 * readResolve rebuilds a ReduceDataSizeResponse from it. The probability is not carried across, so
 * a deserialised instance always reports 1.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;

import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Shrinks art but also tries to reduce the overall storage on that art.
 *
 */
public class ReduceDataSizeResponse extends ReduceSizeResponse implements Serializable {

    private static final Logger LOG = Logger.getLogger(ReduceDataSizeResponse.class);

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public ReduceDataSizeResponse(final Album album,
                                  final CoverArtLocation currentCoverArt,
                                  final Dimension2D targetDimensions,
                                  final StorageStrategyInstaller storageStrategyInstaller,
                                  final double probability) {
        // All state lives in the superclass fields; this subclass adds none of its own.
        super(album, currentCoverArt, targetDimensions, storageStrategyInstaller, probability);
    }

    // ----------------------------------------------------------------------
    // Implement Response
    // ----------------------------------------------------------------------

    @Override
    public String getDescription() {
        // Relies on the dimension object's toString, so the wording follows whichever Dimension2D
        // implementation was passed in.
        return "Reduce data size by reducing resolution to " + targetDimensions;
    }

    @Override
    public String getTitle() {
        return "Reduce data size";
    }

    // ----------------------------------------------------------------------
    // Serialisation Proxy Support
    // ----------------------------------------------------------------------

    private Object writeReplace() throws ObjectStreamException {
        // Needed even though the superclass declares one, because Java serialisation ignores a
        // private writeReplace inherited from a superclass; without it an instance would be
        // written directly rather than through the proxy. Each chained call returns a fresh proxy,
        // so the value returned is the last proxy in the chain.
        return ReduceDataSizeResponseSerialisationProxy.create()
            .album(album)
            .currentCoverArt(currentCoverArt)
            .targetDimensions(targetDimensions)
            .storageStrategyInstaller(storageStrategyInstaller);
    }

    /**
     * Every setter is overridden to return this subclass type; if one fell back to the superclass
     * version, the chain in writeReplace would end in a ReduceSizeResponseSerialisationProxy and
     * deserialise as a plain ReduceSizeResponse.
     */
    private static final class ReduceDataSizeResponseSerialisationProxy extends ReduceSizeResponseSerialisationProxy {

        // ----------------------------------------------------------------------
        // Public
        // ----------------------------------------------------------------------

        public ReduceDataSizeResponseSerialisationProxy(final Album album, final CoverArtLocation currentCoverArt, final Dimension2D targetDimensions, final StorageStrategyInstaller storageStrategyInstaller) {
            super(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        // ----------------------------------------------------------------------
        // Overridden from ReduceSizeResponseSerialisationProxy
        // ----------------------------------------------------------------------

        @Override
        public ReduceDataSizeResponseSerialisationProxy storageStrategyInstaller(final StorageStrategyInstaller storageStrategyInstaller) {
            // Copies the other three values from the inherited protected fields and replaces only
            // the installer, leaving the receiver unchanged.
            return new ReduceDataSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        @Override
        public ReduceDataSizeResponseSerialisationProxy targetDimensions(final Dimension2D targetDimensions) {
            return new ReduceDataSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        @Override
        public ReduceDataSizeResponseSerialisationProxy currentCoverArt(final CoverArtLocation currentCoverArt) {
            return new ReduceDataSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        @Override
        public ReduceDataSizeResponseSerialisationProxy album(final Album album) {
            return new ReduceDataSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        // ----------------------------------------------------------------------
        // Public
        // ----------------------------------------------------------------------

        public static ReduceDataSizeResponseSerialisationProxy create() {
            // Starts with every field null; writeReplace fills all four through the setters before
            // the proxy is written.
            return new ReduceDataSizeResponseSerialisationProxy(null, null, null, null);
        }

        // ----------------------------------------------------------------------
        // Implementation
        // ----------------------------------------------------------------------

        private Object readResolve() throws ObjectStreamException {
            // The probability is fixed at 1 because the proxy has no field to hold it.
            return new ReduceDataSizeResponse(album, currentCoverArt, targetDimensions, storageStrategyInstaller, 1);
        }
    }
}
