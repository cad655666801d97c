/*
 * Resizes an album's current cover art to target dimensions and reports the outcome as an
 * Execution. execute builds a ScalerImpl from the album, cover art and dimensions, runs it with
 * the storage strategy installer, and maps its (success, message) tuple or an IOException to a
 * successful or failed execution, logging to the activity log and flushing it on every exit.
 * Instances serialise through an immutable proxy built by chained copy methods; the probability is
 * not written, so deserialised instances use 1. ReduceDataSizeResponse extends it and replaces the
 * proxy so its own type survives.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.ScalerImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.Tuple;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Fields are protected and final so subclasses can read them for their own text and their own
 * serialisation proxies.
 */
public class ReduceSizeResponse extends DefaultResponse implements Serializable {

    private static final Logger LOG = Logger.getLogger(ReduceSizeResponse.class);

    // ----------------------------------------------------------------------
    // Protected
    // ----------------------------------------------------------------------

    protected static final int COST = 1;

    protected final StorageStrategyInstaller storageStrategyInstaller;
    protected final Dimension2D targetDimensions;
    protected final Album album;
    protected final CoverArtLocation currentCoverArt;
    /**
     * Only reported through getProbability; execute does not read it.
     */
    protected final double probability;

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public ReduceSizeResponse(
        final Album album,
        final CoverArtLocation currentCoverArt,
        final Dimension2D targetDimensions,
        final StorageStrategyInstaller storageStrategyInstaller) {
        // Defaults the probability to 1, the same value deserialisation uses.
        this(album, currentCoverArt, targetDimensions, storageStrategyInstaller, 1d);
    }

    public ReduceSizeResponse(
        final Album album,
        final CoverArtLocation currentCoverArt,
        final Dimension2D targetDimensions,
        final StorageStrategyInstaller storageStrategyInstaller,
        final double probability) {

        this.album = album;
        this.currentCoverArt = currentCoverArt;
        this.targetDimensions = targetDimensions;
        this.storageStrategyInstaller = storageStrategyInstaller;
        this.probability = probability;
    }

    // ----------------------------------------------------------------------
    // Serialisation Proxy Support
    // ----------------------------------------------------------------------

    private Object writeReplace() throws ObjectStreamException {
        // Private, so it applies only to instances whose runtime class is exactly this one; a
        // subclass needs its own writeReplace.
        return ReduceSizeResponseSerialisationProxy.create()
            .album(album)
            .currentCoverArt(currentCoverArt)
            .targetDimensions(targetDimensions)
            .storageStrategyInstaller(storageStrategyInstaller);
    }

    /**
     * Protected and not final so a subclass proxy can extend it and override each setter with its
     * own return type.
     */
    protected static class ReduceSizeResponseSerialisationProxy implements Serializable {

        // ----------------------------------------------------------------------
        // Protected
        // ----------------------------------------------------------------------

        protected final StorageStrategyInstaller storageStrategyInstaller;
        protected final Dimension2D targetDimensions;
        protected final Album album;
        protected final CoverArtLocation currentCoverArt;

        // ----------------------------------------------------------------------
        // Public
        // ----------------------------------------------------------------------

        public ReduceSizeResponseSerialisationProxy(final Album album, final CoverArtLocation currentCoverArt, final Dimension2D targetDimensions, final StorageStrategyInstaller storageStrategyInstaller) {
            this.album = album;
            this.currentCoverArt = currentCoverArt;
            this.targetDimensions = targetDimensions;
            this.storageStrategyInstaller = storageStrategyInstaller;
        }

        /**
         * Builds a new proxy with only the installer changed; the receiver is never modified, so
         * the setters can be chained in any order.
         */
        public ReduceSizeResponseSerialisationProxy storageStrategyInstaller(final StorageStrategyInstaller storageStrategyInstaller) {
            return new ReduceSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        public ReduceSizeResponseSerialisationProxy targetDimensions(final Dimension2D targetDimensions) {
            return new ReduceSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        public ReduceSizeResponseSerialisationProxy currentCoverArt(final CoverArtLocation currentCoverArt) {
            return new ReduceSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        public ReduceSizeResponseSerialisationProxy album(final Album album) {
            return new ReduceSizeResponseSerialisationProxy(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }

        /**
         * Every field starts null and must be set through the copy methods; a proxy left partly
         * unset resolves to a response with null fields.
         */
        public static ReduceSizeResponseSerialisationProxy create() {
            return new ReduceSizeResponseSerialisationProxy(null, null, null, null);
        }

        // ----------------------------------------------------------------------
        // Implementation
        // ----------------------------------------------------------------------

        private Object readResolve() throws ObjectStreamException {
            // Uses the four-argument constructor, so the rebuilt response has probability 1
            // whatever it was before writing.
            return new ReduceSizeResponse(album, currentCoverArt, targetDimensions, storageStrategyInstaller);
        }
    }

    // ----------------------------------------------------------------------
    // Implement Response
    // ----------------------------------------------------------------------

    @Override
    public Execution execute(final ActivityLog activityLog, final Platform platform) {
        // Created before the try block, so an exception from the scaler's constructor escapes
        // without logging or a flush.
        final ScalerImpl scaler = new ScalerImpl(album, currentCoverArt, targetDimensions);

        try {
            // Dereferences currentCoverArt, so it must be non-null; toString has the same
            // requirement.
            activityLog.log(ActivityLog.Level.DEBUG, "Reducing size of " + currentCoverArt.getIdentifier());
            // Flushing here writes the start entry out before the scale runs rather than only when
            // execute returns.
            activityLog.flush();

            // t.a is the success flag and t.b the reason text, which is used only on failure.
            final Tuple<Boolean, String> t = scaler.scale(storageStrategyInstaller);

            if (t.a) {
                activityLog.log(ActivityLog.Level.DEBUG, "Shrunk " + currentCoverArt.getIdentifier() + " to " + targetDimensions);
                // A successful resize costs COST, which is 1.
                return SuccessfulResponseExecution
                    .costing(COST)
                    .message("Shrunk to " + targetDimensions);
            } else {
                activityLog.log(ActivityLog.Level.DEBUG, "Failed to shrink " + currentCoverArt.getIdentifier() + ": " + t.b);
                return FailedResponseExecution.message(t.b);
            }
        } catch (IOException e) {
            // Only IOException is caught; other exceptions from the scaler propagate, though the
            // finally block still flushes the log.
            final String msg = "Failed to resize image for " + album + " as a problem occurred reading original or writing new files";
            activityLog.log(ActivityLog.Level.ERROR, msg);
            return FailedResponseExecution.message(msg, e);
        } finally {
            // Runs on every exit path, including both returns above, so entries logged just before
            // returning are written out.
            activityLog.flush();
        }
    }

    @Override
    public String getDescription() {
        return "Reduce resolution to " + targetDimensions;
    }

    @Override
    public URL getImageLocation() {
        // No preview image is offered; both location getters return null.
        return null;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Reduce resolution";
    }

    @Override
    public String toString() {
        // Gives, for example, "Reduce resolution to <dimensions> of <identifier>"; a subclass
        // overriding getDescription changes the first part.
        return getDescription() + " of " + currentCoverArt.getIdentifier();
    }

    public double getProbability() {
        return probability;
    }
}
