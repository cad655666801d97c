package com.talvolor.bliss.platform.tagindex.model;

/**
 * Storage nodes could not be stored in the tag index.
 */
public class TagStoreStorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TagStoreStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
