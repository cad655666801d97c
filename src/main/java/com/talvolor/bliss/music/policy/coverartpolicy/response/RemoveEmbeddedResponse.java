/*
 * Removes cover art by telling a storage strategy installer to install the null cover art location
 * with a fresh results object. execute reports success costing 1 whenever install returns, and
 * writes nothing to the activity log. Serialisation goes through a proxy carrying only the
 * installer.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtSaveStrategyResultsImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.NullCoverArtLocation;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

public class RemoveEmbeddedResponse extends DefaultResponse implements Serializable {

    /**
     * Decides where and how art is removed; this class only hands it the null location.
     */
    private final StorageStrategyInstaller installer;

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public RemoveEmbeddedResponse(StorageStrategyInstaller installer) {
        this.installer = installer;
    }

    // ----------------------------------------------------------------------
    // Serialisation Proxy Support
    // ----------------------------------------------------------------------

    private Object writeReplace() throws ObjectStreamException {
        // Only the installer is written; readResolve rebuilds an equivalent response from it.
        return new RemoveEmbeddedResponseSerialisationProxy(installer);
    }

    private static final class RemoveEmbeddedResponseSerialisationProxy implements Serializable {

        // ----------------------------------------------------------------------
        // Private
        // ----------------------------------------------------------------------

        private final StorageStrategyInstaller installer;

        // ----------------------------------------------------------------------
        // Public
        // ----------------------------------------------------------------------

        public RemoveEmbeddedResponseSerialisationProxy(final StorageStrategyInstaller installer) {
            this.installer = installer;
        }

        // ----------------------------------------------------------------------
        // Implementation
        // ----------------------------------------------------------------------

        private Object readResolve() throws ObjectStreamException {
            return new RemoveEmbeddedResponse(installer);
        }
    }

    // ----------------------------------------------------------------------
    // Implement Response
    // ----------------------------------------------------------------------

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) {
        // The results object is created here and dropped after the call, so nothing install
        // records in it is examined; an exception from install propagates uncaught.
        installer.install(NullCoverArtLocation.INSTANCE, new CoverArtSaveStrategyResultsImpl());
        // Returned without checking any outcome from install.
        return SuccessfulResponseExecution.costing(1);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public URL getImageLocation() {
        return null;
    }

    public double getProbability() {
        // Fixed at 1, as in RegulateArtCountEmbeddedResponse.
        return 1;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Remove art";
    }
}
