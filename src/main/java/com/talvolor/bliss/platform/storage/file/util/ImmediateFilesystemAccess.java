/*
 * Performs the requested moves one after another on the calling thread and reports each outcome to
 * a MovementListener. After a failed move it checks the source and destination to choose the
 * failure callback.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.util.Tuple;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ImmediateFilesystemAccess implements FileSystemAccess {

    private static final Logger LOG = Logger.getLogger(ImmediateFilesystemAccess.class);

    @Override
    public void move(MovementListener listener, Tuple<StorageNode, StorageNode>... movements)
            throws StorageNodeStoreException, IOException {
        for (Tuple<StorageNode, StorageNode> tuple : movements) {
            StorageNode source = tuple.a;
            StorageNode destination = tuple.b;

            // An existing destination is reported and ends the whole call, so movements later in
            // the array are not attempted.
            if (destination.exists()) {
                listener.destinationExists(tuple);
                return;
            }

            try {
                source.moveTo(destination);
                listener.trackMoved(tuple);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Successfully moved " + tuple.a + " to " + tuple.b);
                }
            } catch (IOException e) {
                LOG.error("Failed to move " + tuple.a + " to " + tuple.b, e);
                handleException(listener, tuple, source, destination, e);
            } catch (StorageNodeStoreException e) {
                LOG.error("Failed to move " + tuple.a + " to " + tuple.b, e);
                handleException(listener, tuple, source, destination, e);
            }

        }
    }

    protected void handleException(
            MovementListener listener,
            Tuple<StorageNode, StorageNode> tuple,
            StorageNode source,
            StorageNode destination, Exception e) {
        // Existence after the failure picks the callback. If both exist, a copy was made but the
        // source remained; if only the source exists, nothing moved; if the source is gone, no
        // callback is made.
        if (source.exists() && destination.exists()) {
            listener.copiedButNotDeleted(tuple, e);
        } else if (source.exists() && !destination.exists()) {
            listener.couldntMove(tuple, e);
        }
    }

}
