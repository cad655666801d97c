/*
 * Contract for licence stores that track and consume available fixes.
 */
package com.talvolor.bliss.licence;

public interface PerFixLicenceStore {
    boolean hasAvailableFixes();

    void notifyFixed(long cost);

    String remainingFixesAsString();

    void addFixLicence(byte[] code) throws LicenceException;
}
