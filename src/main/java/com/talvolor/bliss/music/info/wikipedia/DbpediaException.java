/*
 * Checked exception that carries a message and an underlying cause.
 */
package com.talvolor.bliss.music.info.wikipedia;

public class DbpediaException extends Exception {
    public DbpediaException(String message, Exception e) {
        super(message, e);
    }
}
