/*
 * A checked exception for failed online cover art lookups. It can be built from a message, a
 * cause, or both, as Exception's own constructors allow.
 */
package com.talvolor.bliss.policy.coverart.lookup;

/**
 * Cover art could not be looked up online.
 */
public class WebCoverArtLookupException extends Exception {

    public WebCoverArtLookupException(String message) {
        super(message);
    }

    public WebCoverArtLookupException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebCoverArtLookupException(Throwable cause) {
        super(cause);
    }
}
