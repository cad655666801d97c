/*
 * Callback for when another instance of the application is detected.
 */
package com.talvolor.bliss.bootstrapbundle;

public interface SingleInstanceListener {
    
    void newInstanceCreated();

}
