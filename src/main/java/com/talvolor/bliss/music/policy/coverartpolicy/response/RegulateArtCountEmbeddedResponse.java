/*
 * Cuts the artwork stored in one storage node down to a single piece by passing the node and its
 * current artwork to EnforceArtCountStorageStrategyInstaller.regulateArtCount. execute logs before
 * and after, turns each of three checked failures into a failed execution with its own message,
 * and flushes the activity log on every exit. Serialisation goes through a proxy holding just the
 * storage node, and the probability is always 1.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.EnforceArtCountStorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

public class RegulateArtCountEmbeddedResponse extends DefaultResponse implements Serializable {

    /**
     * The only state; execute and the serialisation proxy both depend on it, and it must be
     * non-null since execute calls methods on it before the try block.
     */
    private final StorageNode storageNode;

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public RegulateArtCountEmbeddedResponse(final StorageNode sn) {
        this.storageNode = sn;
    }

    // ----------------------------------------------------------------------
    // Serialisation Proxy Support
    // ----------------------------------------------------------------------

    private Object writeReplace() throws ObjectStreamException {
        // Writes the proxy instead of this object; its readResolve turns it back into a response
        // holding the same deserialised node.
        return new RegulateArtCountEmbeddedResponseSerialisationProxy(storageNode);
    }

    private static final class RegulateArtCountEmbeddedResponseSerialisationProxy implements Serializable {

        // ----------------------------------------------------------------------
        // Private
        // ----------------------------------------------------------------------

        private final StorageNode storageNode;

        // ----------------------------------------------------------------------
        // Public
        // ----------------------------------------------------------------------

        public RegulateArtCountEmbeddedResponseSerialisationProxy(final StorageNode storageNode) {
            this.storageNode = storageNode;
        }

        // ----------------------------------------------------------------------
        // Implementation
        // ----------------------------------------------------------------------

        private Object readResolve() throws ObjectStreamException {
            return new RegulateArtCountEmbeddedResponse(storageNode);
        }
    }

    // ----------------------------------------------------------------------
    // Implement Response
    // ----------------------------------------------------------------------

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) {

        // Logged and flushed before the try, so the entry is written even if the work below fails.
        activityLog.log(ActivityLog.Level.DEBUG, "Removing all but one piece of art in " + storageNode.getLibraryRelativePath());
        activityLog.flush();

        try {
            // The artwork is read from the node right before regulating, so the count is enforced
            // against whatever art the node holds at execution time.
            EnforceArtCountStorageStrategyInstaller.regulateArtCount(storageNode, storageNode.getArtwork());
            activityLog.log(ActivityLog.Level.DEBUG, "Removed all but one piece of art in " + storageNode.getLibraryRelativePath());
            // Succeeds with a cost of 1 and no message, unlike ReduceSizeResponse which attaches
            // one.
            return SuccessfulResponseExecution.costing(1);
        } catch ( UnsupportedPropertyRetrievalException e) {
            // All three failure branches log the same DEBUG text; only the message returned in the
            // failed execution tells them apart.
            String msg = "Failed to remove all but one piece of art in " + storageNode.getLibraryRelativePath();
            activityLog.log(ActivityLog.Level.DEBUG, msg);
            // The exception is attached so its cause stays with the failure.
            return FailedResponseExecution.message("Failed to lookup artwork for " + storageNode + " because artwork is unsupported", e);
        } catch ( StorageNodeStoreException e ) {
            String msg = "Failed to remove all but one piece of art in " + storageNode.getLibraryRelativePath();
            activityLog.log(ActivityLog.Level.DEBUG, msg);
            // Store and IO failures produce identical messages; the attached exception's type is
            // what distinguishes them.
            return FailedResponseExecution.message("Failed to regulate art count in " + storageNode + " because the file update failed", e);
        } catch ( IOException e) {
            String msg = "Failed to remove all but one piece of art in " + storageNode.getLibraryRelativePath();
            activityLog.log(ActivityLog.Level.DEBUG, msg);
            return FailedResponseExecution.message("Failed to regulate art count in " + storageNode + " because the file update failed", e);
        } finally {
            // Flushes after any of the returns, including the failure log entries.
            activityLog.flush();
        }
    }

    @Override
    public String getDescription() {
        return "Removes all artworks except for one";
    }

    @Override
    public URL getImageLocation() {
        return null;
    }

    public double getProbability() {
        // Fixed at 1; there is no field for it, so serialisation has nothing to keep.
        return 1;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Remove all but one artwork";
    }
}
