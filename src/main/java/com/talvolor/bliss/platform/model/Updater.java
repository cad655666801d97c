package com.talvolor.bliss.platform.model;

import java.util.concurrent.Semaphore;

/**
 * Tells the current and the available version, and updates to a version.
 */
public interface Updater {

    Version currentVersion();

    Version availableVersion();

    void updateTo(Version version, UpdateListener listener);

    /**
     * Told of the progress of an update.
     */
    interface UpdateListener {

        void downloadSize(int totalSize);

        void downloaded(int size);

        /**
         * The UI is about to stop; the listener releases the semaphore once it has closed.
         */
        void uiStopping(Semaphore uiClosedSemaphore);

        void downloadComplete();

        void updateFailed(String reason);
    }
}
