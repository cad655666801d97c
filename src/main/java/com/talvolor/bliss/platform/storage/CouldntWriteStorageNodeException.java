/*
 * Checked exception that carries the audio tagger's write failure as its cause.
 */
package com.talvolor.bliss.platform.storage;

import org.jaudiotagger.audio.exceptions.CannotWriteException;

public class CouldntWriteStorageNodeException extends StorageNodeStoreException {
    public CouldntWriteStorageNodeException(String msg, CannotWriteException cause) {
        super(msg, cause);
    }
}
